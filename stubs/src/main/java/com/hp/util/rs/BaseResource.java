// Stand-in for the SDN controller SDK: com.hp.util.rs.BaseResource, the base of REST resources.
package com.hp.util.rs;

import java.net.URI;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;

/**
 * Base of JAX-RS resources: the resource's logger, the request URI and response helpers.
 */
public class BaseResource {

    /** Media type of JSON bodies, for {@code @Produces} and {@code @Consumes}. */
    protected static final String APPLICATION_JSON = MediaType.APPLICATION_JSON;

    protected final Logger log;

    @Context
    protected UriInfo uriInfo;

    public BaseResource(Logger log) {
        this.log = log;
    }

    /** 200 OK with the entity. */
    protected ResponseBuilder ok(String entity) {
        return Response.ok(entity);
    }

    /** 201 Created with the new resource's location. */
    protected ResponseBuilder created(URI location) {
        return Response.created(location);
    }

    /** 201 Created with the new resource's location and the entity. */
    protected ResponseBuilder created(URI location, String entity) {
        return Response.created(location).entity(entity);
    }

    /** 202 Accepted. */
    protected ResponseBuilder accepted() {
        return Response.status(Response.Status.ACCEPTED);
    }

    /** 202 Accepted with the location of the accepted work. */
    protected ResponseBuilder accepted(URI location) {
        return Response.status(Response.Status.ACCEPTED).location(location);
    }

    /** 204 No Content, for a completed delete. */
    protected ResponseBuilder deleted() {
        return Response.noContent();
    }

    /** 500 Internal Server Error, to be thrown or answered with {@code getResponse()}. */
    protected WebApplicationException serverError() {
        return new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
    }

    /** Returns the object's string form, or "" for null. */
    protected static String safeToString(Object o) {
        return o == null ? "" : o.toString();
    }
}
