// Stand-in for the SDN controller SDK: com.hp.sdn.rs.misc.ServiceNotAvailableErrorHandler.
package com.hp.sdn.rs.misc;

import com.hp.api.ServiceNotAvailableException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Maps ServiceNotAvailableException to 503 Service Unavailable.
 */
@Provider
public class ServiceNotAvailableErrorHandler extends AbstractErrorHandler implements ExceptionMapper<ServiceNotAvailableException> {

    @Override
    public Response toResponse(ServiceNotAvailableException e) {
        return toResponse(Response.Status.SERVICE_UNAVAILABLE, e);
    }
}
