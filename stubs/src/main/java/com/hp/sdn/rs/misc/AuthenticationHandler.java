// Stand-in for the SDN controller SDK: com.hp.sdn.rs.misc.AuthenticationHandler.
package com.hp.sdn.rs.misc;

import com.hp.api.auth.AuthenticationException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Maps AuthenticationException to 401 Unauthorized.
 */
@Provider
public class AuthenticationHandler extends AbstractErrorHandler implements ExceptionMapper<AuthenticationException> {

    @Override
    public Response toResponse(AuthenticationException e) {
        return toResponse(Response.Status.UNAUTHORIZED, e);
    }
}
