/*
 * Exposes the application's setup state at /setup. GET reads the current SetupInfo from
 * AppSetupService and returns it as JSON. PUT decodes a SetupInfo from the request body, hands it
 * to the service as the new setup step, and writes an audit entry. Both methods look the service
 * up on every call rather than holding it in a field.
 */
package com.hp.sdn.app.sentinel.rest;

import com.hp.sdn.app.sentinel.bl.api.config.AppSetupService;
import com.hp.sdn.app.sentinel.model.SetupInfo;
import com.hp.sdn.app.sentinel.rs.AuditAction;
import com.hp.sdn.app.sentinel.rs.resource.AppResource;
import com.hp.sdn.app.sentinel.utils.Check;
import com.hp.util.json.JsonCodec;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/setup")
public class AppSetupResource extends AppResource {

    private static final Logger LOG = LoggerFactory.getLogger(AppSetupResource.class);

    private static final String SETUP_UPDATE_MSG = RES.getString("setup_update_msg");

    public AppSetupResource() {
        super(LOG);
    }

    private AppSetupService getAppSetupSvc() {
        return get(AppSetupService.class);
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getSetupStatus() {
        LOG.debug("Method: GET");
        LOG.debug("URL: /setup");

        AppSetupService appSetupSvc = getAppSetupSvc();

        SetupInfo setupInfo = appSetupSvc.getSetupInfo();
        JsonCodec<SetupInfo> cdc = codec(SetupInfo.class);
        String jsonstr = cdc.encode(setupInfo, false);

        return Response.ok(jsonstr).build();
    }

    @PUT
    public Response updateSetup(String setupInfo) {
        LOG.debug("Method: PUT");
        LOG.debug("URL: /setup");

        Check.hasText(setupInfo);

        JsonCodec<SetupInfo> cdc = codec(SetupInfo.class);
        // If decoding throws, the service is never called and no audit entry is written.
        SetupInfo sInfo = cdc.decode(setupInfo);
        AppSetupService appSetupSvc = getAppSetupSvc();
        appSetupSvc.updateSetupStep(sInfo);
        Response resp = accepted().build();
        // The audit message is built from the decoded object's setup string, not from the raw
        // request body.
        auditLog(AuditAction.updated, buildMsg(SETUP_UPDATE_MSG, sInfo.getSetupString()));
        return resp;
    }

}
