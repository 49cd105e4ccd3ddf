// Stand-in for the SDN controller SDK: com.hp.sdn.rs.misc.JsonCodecHandler.
package com.hp.sdn.rs.misc;

import com.hp.util.json.JsonCodecException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Maps JsonCodecException to 400 Bad Request.
 */
@Provider
public class JsonCodecHandler extends AbstractErrorHandler implements ExceptionMapper<JsonCodecException> {

    @Override
    public Response toResponse(JsonCodecException e) {
        return toResponse(Response.Status.BAD_REQUEST, e);
    }
}
