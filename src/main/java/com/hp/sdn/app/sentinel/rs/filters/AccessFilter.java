/*
 * Jersey request filter that decides whether a request reaches its resource. It first answers 503
 * while the service manager is inactive, then reads the X-IDENTITY-STATUS request attribute; an
 * "Invalid" status gets one more chance through an X-AUTH-TOKEN cookie. Confirmed identities may
 * always GET and may PUT their own user entry; other methods are refused for sentinel-domain
 * holders of the normal user role or when no auth record exists. Requests without a confirmed
 * status are left to the parent filter.
 */
package com.hp.sdn.app.sentinel.rs.filters;

import com.hp.api.auth.Authentication;
import com.hp.api.auth.AuthenticationService;
import com.hp.sdn.app.sentinel.rs.KeystoneUserManagementResource;
import com.hp.sdn.app.sentinel.service.SentinelServiceManager;
import com.hp.sdn.rs.misc.ServiceLocator;
import com.hp.util.rs.auth.AuthJerseyFilter;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.ContainerRequest;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessFilter extends AuthJerseyFilter {

    private static final Logger log = LoggerFactory.getLogger(AccessFilter.class);
    @Context private HttpServletRequest req;
    @Context ResourceConfig rc;

    private final String FLARE_DOMAIN = "sdn";
    private final String SENTINEL_DOMAIN = "sentinel";
    private final String ADMIN_ROLE = "nwprotector-admin";
    private final String NORMAL_ROLE = "nwprotector-user";
    
    /**
     * Validates every cookie named X-AUTH-TOKEN, ignoring case, and marks the request confirmed
     * with the returned record; a later valid cookie overwrites an earlier one, and a request with
     * no cookies keeps its attributes untouched.
     */
    void checkCookies(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return;
        }
        for (Cookie cookie : cookies) {
            if (cookie.getName().equalsIgnoreCase("X-AUTH-TOKEN")) {
                ServiceLocator sl = ServiceLocator.INSTANCE;
                AuthenticationService as = sl.get(AuthenticationService.class);
                String token = cookie.getValue();
                Authentication auth = as.validate(token);
                // retry with the trailing padding character the cookie may have lost
                if (auth == null && !token.endsWith("=")) {
                    token += "=";
                    auth = as.validate(token);
                }
                if (auth != null) {
                    request.setAttribute("X-IDENTITY-STATUS", "Confirmed");
                    request.setAttribute("X-AUTH-RECORD", auth);
                }
            }
        }
    }
    
    @Override
    public ContainerRequest filter(ContainerRequest request) {
        if (!SentinelServiceManager.isActive()) {
            log.warn("SentinelServiceManager is unavailable at the moment - probably some OSGi dependencies are not resolved");
            throw new WebApplicationException(Response.Status.SERVICE_UNAVAILABLE);
        }
        String status = (String) req.getAttribute("X-IDENTITY-STATUS");
        if (status != null && status.equals("Invalid")) {
            checkCookies(req);
            // Re-read because checkCookies may have changed the attribute to Confirmed.
            status = (String) req.getAttribute("X-IDENTITY-STATUS");
        }
        if (status != null && status.equals("Confirmed")) {
            {
                Authentication auth = (Authentication) req.getAttribute("X-AUTH-RECORD");
                // The allowed PUT path is built from the resource's @Path value plus the user id,
                // so with a value of /user and id 42 only PUT /user/42 passes here.
                String userPath = KeystoneUserManagementResource.class.getAnnotation(Path.class).value();
                if (req.getMethod().equals("GET") || (req.getMethod().equals("PUT") && req.getPathInfo().equals(userPath + "/" + auth.userId()))) {
                    return request;
                } 
            }
            {
                Authentication auth = (Authentication) req.getAttribute("X-AUTH-RECORD");
                if (auth == null || (auth.domainName().equals(SENTINEL_DOMAIN) && auth.roles().contains(NORMAL_ROLE)))
                {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                else
                {
                    return request;
                }
            }
        } else {
            return super.filter(request);
        }
    }
}
