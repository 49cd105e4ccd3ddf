/*
 * Serves the SNMP key REST endpoints under /configuration/snmp: list, add, update and delete.
 * Reads come from DeviceManagement only, while each write goes to DeviceManagement first and then
 * to SnmpKeyService, both resolved through get() per request. The auth and privacy password values
 * are masked with hidePasswords before the request text is echoed in a response or written to the
 * audit log. A delete also sets the setup.snmpstatus configuration flag to true and commits it.
 */
package com.hp.sdn.app.sentinel.rest;

import com.hp.sdn.app.sentinel.api.dm.DeviceManagement;
import com.hp.sdn.app.sentinel.config.ConfigProperties;
import com.hp.sdn.app.sentinel.model.SnmpKey;
import com.hp.sdn.app.sentinel.rs.AuditAction;
import com.hp.sdn.app.sentinel.rs.resource.AppResource;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.app.sentinel.utils.Check;
import com.hp.sdn.sins.dd.SnmpKeyService;
import com.hp.util.json.JsonCodec;

import java.net.URI;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource representing SNMP Configuration Information.
 * @see SnmpKey
 */

@Path("/configuration/snmp")
public class SnmpConfigurationResource extends AppResource {

    private static final Logger LOG =
            LoggerFactory.getLogger(SnmpConfigurationResource.class);

    private static final String SEP = "/";

    /**
     * JSON field names whose values hidePasswords masks in responses and audit messages.
     */
    private static final String AUTH_KEY = "authPassword";
    private static final String PRIVACY_KEY = "privacyPassword";

    //property set when an SNMP key is deleted
    private static final String SNMP_SET = "setup.snmpstatus";

    // Audit Msgs
    private static final String SNMPKEY_CREATE_MSG =
            RES.getString("snmpkey_create_msg");
    /**
     * Audit templates filled by buildMsg with the entry id and, for create and update, the
     * password-masked request text.
     */
    private static final String SNMPKEY_REMOVE_MSG =
            RES.getString("snmpkey_remove_msg");
    private static final String SNMPKEY_UPDATE_MSG =
            RES.getString("snmpkey_update_msg");

    public SnmpConfigurationResource() {
        super(LOG);
    }

    @GET
    @Produces("application/json")
    public Response getSnmpEntries() {

        LOG.debug("Method: GET");
        LOG.debug("URL: /configuration/snmp");

        DeviceManagement devMgr = getsvc();
        // The list comes from DeviceManagement only; SnmpKeyService is not consulted on reads.
        List<SnmpKey> devSecInfoLst = devMgr.getDeviceSecurityInfo();

        JsonCodec<SnmpKey> cdc = codec(SnmpKey.class);
        String jsonstr = cdc.encodeList(devSecInfoLst, false);

        return Response.ok(jsonstr).build();
    }

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    public Response addSnmpEntry(String snmpConfig) {

        LOG.debug("Method: POST");
        LOG.debug("URL: /configuration/snmp");

        Check.hasText(snmpConfig);

        DeviceManagement devMgr = getsvc();

        JsonCodec<SnmpKey> cdc = codec(SnmpKey.class);
        SnmpKey devSecInfo = cdc.decode(snmpConfig);

        SnmpKeyService ksvc = getKeySvc();

        // Captured before the adds and used for both the Location URI and the audit message.
        String devSecInfoId = devSecInfo.getEntryId();

        // Device management is written before the key service, the same order used by update and
        // delete.
        devMgr.addDeviceSecurityInfo(devSecInfo);
        ksvc.addSnmpKey(devSecInfo);

        URI loc = URI.create(uriInfo.getAbsolutePath() + SEP +
                             devSecInfoId);

        //Hide passwords in the response and the audit log
        String respConfig = hidePasswords(snmpConfig,AUTH_KEY,PRIVACY_KEY);
        // The body is the masked copy of the client's text, not a re-encoding of the stored key.
        Response resp = created(loc, respConfig).build();

        // Masks the original request text again, giving the same string as respConfig.
        auditLog(AuditAction.created, buildMsg(SNMPKEY_CREATE_MSG, devSecInfoId,
                hidePasswords(snmpConfig,AUTH_KEY,PRIVACY_KEY)));
        return resp;
    }

    @PUT
    @Path("/{snmpId}")
    public Response updateSnmpEntry(@PathParam("snmpId") String snmpId,
                                    String snmpConfig) {

        LOG.debug("Method: PUT");
        LOG.debug("URL: /configuration/snmp/" + snmpId);

        Check.hasText(snmpId);
        Check.hasText(snmpConfig);

        DeviceManagement devMgr = getsvc();

        JsonCodec<SnmpKey> cdc = codec(SnmpKey.class);
        SnmpKey devSecInfo = cdc.decode(snmpConfig);

        SnmpKeyService ksvc = getKeySvc();

        // Both services are keyed by the path id, and the audit message names it. The body's entry
        // id is not compared with the path id.
        devMgr.updateDeviceSecurityInfo(snmpId, devSecInfo);
        ksvc.updateSnmpKey(snmpId,devSecInfo);

        // Built before the audit call, which runs only after both services have accepted the
        // update.
        Response resp = accepted().build();

        auditLog(AuditAction.updated, buildMsg(SNMPKEY_UPDATE_MSG, snmpId,
                hidePasswords(snmpConfig,AUTH_KEY,PRIVACY_KEY)));
        return resp;
    }

    @DELETE
    @Path("/{snmpId}")
    public Response deleteSnmpEntry(@PathParam("snmpId") String snmpId) {

        LOG.debug("Method: DELETE");
        LOG.debug("URL: /configuration/snmp/{}", snmpId);

        Check.hasText(snmpId);

        DeviceManagement devMgr = getsvc();
        SnmpKeyService ksvc = getKeySvc();
        ConfigProperties props = getProps();

        // Removal follows the add order: device management first, then the key service.
        devMgr.removeDeviceSecurityInfo(snmpId);
        ksvc.removeSnmpKey(snmpId);

        // flag the SNMP status change when a key is removed
        props.setProperty(SNMP_SET, true);
        // Commit follows setProperty so the true flag is saved along with the key removal.
        props.commit();

        Response resp = deleted().build();

        auditLog(AuditAction.deleted, buildMsg(SNMPKEY_REMOVE_MSG, snmpId));
        return resp;
    }


    /**
     * Returns the DeviceManagement service.
     * @return the DeviceManagement service
     */
    private DeviceManagement getsvc() {
        return get(DeviceManagement.class);
    }

    /**
     * Returns the SnmpKeyService.
     * <p/>
     * @return the SnmpKeyService
     */
    private SnmpKeyService getKeySvc() {
        return get(SnmpKeyService.class);
    }

    /**
     * Returns the Config Properties.
     * <p/>
     * @return the Config Properties
     */
    private ConfigProperties getProps() {
        // Configuration is taken from the ApplicationContext on each call rather than cached.
        return get(ApplicationContext.class).config();
    }

}
