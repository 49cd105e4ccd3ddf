/*
 * Base for the app's REST resources, giving subclasses service lookup, JSON parsing helpers,
 * request header and auth access, and audit logging. Services come from one static ServiceFinder
 * shared by every resource, which svcFinder can replace, and get and codec resolve through it on
 * each call. The request is injected by JAX-RS, so the header and auth helpers work only while a
 * request is being served. The JSON helpers turn parse and write failures into unchecked
 * exceptions that keep the cause.
 */
package com.hp.sdn.app.sentinel.rs.resource;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hp.api.ServiceNotFoundException;
import com.hp.api.auth.Authentication;
import com.hp.sdn.app.sentinel.notif.NotificationService;
import com.hp.sdn.app.sentinel.rs.AuditAction;
import com.hp.sdn.app.sentinel.svcs.codec.json.JsonCodecRegistry;
import com.hp.sdn.app.sentinel.utils.OsgiServiceFinder;
import com.hp.sdn.app.sentinel.utils.ServiceFinder;
import com.hp.sdn.auditlog.AuditLogEntry;
import com.hp.util.ResourceUtils;
import com.hp.util.json.JsonCodec;
import com.hp.util.json.JsonCodecException;
import com.hp.util.rs.BaseResource;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;

import org.slf4j.Logger;

public abstract class AppResource extends BaseResource {

    @Context
    private HttpServletRequest servReq;
    
    /**
     * Static, so a finder set through svcFinder applies to every resource instance at once.
     */
    private static ServiceFinder svcFinder = new OsgiServiceFinder();


    protected static final ResourceBundle RES = ResourceUtils.getBundledResource(AppResource.class, "AuditLogMsg");
    
    public AppResource(Logger log) {
        super(log);
    }
    
    /**
     * Looks the service up on every call rather than caching it, so a service that comes or goes
     * is seen on the next call; a null lookup becomes ServiceNotFoundException.
     */
    public <T> T get(Class<T> serviceClass) throws ServiceNotFoundException {
        
            T s = svcFinder.lookup(serviceClass);
            
            if (s != null) return s;
            throw new ServiceNotFoundException("Missing " + serviceClass.getName() + ", unable to process request");            
        }
    
    public <T> JsonCodec<T> codec(Class<T> entity) {
        return get(JsonCodecRegistry.class).codecFor(entity);
    }
    

    protected JsonNode parse(ObjectMapper mapper, String request, String dataLabel) {
        try {
            return mapper.readTree(request);
        } 
        catch (IOException e) {
            // Wrapping as IllegalArgumentException names the bad input through dataLabel and keeps
            // the parser error as the cause.
            throw new IllegalArgumentException("Unable to parse " +  dataLabel + ": " + e.getMessage(), e);
        }
    }
    
    protected JsonNode parseForRootNode(ObjectMapper mapper, String toParse, String rootNode, String errorPrefix) {
        JsonNode root = parse(mapper, toParse, safeToString(errorPrefix));
        // Uses path rather than get, so an absent child gives a missing node instead of null;
        // asking for root node items in {"other":1} throws with the prefix, the node name and the
        // raw JSON.
        if(root.path(rootNode).isMissingNode()) {
            throw missingJsonNode(toParse, errorPrefix, rootNode);
        }
        return root.path(rootNode);
    }
    
    protected boolean exists(JsonNode parent, String node) {
        return !parent.path(node).isMissingNode();
    }
    
    protected RuntimeException missingJsonNode(String json, String errorPrefix, String missingNode) {
        return new IllegalArgumentException(errorPrefix +  " JSON is missing required " + missingNode + " node:  " + json);
    }
    
    
    
    protected Authentication getAuthRecord() {
        return (Authentication) servReq.getAttribute("X-AUTH-RECORD");
    }

    
    public boolean isService() {
        return servReq.getHeader("HP-Service-API") != null;
    }

    
    public String header(String header) {
        return servReq.getHeader(header);
    }
    
    
    protected void auditLog(AuditAction action, String message) {
        
        final String origin = "HP Network Protector";
        String userName = "netprotector";
        
        // The request field is null outside a served request, so it is checked before the auth
        // record is read; a record without a user name keeps the default name.
        if (servReq != null && (getAuthRecord() != null) && (getAuthRecord().userName() != null)) {
            userName = getAuthRecord().userName();
            
        }
                
        try {
            
            // Posting creates the entry and importing stores it; a missing notification service
            // only reduces the record to an info log line, while other failures from either call
            // reach the caller.
            NotificationService notif = get(NotificationService.class);
            AuditLogEntry ent = notif.post(userName, origin,  action.name(), message);
            notif.importAuditLogEntry(ent);

        }
        catch (ServiceNotFoundException e) {
            
            log.info("AuditLogRecord - User:{} Activity:{} Message:{}", new Object[] {userName, action, message});
        }
    
    }
    
    public static String toJsonString(ObjectMapper mapper, JsonNode node) {
        try {
            return mapper.writeValueAsString(node);
        } catch (JsonProcessingException ex) {
            throw new JsonCodecException("Failed to serialize JSON for " + node, ex);
        }
    }
    
    public static JsonNode toJson(ObjectMapper mapper, String jsonStr) {
        try {
            return mapper.readTree(jsonStr);
        } catch (IOException ex) {
            throw new JsonCodecException("Failed to deserialize the specified json", ex);
        }
    }

    
    /**
     * A null argument leaves the finder unchanged, so svcFinder(null) just returns the current
     * one.
     */
    public static ServiceFinder svcFinder(ServiceFinder finder) {
        if (null != finder) AppResource.svcFinder = finder;
        return AppResource.svcFinder;
    }
    
    

    protected static String buildMsg(String format, Object... args) {
        // MessageFormat rules apply: buildMsg("{0} removed", "x") gives "x removed", and a single
        // quote in the format starts quoted text, so a literal quote must be doubled.
        return MessageFormat.format(format, args);
    }
    
    public static String hidePasswords(String json, String... fields) {
        
        List<String> regExs = new ArrayList<String>();
        
        for (String field : fields) {
            // group 2 matches a quoted JSON string value, including escaped characters
            String regex = "(\"" + field + "\"\\s*:\\s*)" + "(\"(?:[^\"\\\\]|\\\\.)*\")";
            regExs.add(regex);
        
        }
        
        for (String regex: regExs) {
            // For field password, {"password" : "a\"b"} becomes {"password" : "..."}: group 1
            // keeps the key and separator, and only a quoted string value is replaced, so numbers
            // or other non-string values are left unchanged.
            json = json.replaceAll(regex, "$1\"...\"");
        }

        return json;
        
    }
    
}
