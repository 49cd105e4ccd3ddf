// Stand-in for the SDN controller SDK: com.hp.sdn.rs.misc.DeleteErrorHandler.
package com.hp.sdn.rs.misc;

import com.hp.api.DeleteException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Maps DeleteException to 409 Conflict.
 */
@Provider
public class DeleteErrorHandler extends AbstractErrorHandler implements ExceptionMapper<DeleteException> {

    @Override
    public Response toResponse(DeleteException e) {
        return toResponse(Response.Status.CONFLICT, e);
    }
}
