/*
 * Maps any IllegalArgumentException that reaches the REST layer to a bad-request response. It logs
 * the exception text with the mapped status, then builds the reply through CustomBadRequestBuilder
 * with the INVALID_PARAM code and the exception's localized message.
 */
package com.hp.sdn.app.sentinel.providers;

import com.hp.sdn.app.sentinel.rs.customerrors.CustomBadRequestBuilder;

import javax.inject.Singleton;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Provider
public class IllegalArgumentExceptionMapper implements ExceptionMapper<IllegalArgumentException> {

    private static final Logger LOG = LoggerFactory.getLogger(IllegalArgumentExceptionMapper.class);

    /**
     * Used only in the log line; the returned response comes from the builder, not from this
     * field.
     */
    private final Response.Status mappedStatus = Response.Status.BAD_REQUEST;

    @Override
    public final Response toResponse(IllegalArgumentException e) {
        LOG.error("Exception '{}' mapped to '{}'", e.toString(), mappedStatus);
        return new CustomBadRequestBuilder(CustomBadRequestBuilder.ErrorCode.INVALID_PARAM, 
        		e.getLocalizedMessage()).build().getResponse();
    }
}
