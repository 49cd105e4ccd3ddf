// Stand-in for the SDN controller SDK: com.hp.sdn.rs.misc.TeamTransferErrorHandler.
package com.hp.sdn.rs.misc;

import com.hp.util.dcord.TeamTransferException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Maps TeamTransferException to 503 Service Unavailable.
 */
@Provider
public class TeamTransferErrorHandler extends AbstractErrorHandler implements ExceptionMapper<TeamTransferException> {

    @Override
    public Response toResponse(TeamTransferException e) {
        return toResponse(Response.Status.SERVICE_UNAVAILABLE, e);
    }
}
