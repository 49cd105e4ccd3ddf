// Stand-in for the SDN controller SDK: com.hp.sdn.rs.misc.DuplicateDataErrorHandler.
package com.hp.sdn.rs.misc;

import com.hp.api.DuplicateDataException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Maps DuplicateDataException to 409 Conflict.
 */
@Provider
public class DuplicateDataErrorHandler extends AbstractErrorHandler implements ExceptionMapper<DuplicateDataException> {

    @Override
    public Response toResponse(DuplicateDataException e) {
        return toResponse(Response.Status.CONFLICT, e);
    }
}
