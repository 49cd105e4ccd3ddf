/*
 * Maps Jersey's query-parameter conversion failures to a bare BAD_REQUEST response with no entity,
 * logging only the exception class.
 */
package com.hp.sdn.app.sentinel.providers;

import com.sun.jersey.api.ParamException;

import javax.inject.Singleton;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Provider
public class IllegalQueryParamExceptionMapper implements ExceptionMapper<ParamException.QueryParamException> {

    private static final Logger LOG = LoggerFactory.getLogger(IllegalQueryParamExceptionMapper.class);

    private final Response.Status mappedStatus = Response.Status.BAD_REQUEST;

    @Override
    public final Response toResponse(ParamException.QueryParamException e) {
        // Only the class is logged, so the parameter name and its rejected value do not appear in
        // this line.
        LOG.error("Exception '{}' mapped to '{}'", e.getClass(), mappedStatus);

        return Response.status(mappedStatus).build();
    }
}
