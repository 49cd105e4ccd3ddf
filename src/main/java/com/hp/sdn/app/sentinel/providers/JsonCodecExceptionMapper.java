/*
 * Reports every JsonCodecException as BAD_REQUEST by passing that fixed status and the exception
 * to the inherited error handler.
 */
package com.hp.sdn.app.sentinel.providers;

import com.hp.sdn.rs.misc.AbstractErrorHandler;
import com.hp.util.json.JsonCodecException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class JsonCodecExceptionMapper extends AbstractErrorHandler
        implements ExceptionMapper<JsonCodecException> {

    @Override
    public Response toResponse(JsonCodecException exception) {
        return toResponse(Response.Status.BAD_REQUEST, exception);
    }
}
