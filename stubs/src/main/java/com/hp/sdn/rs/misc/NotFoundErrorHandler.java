// Stand-in for the SDN controller SDK: com.hp.sdn.rs.misc.NotFoundErrorHandler.
package com.hp.sdn.rs.misc;

import com.hp.api.NotFoundException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Maps NotFoundException to 404 Not Found.
 */
@Provider
public class NotFoundErrorHandler extends AbstractErrorHandler implements ExceptionMapper<NotFoundException> {

    @Override
    public Response toResponse(NotFoundException e) {
        return toResponse(Response.Status.NOT_FOUND, e);
    }
}
