/*
 * Reads and updates the application's logging settings through the LogConfig service. GET reports
 * the level, log location and debug flag, turning the logback level string into a lowercase API
 * name. PUT parses a JSON body, checks that severity and debugEnabled are present and have the
 * right types, maps severity to its logback value and applies both settings. Client mistakes
 * become bad-request errors with a specific code, any other failure yields a 500, and a success is
 * audit-logged and answered 201 pointing at the request URI.
 */
package com.hp.sdn.app.sentinel.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.app.sentinel.rs.AuditAction;
import com.hp.sdn.app.sentinel.rs.ResourceUtils;
import com.hp.sdn.app.sentinel.rs.customerrors.CustomBadRequestBuilder;
import com.hp.sdn.app.sentinel.rs.customerrors.CustomBadRequestBuilder.ErrorCode;
import com.hp.sdn.app.sentinel.rs.customerrors.MissingJsonArgumentException;
import com.hp.sdn.app.sentinel.rs.resource.AppResource;
import com.hp.sdn.app.sentinel.svcs.app.LogConfig;

import java.net.URI;
import java.util.Locale;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/configuration/logging")
public class LoggingConfigurationResource extends AppResource {
	private static final String LOG_CONFIG_UPDATE_MSG = RES.getString("log_config_update_msg");

	LogConfig logConfigSvc;

	public LoggingConfigurationResource() {
		super(log);
	}
	
	private static final Logger log = LoggerFactory.getLogger(LoggingConfigurationResource.class);

	static final String SEVERITY = "severity";
	static final String LOCATION = "location";
	static final String DEBUG_ENABLED = "debugEnabled";

	/**
	 * Pairs each API severity name with its logback level string. For example WARNING pairs with
	 * "WARN" and INFORMATION with "INFO".
	 */
	static enum LogLevel {
		INFORMATION ("INFO"),
		WARNING ("WARN"),
		ERROR ("ERROR"),
		DEBUG ("DEBUG");

		String logbackValue;

		private LogLevel(String level) {
			this.logbackValue = level;
		}

		/**
		 * Matching is against the constant name after upper-casing with Locale.US, so "warning"
		 * yields WARNING but "warn" throws. That IllegalArgumentException is turned into an
		 * INVALID_PARAM response by the PUT handler.
		 */
		static LogLevel logLevelFromString(String level) {
			String logLevel = level.toUpperCase(Locale.US);
			for (LogLevel ll : LogLevel.values()) {
				if (logLevel.equals(ll.toString())) {
					return ll;
				}
			}

			throw new IllegalArgumentException("Parameter severity is invalid");
		}

		/**
		 * Matches the exact logback string. Anything unlisted, such as "TRACE", falls back to
		 * INFORMATION.
		 */
		static LogLevel logLevelFromLogback(String level) {
			for (LogLevel ll : LogLevel.values()) {
				if (level.equals(ll.logbackValue)) {
					return ll;
				}
			}

			return INFORMATION;
		}
	}

	private LogConfig getLogSvc(){
		return get(LogConfig.class);
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getLoggingConfiguration() {
		log.debug("Method: GET");
		log.debug("URL: /configuration/logging");

		ObjectMapper mapper = new ObjectMapper();
		ObjectNode configuration = mapper.createObjectNode();
		logConfigSvc = getLogSvc();

		// For example, "WARN" maps to WARNING, which is reported as "warning".
		configuration.put(SEVERITY, LogLevel.logLevelFromLogback(logConfigSvc.getLogLevel()).toString().toLowerCase(Locale.US));
		configuration.put(LOCATION, logConfigSvc.getLogLocation());
		configuration.put(DEBUG_ENABLED, logConfigSvc.isDebugEnabled());

		return Response.ok().entity(configuration.toString()).build();
	}

	@PUT
	public Response updateLoggingConfiguration(String logConfig) {
		log.debug("Method: PUT");
		log.debug("URL: /configuration/logging");

		LogConfig logConfigSvc = getLogSvc();

		CustomBadRequestBuilder badRequest = null;

		try {
			ObjectMapper mapper = new ObjectMapper();
			JsonNode logConfigJson = parse(mapper, logConfig, "logging configuration");
			// The two arrays pair by index: severity must be a String and debugEnabled a Boolean.
			String[] requiredFields   = { SEVERITY, DEBUG_ENABLED };
			Class<?>[] requiredFieldsClass = { String.class, Boolean.class };

			ResourceUtils.validateFields(requiredFields, logConfigJson);
			ResourceUtils.validateFormat(requiredFields, requiredFieldsClass, logConfigJson);

			LogLevel level = LogLevel.logLevelFromString(logConfigJson.get(SEVERITY).asText());

			logConfigSvc.setLogConfiguration(level.logbackValue,logConfigJson.get(DEBUG_ENABLED).asBoolean());
		} catch (IllegalArgumentException e) {
			badRequest = new CustomBadRequestBuilder(ErrorCode.INVALID_PARAM, e.getLocalizedMessage());
		} catch (MissingJsonArgumentException e) {
			badRequest = new CustomBadRequestBuilder(ErrorCode.MISSING_PARAM, e.getLocalizedMessage());
		} catch (InvalidFormatException e) {
			badRequest = new CustomBadRequestBuilder(ErrorCode.INVALID_FORMAT, e.getLocalizedMessage());
		} catch (Exception e) {
			log.error("Failed to save configuration: {}",e);
			return Response.serverError().build();
		}

		// The bad request is thrown only after the try block, so the generic Exception handler
		// cannot turn it into a 500.
		if (badRequest != null) {
			throw badRequest.build();
		}

		auditLog(AuditAction.created, buildMsg(LOG_CONFIG_UPDATE_MSG,
				logConfig));
		
		// The Location header is simply the request's own absolute URI, and the body echoes the
		// submitted JSON.
		URI loc = URI.create(uriInfo.getAbsolutePath().toString());
		return created(loc, logConfig).build();
	}

}
