/*
 * Reports a NotLicensedException as BAD_REQUEST, a client-error status rather than a server error,
 * by passing that fixed status and the exception to the inherited error handler.
 */
package com.hp.sdn.app.sentinel.providers;

import com.hp.sdn.app.sentinel.exceptions.NotLicensedException;
import com.hp.sdn.rs.misc.AbstractErrorHandler;

import javax.inject.Singleton;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Singleton
@Provider
public class NotLicensedExceptionMapper extends AbstractErrorHandler
        implements ExceptionMapper<NotLicensedException> {

    @Override
    public Response toResponse(NotLicensedException exception) {
        return toResponse(Response.Status.BAD_REQUEST, exception);
    }

}
