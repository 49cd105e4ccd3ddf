// Stand-in for the SDN controller SDK: com.hp.sdn.rs.misc.ServiceNotFoundErrorHandler.
package com.hp.sdn.rs.misc;

import com.hp.api.ServiceNotFoundException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Maps ServiceNotFoundException to 503 Service Unavailable.
 */
@Provider
public class ServiceNotFoundErrorHandler extends AbstractErrorHandler implements ExceptionMapper<ServiceNotFoundException> {

    @Override
    public Response toResponse(ServiceNotFoundException e) {
        return toResponse(Response.Status.SERVICE_UNAVAILABLE, e);
    }
}
