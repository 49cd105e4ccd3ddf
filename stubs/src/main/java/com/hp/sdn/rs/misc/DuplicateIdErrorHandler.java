// Stand-in for the SDN controller SDK: com.hp.sdn.rs.misc.DuplicateIdErrorHandler.
package com.hp.sdn.rs.misc;

import com.hp.api.DuplicateIdException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Maps DuplicateIdException to 409 Conflict.
 */
@Provider
public class DuplicateIdErrorHandler extends AbstractErrorHandler implements ExceptionMapper<DuplicateIdException> {

    @Override
    public Response toResponse(DuplicateIdException e) {
        return toResponse(Response.Status.CONFLICT, e);
    }
}
