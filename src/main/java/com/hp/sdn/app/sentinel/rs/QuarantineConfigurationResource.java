/*
 * Serves the quarantine configuration over REST: GET reads the current QuarantinePropsInfo from
 * the DeviceManagement service and renders it as a JSON object, and PUT parses a JSON body, checks
 * its keys and value types through ResourceUtils, then updates and stores the properties. Both
 * directions share the JSON key constants and the RemediationAction enum, which maps wire names to
 * QuarantinePropsInfo.ResponseType. When ApplicationContext reports the application as teamed,
 * redirect addresses are swapped for the team IP in both directions. PUT runs in a fixed order:
 * responseType presence check, format validation, deserialization, then the audit log entry.
 */
package com.hp.sdn.app.sentinel.rs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Strings;
import com.hp.sdn.app.sentinel.api.dm.DeviceManagement;
import com.hp.sdn.app.sentinel.model.QuarantinePropsInfo;
import com.hp.sdn.app.sentinel.rs.customerrors.CustomBadRequestBuilder;
import com.hp.sdn.app.sentinel.rs.customerrors.MissingJsonArgumentException;
import com.hp.sdn.app.sentinel.rs.resource.AppResource;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.util.ip.IpAddress;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST resource for the quarantine configuration sub-resource
 */
@Path("/configuration/quarantine")
public class QuarantineConfigurationResource extends AppResource {

    private static final Logger LOG = LoggerFactory.getLogger(QuarantineConfigurationResource.class);

    /**
     * JSON keys used both in GET output and in PUT input, so renaming one changes the wire format
     * in both directions.
     */
    static final String RESPONSE_TYPE = "responseType";
    
    static final String SERVER_TYPE = "serverType";
    
    static final String REDIRECTION_SERVER = "blackListRedirectionServer";
    
    static final String GREYLIST_REDIRECTION_SERVER = "greyListRedirectionServer";
    
    static final String ACL = "acl";

    static final String TTL = "ttl";

    /**
     * Localized message template; buildMsg combines it with the raw request body for the audit
     * entry written after a successful update.
     */
    private static final String MOD_MSG = RES.getString("quarantine_props_update_msg");

    /**
     * Constant names are the literal responseType values on the wire, matched case-sensitively, so
     * a body must send "nxdomain" or "redirectionServer" exactly.
     */
    enum RemediationAction {
        nxdomain,
        redirectionServer;

        /**
         * Linear search over the constants; an unknown or null value falls through to the
         * exception, whose message contains "Parameter" so updateConfiguration reports it as
         * INVALID_PARAM.
         */
        static RemediationAction actionFromString (String action) {
            for (RemediationAction ra : RemediationAction.values()) {
                if (ra.toString().equals(action)) {
                    return ra;
                }
            }
            throw new IllegalArgumentException("Parameter responseType is invalid");
        }
    }

    public QuarantineConfigurationResource() {
        super(LOG);
    }

    /**
     * Retrieves the quarantine configuration.
     *
     * @return a Response with status 200 (OK) and application/json body containing the
     * configuration
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getQuarantineConfiguration() {

        LOG.debug("Method: GET");
        LOG.debug("URL: /configuration/quarantine");

        DeviceManagement deviceManager = get(DeviceManagement.class);

        QuarantinePropsInfo quarantineProps = deviceManager.getQuarantinePropsInfo();

        ObjectNode properties = serializeQuarantineProperties(quarantineProps);

        // Returns 200 with the serialized object as the body string.
        return Response.ok(properties.toString()).build();
    }


    @PUT
    public Response updateConfiguration(String configurationJson) {
        LOG.debug("Method: PUT");
        LOG.debug("URL: /configuration/quarantine");
        CustomBadRequestBuilder badRequest = null;
        Response.ResponseBuilder responseBuilder = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode configuration = parse(mapper, configurationJson, "Quarantine configuration");

            // Checked here because validateFormat parses responseType first; without this, a
            // missing key would surface as an invalid-value IllegalArgumentException instead of a
            // MISSING_PARAM error.
            if (configuration.path(RESPONSE_TYPE).isMissingNode()) {
                throw new MissingJsonArgumentException(RESPONSE_TYPE);
            }

            // Validation runs before deserializeConfiguration so that no property is changed when
            // a key is unknown, missing or of the wrong type.
            validateFormat(configuration);
            deserializeConfiguration(configuration);

            auditLog(AuditAction.updated, buildMsg(MOD_MSG, configurationJson));

            // A successful update answers 202 Accepted with no body.
            responseBuilder = Response.status(Response.Status.ACCEPTED);
        } catch (MissingJsonArgumentException e) {
            badRequest = new CustomBadRequestBuilder(
                    CustomBadRequestBuilder.ErrorCode.MISSING_PARAM, e.getLocalizedMessage());
        } catch (InvalidFormatException e) {
            badRequest = new CustomBadRequestBuilder(
                    CustomBadRequestBuilder.ErrorCode.INVALID_FORMAT, e.getLocalizedMessage());
        } catch (IllegalArgumentException e) {
            LOG.info(" Inside Catch BLOCK : IllegalArgumentException ");
            // The exception is classified by its message text: messages containing "Parameter" or
            // "IP" become a 400 INVALID_PARAM, and any other IllegalArgumentException becomes a
            // 500.
            if (e.getMessage().contains("Parameter") || e.getMessage().contains("IP")) {
                badRequest = new CustomBadRequestBuilder(
                        CustomBadRequestBuilder.ErrorCode.INVALID_PARAM, e.getLocalizedMessage());
            } else {
                responseBuilder = Response.serverError();
            }
        }

        // A bad request is thrown rather than returned, so it takes precedence over any response
        // builder.
        if (badRequest != null) {
            throw badRequest.build();
        } else if (responseBuilder != null) {
            return responseBuilder.build();
        } else {
            return Response.serverError().build();
        }
    }

    private void validateFormat(JsonNode configurationJson)
            throws InvalidFormatException, IllegalArgumentException, MissingJsonArgumentException {
        // The allowed key set depends on the action, so the action is resolved before the field
        // lists are built.
        RemediationAction action =
                RemediationAction.actionFromString(configurationJson.path(RESPONSE_TYPE).asText());

        // Validate fields
        String[] topLevelRequired = {TTL, RESPONSE_TYPE, ACL};
        Class<?>[] topLevelRequiredClass =
            {Integer.class, String.class, ArrayNode.class};
        String[] topLevelOptional = {SERVER_TYPE};
        Class<?>[] topLevelOptionalClass = {String.class};

        // Redirect server keys are accepted only for redirectionServer; for example, an nxdomain
        // body that carries blackListRedirectionServer fails in validateFields with "Parameter
        // blackListRedirectionServer is invalid".
        if (action == RemediationAction.redirectionServer) {
            // Names and classes are grown together because ResourceUtils pairs them by index and
            // throws if the two arrays differ in length.
            topLevelOptional = Arrays.copyOf(topLevelOptional, topLevelOptional.length + 2);
            topLevelOptional[topLevelOptional.length - 2] = REDIRECTION_SERVER;
            topLevelOptional[topLevelOptional.length - 1] = GREYLIST_REDIRECTION_SERVER;
            
            
            topLevelOptionalClass = Arrays.copyOf(topLevelOptionalClass,
                    topLevelOptionalClass.length + 2);
            topLevelOptionalClass[topLevelOptionalClass.length - 2] = IpAddress.class;
            topLevelOptionalClass[topLevelOptionalClass.length - 1] = IpAddress.class;
        }

        // validateFields rejects unknown keys and missing required keys, and validateFormat then
        // checks the type of each key present; the Integer check also accepts numeric strings such
        // as "300" for ttl.
        ResourceUtils.validateFields(topLevelRequired, topLevelOptional, configurationJson);
        ResourceUtils.validateFormat(
                topLevelRequired, topLevelRequiredClass,
                topLevelOptional, topLevelOptionalClass, configurationJson);
    }

    /**
     * Builds the GET body from the stored properties; responseType is omitted if the stored type
     * is neither NXDOMAIN nor REDIRECT.
     */
    private ObjectNode serializeQuarantineProperties(QuarantinePropsInfo props) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode properties = mapper.createObjectNode();

        properties.put(TTL, props.getTtl());

        if (props.getResType() == QuarantinePropsInfo.ResponseType.NXDOMAIN) {
            properties.put(RESPONSE_TYPE, RemediationAction.nxdomain.toString());
        } else if (props.getResType() == QuarantinePropsInfo.ResponseType.REDIRECT) {
            properties.put(RESPONSE_TYPE, RemediationAction.redirectionServer.toString());
        }
        
        String blackListRedirectIP = props.getBlackListredirectIp().toShortString();
        String greyListRedirectIP = props.getGreyListredirectIp().toShortString();
        
        String localIPAddress = "";
        // A failed lookup is only logged, and serialization continues.
        try {
            localIPAddress = InetAddress.getLocalHost().getHostAddress();
        } catch ( UnknownHostException e ) {
            LOG.error("Unable to read localhost IP", e);
        }
        
        ApplicationContext appCtx = get(ApplicationContext.class);

        // When teamed, a stored redirect address equal to this host's own address is reported as
        // the shared team IP, and serverType is emitted; when not teamed, stored addresses are
        // shown as they are and serverType is left out.
        if (appCtx.isTeamed()) {
            if (blackListRedirectIP.equals(localIPAddress)) {
                blackListRedirectIP = appCtx.getTeamIp().toShortString();
            }
            if (greyListRedirectIP.equals(localIPAddress)) {
                greyListRedirectIP = appCtx.getTeamIp().toShortString();
            }
            properties.put(REDIRECTION_SERVER, blackListRedirectIP);
            properties.put(GREYLIST_REDIRECTION_SERVER, greyListRedirectIP);
            
            if(props.getServerType() == QuarantinePropsInfo.ServerType.INTERNAL) {
                properties.put(SERVER_TYPE, QuarantinePropsInfo.ServerType.INTERNAL.name().toLowerCase());
            } else if (props.getServerType() == QuarantinePropsInfo.ServerType.EXTERNAL) {
                properties.put(SERVER_TYPE, QuarantinePropsInfo.ServerType.EXTERNAL.name().toLowerCase());
            }
        } else {
        
            properties.put(REDIRECTION_SERVER, props.getBlackListredirectIp().toShortString());
            properties.put(GREYLIST_REDIRECTION_SERVER, props.getGreyListredirectIp().toShortString());
        }

        // Allowed addresses are written in the iteration order of the collection returned by
        // getAllowedIps.
        ArrayNode allowedIps = mapper.createArrayNode();
        for (IpAddress ipAddress : props.getAllowedIps()) {
            allowedIps.add(ipAddress.toShortString());
        }

        properties.put(ACL, allowedIps);

        return properties;
    }

    /**
     * Loads the current properties, overwrites the fields the request governs, and stores the
     * result; fields the request does not govern, such as serverType when not teamed, keep their
     * stored values.
     */
    private void deserializeConfiguration(JsonNode configuration)
            throws InvalidFormatException,
            MissingJsonArgumentException {

        RemediationAction action = RemediationAction.actionFromString(
                configuration.get(RESPONSE_TYPE).asText());

        DeviceManagement deviceManager = get(DeviceManagement.class);
        QuarantinePropsInfo props = deviceManager.getQuarantinePropsInfo();

        // asInt also parses a numeric string, which validateFormat accepted for the Integer type.
        props.setTtl(configuration.get(TTL).asInt());
        
        ApplicationContext appCtx = get(ApplicationContext.class);


        if (action == RemediationAction.nxdomain) {
            props.setResType(QuarantinePropsInfo.ResponseType.NXDOMAIN);
            // For nxdomain, redirect addresses are reset to the team IP only when the stored
            // server type is INTERNAL and the application is teamed; otherwise they are left
            // unchanged.
            if (props.getServerType().equals(QuarantinePropsInfo.ServerType.INTERNAL) && appCtx.isTeamed()) {
                props.setBlackListredirectIp(appCtx.getTeamIp());
                props.setGreyListredirectIp(appCtx.getTeamIp());
            }
        } else if (action == RemediationAction.redirectionServer) {
            
            props.setResType(QuarantinePropsInfo.ResponseType.REDIRECT);
            String redirectIPAdress;
            String greylistRedirectIPAdress;
            
            // Both addresses default to this host's address; a lookup failure becomes a
            // RuntimeException, which none of updateConfiguration's catch blocks handle.
            try {
                redirectIPAdress = InetAddress.getLocalHost().getHostAddress();
                greylistRedirectIPAdress = InetAddress.getLocalHost().getHostAddress();
            } catch ( UnknownHostException e ) {
               throw new RuntimeException(e.getMessage());
            }
            
            if (appCtx.isTeamed()) {
                
                // In a team, serverType is required here even though validateFormat treats it as
                // optional.
                if (configuration.path(SERVER_TYPE).isMissingNode()) { 
                    throw new MissingJsonArgumentException(SERVER_TYPE);
                }
                
                String svrType = configuration.get(SERVER_TYPE).asText();
                
                // An empty serverType leaves the stored server type unchanged.
                if(!Strings.isNullOrEmpty(svrType)) {
                    LOG.debug("ServerType is:[{}] ", svrType);
                    if (svrType.equalsIgnoreCase(QuarantinePropsInfo.ServerType.INTERNAL.name())) {
                        props.setServerType(QuarantinePropsInfo.ServerType.INTERNAL);
                    } else if (svrType.equalsIgnoreCase(QuarantinePropsInfo.ServerType.EXTERNAL.name())) {
                        props.setServerType(QuarantinePropsInfo.ServerType.EXTERNAL);
                    } else {
                        LOG.error("Server Type is Invalid");
                        throw new IllegalArgumentException("Parameter ServerType value is invalid");
                    } 
                }else {
                    LOG.debug("ServerType is null");  
                } 
                
                redirectIPAdress = appCtx.getTeamIp().toShortString();
                greylistRedirectIPAdress = redirectIPAdress;
                
                if (configuration.get(REDIRECTION_SERVER) != null && props.getServerType() != QuarantinePropsInfo.ServerType.INTERNAL) {
                    redirectIPAdress = configuration.get(REDIRECTION_SERVER).asText();
                }
                if (configuration.get(GREYLIST_REDIRECTION_SERVER) != null && props.getServerType() != QuarantinePropsInfo.ServerType.INTERNAL) {
                    greylistRedirectIPAdress = configuration.get(GREYLIST_REDIRECTION_SERVER).asText();
                }
                
                props.setBlackListredirectIp(IpAddress.valueOf(redirectIPAdress));
                props.setGreyListredirectIp(IpAddress.valueOf(greylistRedirectIPAdress));
                        
            }else {
                
                // Outside a team, an address given in the request replaces the local host default;
                // an absent one falls back to the local host address, not to the stored value.
                if (configuration.get(REDIRECTION_SERVER) != null) {
                    redirectIPAdress = configuration.get(REDIRECTION_SERVER).asText();
                }
                if (configuration.get(GREYLIST_REDIRECTION_SERVER) != null) {
                    greylistRedirectIPAdress = configuration.get(GREYLIST_REDIRECTION_SERVER).asText();
                }
                
                props.setBlackListredirectIp(IpAddress.valueOf(redirectIPAdress));
                props.setGreyListredirectIp(IpAddress.valueOf(greylistRedirectIPAdress));
            }
        }

        try {
            // validateFormat has already confirmed acl is an array, so the cast holds.
            ArrayNode acl = (ArrayNode) configuration.get(ACL);
            List<IpAddress> aclList = new ArrayList<>();
            for (int i = 0; i < acl.size(); i++) {
                aclList.add(IpAddress.valueOf(acl.get(i).asText()));
            }

            // The HashSet drops duplicate addresses, so a list with the same IP twice is stored
            // once.
            props.setAllowedIps(new HashSet<>(aclList));
        } catch (IllegalArgumentException e) {
            // The text after the first ':' in the parse error message is reported as the offending
            // value of the InvalidFormatException.
            String[] msgComponents = e.getMessage().split(":");
            throw new InvalidFormatException("Parameter acl has an invalid format",
                    msgComponents[1], IpAddress.class);
        }

        // The properties are stored only after every field, including the acl, has been parsed.
        deviceManager.setQuarantinePropsInfo(props);
    }
}
