// Stand-in for the SDN controller SDK: com.hp.sdn.rs.misc.IllegalStateHandler.
package com.hp.sdn.rs.misc;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Maps IllegalStateException to 409 Conflict.
 */
@Provider
public class IllegalStateHandler extends AbstractErrorHandler implements ExceptionMapper<IllegalStateException> {

    @Override
    public Response toResponse(IllegalStateException e) {
        return toResponse(Response.Status.CONFLICT, e);
    }
}
