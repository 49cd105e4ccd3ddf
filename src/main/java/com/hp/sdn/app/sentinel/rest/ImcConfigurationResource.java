/*
 * Serves and replaces the IMC user-map configuration over REST and manages where the IMC
 * truststore is found. GET reads the current configuration from UserMapService and encodes it to
 * JSON with IMCCodec, while PUT decodes a JSON body, stores it in the same service and audit-logs
 * the change. The truststore location lives only in the JVM-wide system property
 * "imc.truststore.location", which PUT sets or clears and DELETE clears, so every user of that
 * property in the process sees the change.
 */
package com.hp.sdn.app.sentinel.rest;

import com.hp.api.rsdoc.RsDocIgnore;
import com.hp.sdn.app.sentinel.rs.AuditAction;
import com.hp.sdn.app.sentinel.rs.resource.AppResource;
import com.hp.sdn.app.sentinel.user.map.IMCCodec;
import com.hp.sdn.app.sentinel.user.map.IMCConfig;
import com.hp.sdn.app.sentinel.user.map.UserMapService;
import com.hp.sdn.app.sentinel.utils.Check;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/configuration/imc")
public class ImcConfigurationResource extends AppResource {

	private static final Logger LOG = LoggerFactory.getLogger(ImcConfigurationResource.class);

	/**
	 * Key name handed to hidePasswords when the configuration body is written to the audit log.
	 */
	private static final String IMC_KEY = "password";

	private static final String IMC_CONFIG_UPDATE_MSG = RES.getString("imc_config_update_msg");
	private static final String IMC_TRUSTSTORE_UPDATE_MSG = RES.getString("imc_truststore_update_msg");

	public ImcConfigurationResource() {
		super(LOG);
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getImcConfiguration() {
		log.debug("Method: GET");
		log.debug("URL: /configuration/imc");

		final IMCConfig imcCfg = getUserMapSvc().getConfig();
		final IMCCodec cdc = new IMCCodec();

		String imcJson = cdc.toJson(imcCfg);

		return Response.ok().entity(imcJson).build();
	}

	@PUT
	@Path("/trustStore")
	@Produces(MediaType.APPLICATION_JSON)
	@RsDocIgnore
	// Sets the IMC truststore location system property, or clears it when no location is given.
	public Response setIMCTrustStorelocation(@QueryParam("location") String location) {
		// A null, empty or whitespace-only location such as "  " clears the property instead of
		// storing it. A non-blank value is stored as sent, without trimming.
		if (location != null && location.trim().length() > 0) {
			System.setProperty("imc.truststore.location", location);
		} else {
			System.clearProperty("imc.truststore.location");
		}
		// The raw location, null included, goes into the audit message.
		auditLog(AuditAction.updated, buildMsg(IMC_TRUSTSTORE_UPDATE_MSG, location));

		return Response.ok().entity("OK").build();
	}

	@DELETE
	@Path("/trustStore")
	@Produces(MediaType.APPLICATION_JSON)
	@RsDocIgnore
	public Response clearIMCTrustStorelocation() {
		System.clearProperty("imc.truststore.location");
		return Response.ok().entity("OK").build();
	}

	@PUT
	public Response setImcConfiguration(String configuration) {
		log.debug("Method: PUT");
		log.debug("URL: /configuration/imc");

		// Rejects an empty body before any decoding or service lookup takes place.
		Check.hasText(configuration);
		final UserMapService mapSvc = getUserMapSvc();
		final IMCCodec cdc = new IMCCodec();
		final IMCConfig imcCfg = cdc.fromJson(configuration);
		// The decoded configuration is stored before auditing, so the audit entry is written only
		// when setConfig returns normally.
		mapSvc.setConfig(imcCfg);

		auditLog(AuditAction.updated, buildMsg(IMC_CONFIG_UPDATE_MSG,
				hidePasswords(configuration, IMC_KEY)));

		// Answers 202 Accepted with no body.
		return accepted().build();
	}

	UserMapService getUserMapSvc() {
		return get(UserMapService.class);
	}
}
