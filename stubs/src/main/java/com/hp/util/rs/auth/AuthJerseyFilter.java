// Stand-in for the SDN controller SDK: com.hp.util.rs.auth.AuthJerseyFilter.
package com.hp.util.rs.auth;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * Jersey request filter that lets through only requests whose identity the token filter
 * confirmed (servlet request attribute X-IDENTITY-STATUS is "Confirmed"); others get 401.
 */
public class AuthJerseyFilter implements ContainerRequestFilter {

    @Context
    private HttpServletRequest servletRequest;

    @Override
    public ContainerRequest filter(ContainerRequest request) {
        if (!"Confirmed".equals(servletRequest.getAttribute("X-IDENTITY-STATUS"))) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
        return request;
    }
}
