// Stand-in for the SDN controller SDK: com.hp.sdn.rs.misc.CrossDomainFilter.
package com.hp.sdn.rs.misc;

import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;

import java.util.Arrays;

import javax.ws.rs.core.Context;

/**
 * Jersey response filter that adds Access-Control-Allow-Origin from the Jersey property
 * com.hp.sdn.rs.AllowsDomains: "*" allows every origin; otherwise it is a comma-separated list
 * of origins, and a request Origin found in it is echoed. Without the property nothing is added.
 */
public class CrossDomainFilter implements ContainerResponseFilter {

    static final String ALLOWS_DOMAINS = "com.hp.sdn.rs.AllowsDomains";

    @Context
    private ResourceConfig rc;

    @Override
    public ContainerResponse filter(ContainerRequest request, ContainerResponse response) {
        Object allowed = rc.getProperty(ALLOWS_DOMAINS);
        if (allowed == null) {
            return response;
        }
        String domains = allowed.toString().trim();
        String origin = request.getHeaderValue("Origin");
        if (domains.equals("*")) {
            response.getHttpHeaders().putSingle("Access-Control-Allow-Origin", "*");
        } else if (origin != null && Arrays.asList(domains.split("\\s*,\\s*")).contains(origin)) {
            response.getHttpHeaders().putSingle("Access-Control-Allow-Origin", origin);
        }
        return response;
    }
}
