/*
 * Manages the ArcSight settings held by NotificationService at /configuration/arcsight. GET
 * returns the stored config as JSON, PUT replaces it from a JSON body, and POST to /action
 * switches the stored config on or off. Every handler first refreshes the notifSvc field and then
 * reads the current config. Both writing handlers save a whole ArcsightConfig back through
 * setConfig and record an audit entry.
 */
package com.hp.sdn.app.sentinel.rest;

import com.hp.sdn.app.sentinel.notif.NotificationService;
import com.hp.sdn.app.sentinel.notif.arcsight.ArcsightCodec;
import com.hp.sdn.app.sentinel.notif.arcsight.ArcsightConfig;
import com.hp.sdn.app.sentinel.rs.AuditAction;
import com.hp.sdn.app.sentinel.rs.ResourceUtils;
import com.hp.sdn.app.sentinel.rs.resource.AppResource;
import com.hp.sdn.app.sentinel.utils.Check;

import java.net.URI;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/configuration/arcsight")
public class ArcSightConfigurationResource extends AppResource {

	private static final Logger LOG = LoggerFactory.getLogger(ArcSightConfigurationResource.class);

	static final String SERVER = "server";
	static final String PORT = "port";
	static final String CONNECTION_TYPE = "connectionType";
	static final String ACTIVE = "active";
	
	/**
	 * Overwritten at the start of each handler, so it only holds the service that the current
	 * request looked up.
	 */
	private NotificationService notifSvc;

	private static final String ARCSIGHT_CONFIG_CREATE_MSG =
	        RES.getString("arcsight_config_create_msg");
	private static final String ARCSIGHT_CONFIG_UPDATE_MSG =
	        RES.getString("arcsight_config_update_msg");
	
	public ArcSightConfigurationResource() {
		super(LOG);
	}

	@GET
	@Produces({MediaType.APPLICATION_JSON})
	public Response getArcSightConfiguration() {
		LOG.debug("Method: GET");
		LOG.debug("URL: /configuration/arcsight");

		notifSvc = getNotifSvc();

		ArcsightConfig config = notifSvc.getConfig();
		if (!config.isConfigComplete()) {
			// An incomplete config yields 204 with no body rather than a partial JSON object.
			return Response.noContent().build();
		}

		ArcsightCodec cdc = new ArcsightCodec();
		String arcJson = cdc.toJson(config);
		return Response.ok(arcJson).build();
	}


	@PUT
	public Response setArcSightConfiguration(String configuration) {
		LOG.debug("Method: PUT");
		LOG.debug("URL: /configuration/arcsight");

		Check.hasText(configuration);

		notifSvc = getNotifSvc();

		ArcsightCodec cdc = new ArcsightCodec();
		ArcsightConfig newcfg = cdc.fromJson(configuration);

		ArcsightConfig oldcfg = notifSvc.getConfig();
		// Carries over the previous enabled flag so that replacing the settings does not change
		// whether ArcSight is enabled; for example, an existing disabled config stays disabled
		// after a PUT.
		boolean isEnabled = oldcfg.isEnabled();
		// a first-time configuration starts out enabled
		if (oldcfg.getServerIp() == null) {
			isEnabled = true;
		}

		newcfg.setIsEnabled(isEnabled);
		notifSvc.setConfig(newcfg);

		// The raw request body, not the decoded config, goes into the audit message.
		auditLog(AuditAction.created, buildMsg(ARCSIGHT_CONFIG_CREATE_MSG, configuration));

		URI loc = URI.create(uriInfo.getAbsolutePath().toString());

		return created(loc, configuration).build();

	}
	

	@POST
	@Path("/action")
	public Response updateArcSightStatus(String status) {
		LOG.debug("Method: POST");
		LOG.debug("URL: /configuration/arcsight/action");

		notifSvc = getNotifSvc();

		ArcsightConfig config = notifSvc.getConfig();

		// Both checks throw IllegalArgumentException, the type that IllegalArgumentExceptionMapper
		// turns into a bad-request response carrying this message.
		if (!config.isConfigComplete()) {
			throw new IllegalArgumentException("ArcSight configuration not set, cannot change status");
		}

		if (status.isEmpty()) {
			throw new IllegalArgumentException("Status value is required");
		}

		ResourceUtils.ActiveStatus s = ResourceUtils.ActiveStatus.fromString(status);
		// Only the enabled flag changes; the rest of the stored config is written back as it was
		// read.
		config.setIsEnabled(s.toBoolean());
		notifSvc.setConfig(config);

		auditLog(AuditAction.updated, buildMsg(ARCSIGHT_CONFIG_UPDATE_MSG, status));

		URI loc = URI.create(uriInfo.getAbsolutePath().toString());

		return created(loc, status).build();
	}

	

	NotificationService getNotifSvc() {
		return get(NotificationService.class);
	}
	
}
