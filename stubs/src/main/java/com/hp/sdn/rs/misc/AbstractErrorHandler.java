// Stand-in for the SDN controller SDK: com.hp.sdn.rs.misc.AbstractErrorHandler.
package com.hp.sdn.rs.misc;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of exception mappers: a subclass implements {@code ExceptionMapper<E>} and answers with
 * {@link #toResponse(Response.Status, Throwable)}, whose body is
 * {@code {"error":"<exception simple name>","message":"<exception message>"}}.
 */
public abstract class AbstractErrorHandler {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractErrorHandler.class);

    protected Response toResponse(Response.Status status, Throwable e) {
        LOG.debug("Exception '{}' mapped to '{}'", e.toString(), status);
        ObjectNode body = JsonNodeFactory.instance.objectNode();
        body.put("error", e.getClass().getSimpleName());
        body.put("message", e.getMessage());
        return Response.status(status).entity(body.toString()).type(MediaType.APPLICATION_JSON).build();
    }
}
