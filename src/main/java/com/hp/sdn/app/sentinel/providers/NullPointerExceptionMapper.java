/*
 * Catches a NullPointerException escaping a resource and returns INTERNAL_SERVER_ERROR with an
 * empty body, so no exception details reach the client.
 */
package com.hp.sdn.app.sentinel.providers;

import javax.inject.Singleton;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Provider
public class NullPointerExceptionMapper implements ExceptionMapper<NullPointerException> {

    private static final Logger LOG = LoggerFactory.getLogger(NullPointerExceptionMapper.class);

    private final Response.Status mappedStatus = Response.Status.INTERNAL_SERVER_ERROR;

    @Override
    public final Response toResponse(NullPointerException e) {
        // With two placeholders and a trailing Throwable argument, SLF4J also prints the stack
        // trace after the formatted message.
        LOG.error("Exception '{}' mapped to '{}'", e.toString(), mappedStatus, e);

        return Response.status(mappedStatus).build();
    }
}
