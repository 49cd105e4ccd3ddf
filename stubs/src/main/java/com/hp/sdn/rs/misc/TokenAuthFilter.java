// Stand-in for the SDN controller SDK: com.hp.sdn.rs.misc.TokenAuthFilter.
package com.hp.sdn.rs.misc;

import com.hp.api.auth.Authentication;
import com.hp.api.auth.AuthenticationService;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet filter that validates the X-Auth-Token header through the {@link AuthenticationService}
 * in the {@link ServiceLocator}. A valid token sets request attribute X-IDENTITY-STATUS to
 * "Confirmed" and X-AUTH-RECORD to its {@link Authentication}; a missing or invalid one sets
 * X-IDENTITY-STATUS to "Invalid". The request always continues down the chain.
 */
public class TokenAuthFilter implements Filter {

    private static final Logger LOG = LoggerFactory.getLogger(TokenAuthFilter.class);

    @Override
    public void init(FilterConfig config) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        Authentication auth = null;
        if (request instanceof HttpServletRequest) {
            String token = ((HttpServletRequest) request).getHeader("X-Auth-Token");
            AuthenticationService as = ServiceLocator.INSTANCE.get(AuthenticationService.class);
            if (token != null && !token.isEmpty() && as != null) {
                try {
                    auth = as.validate(token);
                } catch (RuntimeException e) {
                    LOG.debug("Token validation failed: {}", e.toString());
                }
            }
        }
        if (auth != null) {
            request.setAttribute("X-IDENTITY-STATUS", "Confirmed");
            request.setAttribute("X-AUTH-RECORD", auth);
        } else {
            request.setAttribute("X-IDENTITY-STATUS", "Invalid");
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
