/*
 * Turns a CompletionException into an HTTP response by looking up its failure reason in a static
 * reason-to-status table. The chosen status and the exception are then passed to the inherited
 * error handler. The table is filled once in the static block and only read afterwards.
 */
package com.hp.sdn.app.sentinel.providers;

import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.rs.misc.AbstractErrorHandler;

import java.util.EnumMap;

import javax.inject.Singleton;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Singleton
@Provider
public class CompletionExceptionMapper extends AbstractErrorHandler implements ExceptionMapper<CompletionException> {

    /**
     * OTHER and PERSISTENCE both map to INTERNAL_SERVER_ERROR, so the client cannot tell these two
     * reasons apart by status alone.
     */
    private final static EnumMap<CompletionException.FailureReason, Response.Status>
            failureToStatus = new EnumMap<>(CompletionException.FailureReason.class);

    static {
        failureToStatus.put(CompletionException.FailureReason.OTHER, Response.Status.INTERNAL_SERVER_ERROR);
        failureToStatus.put(CompletionException.FailureReason.PERSISTENCE, Response.Status.INTERNAL_SERVER_ERROR);
        failureToStatus.put(CompletionException.FailureReason.INVALID, Response.Status.BAD_REQUEST);
        failureToStatus.put(CompletionException.FailureReason.CONFLICT, Response.Status.CONFLICT);
    }

    @Override
    public Response toResponse(CompletionException exception) {
        Response.Status s = failureToStatus.get(exception.getReason());
        // This branch also covers a null reason, because EnumMap.get returns null for a null key.
        if (null == s) {
            // requested status code does not have a match, pick default '500'
            s = failureToStatus.get(CompletionException.FailureReason.OTHER);
        }

        return toResponse(s, exception);
    }

}
