/*
 * Lists, adds, updates and removes exception entries under /configuration/exception, keeping them
 * in the exception entry manager reached through EndPointService. POST and PUT parse the body,
 * check it in validateProxyJson, build an ExceptionEntry in deserializeProxy, hand it to the
 * manager, and then write an audit entry. Errors are mapped to responses: a missing field, a bad
 * format, or an IllegalArgumentException whose message contains "Parameter" or "Value" becomes a
 * custom 400 that is thrown. InvalidTableOperation becomes 500 on add and 404 on update or delete.
 * GET returns every entry as {"exceptions":[{"id":...,"exception":...}]}.
 */
package com.hp.sdn.app.sentinel.rest;

import static javax.ws.rs.core.Response.Status.ACCEPTED;
import static javax.ws.rs.core.Response.Status.CREATED;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.app.sentinel.bl.api.policy.EndPointService;
import com.hp.sdn.app.sentinel.bl.api.policy.ExceptionEndPointService;
import com.hp.sdn.app.sentinel.exceptions.InvalidTableOperation;
import com.hp.sdn.app.sentinel.resolver.ExceptionEntry;
import com.hp.sdn.app.sentinel.rs.AuditAction;
import com.hp.sdn.app.sentinel.rs.ResourceUtils;
import com.hp.sdn.app.sentinel.rs.customerrors.CustomBadRequestBuilder;
import com.hp.sdn.app.sentinel.rs.customerrors.CustomBadRequestBuilder.ErrorCode;
import com.hp.sdn.app.sentinel.rs.customerrors.InvalidAddressException;
import com.hp.sdn.app.sentinel.rs.customerrors.MissingJsonArgumentException;
import com.hp.sdn.app.sentinel.rs.resource.AppResource;

import java.util.Arrays;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/configuration/exception")
public class ExceptionUsersResource extends AppResource {
    private static final Logger LOG = LoggerFactory.getLogger(ExceptionUsersResource.class);

    /**
     * JSON keys: "exception" holds an entry's address, "id" its identifier, and "exceptions" wraps
     * the list returned by GET.
     */
    static final String ID = "id";
    static final String PROXY = "exception";
    static final String PROXIES = "exceptions";
    /**
     * Audit message templates from the inherited RES bundle, filled by buildMsg.
     */
    private static final String EXCEPTION_USER_CREATE_MSG = RES.getString("exception_user_create_msg");
    private static final String EXCEPTION_USER_REMOVE_MSG = RES.getString("exception_user_remove_msg");
    private static final String EXCEPTION_USER_UPDATE_MSG = RES.getString("exception_user_update_msg");

    public ExceptionUsersResource() {
        super(LOG);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public final Response getProxies() {
        LOG.debug("GET URL: /configuration/exception");

        EndPointService endPointManager = epSvc();
        ObjectNode proxies = serializeProxies(endPointManager.getExceptionEntryManager());

        return Response.ok(proxies.toString()).build();
    }

    @POST
    public final Response addProxy(String proxy) {
        LOG.debug("POST URL: /configuration/exception");

        EndPointService endPointManager = epSvc();

        // Set inside the catch blocks and thrown after the try, so every 400 path leaves through
        // one throw.
        CustomBadRequestBuilder badRequest = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode proxyJson = parse(mapper, proxy, PROXY);
            // For a new entry only the "exception" field is required, and no id is compared.
            validateProxyJson(proxyJson, true, null);

            // With isNew true the entry is built from the address alone, so the id in Location is
            // the one ExceptionEntry holds.
            ExceptionEntry entry = deserializeProxy(proxyJson, true);
            endPointManager.getExceptionEntryManager().add(entry);
            auditLog(AuditAction.created, buildMsg(EXCEPTION_USER_CREATE_MSG, entry.toString()));

            // Location is a fixed relative path plus entry.id, for example
            // "/configuration/exception/3".
            return Response.status(CREATED)
                    .header("Location", "/configuration/exception/" + entry.id)
                    .build();
        } catch (MissingJsonArgumentException e) {
            badRequest = new CustomBadRequestBuilder(ErrorCode.MISSING_PARAM, e.getLocalizedMessage());
        } catch (InvalidTableOperation e) {
            LOG.error(e.getMessage());
            return Response.serverError().build();
        } catch (InvalidFormatException e) {
            badRequest = new CustomBadRequestBuilder(ErrorCode.INVALID_FORMAT, e.getLocalizedMessage());
        } catch (IllegalArgumentException e) {
            // The messages thrown by validateProxyJson and deserializeProxy begin with
            // "Parameter", so they become INVALID_PARAM. Any other IllegalArgumentException is
            // only logged and falls through to the 500 below.
            if (e.getMessage().contains("Parameter") || e.getMessage().contains("Value")) {
                badRequest = new CustomBadRequestBuilder(ErrorCode.INVALID_PARAM, e.getLocalizedMessage());
            } else {
                LOG.error(e.getMessage());
            }
        }
        if (badRequest != null) {
            throw badRequest.build();
        } else {
            return Response.serverError().build();
        }
    }

    @PUT
    @Path("/{id}")
    public final Response updateProxy(@PathParam("id") String id, String proxy) {
        LOG.debug("Method: PUT");
        LOG.debug("URL: /configuration/exception/" + id);

        EndPointService endPointManager = epSvc();

        CustomBadRequestBuilder badRequest = null;
        Response.ResponseBuilder responseBuilder = null;

        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode proxyJson = parse(mapper, proxy, PROXY);
            // Passing the path id makes validation require an "id" field equal to it.
            validateProxyJson(proxyJson, false, id);

            ExceptionEntry entry = deserializeProxy(proxyJson, false);
            // When the manager cannot modify the entry it throws InvalidTableOperation, which
            // becomes 404.
            endPointManager.getExceptionEntryManager().modify(entry);
            auditLog(AuditAction.updated, buildMsg(EXCEPTION_USER_UPDATE_MSG, entry.toString()));
            responseBuilder = Response.status(ACCEPTED)
                    .header("Location", "/configuration/exception/" + id);
        } catch (InvalidTableOperation e) {
            responseBuilder = Response.status(NOT_FOUND);
        } catch (MissingJsonArgumentException e) {
            badRequest = new CustomBadRequestBuilder(ErrorCode.MISSING_PARAM, e.getLocalizedMessage());
        } catch (InvalidFormatException e) {
            badRequest = new CustomBadRequestBuilder(ErrorCode.INVALID_FORMAT, e.getLocalizedMessage());
        } catch (IllegalArgumentException e) {
            if (e.getMessage().contains("Parameter") || e.getMessage().contains("Value")) {
                badRequest = new CustomBadRequestBuilder(ErrorCode.INVALID_PARAM, e.getLocalizedMessage());
            } else {
                LOG.error(e.getMessage());
                // Unlike addProxy, an unrecognised IllegalArgumentException returns 500 right
                // here.
                return Response.serverError().build();
            }
        }
        // Each caught or successful path sets badRequest or responseBuilder, or returns early,
        // before reaching this point.
        if (badRequest != null) {
            throw badRequest.build();
        } else if (responseBuilder != null) {
            return responseBuilder.build();
        } else {
            // Shouldn't get here
            return null;
        }
    }

    @DELETE
    @Path("/{id}")
    public final Response removeProxy(@PathParam("id") String id) {
        LOG.debug("Method: DELETE");
        LOG.debug("URL: /configuration/exception/{}", id);

        EndPointService endPointManager = epSvc();

        Response.ResponseBuilder responseBuilder = null;

        try {
            // Success gives 204 with no body. InvalidTableOperation from the manager gives 404 and
            // no audit entry.
            endPointManager.getExceptionEntryManager().delete(id);
            auditLog(AuditAction.deleted, buildMsg(EXCEPTION_USER_REMOVE_MSG, id));
            responseBuilder = Response.noContent();
        } catch (InvalidTableOperation e) {
            responseBuilder = Response.status(NOT_FOUND);
        }

        return responseBuilder.build();
    }

    //
    // Internal functions
    //

    private void validateProxyJson(JsonNode proxyJson, boolean isNewEntry, String id) throws IllegalArgumentException,
            MissingJsonArgumentException, InvalidFormatException {
        // The two arrays run in parallel: the class at each index is the expected type of the
        // field at that index. An update grows both by one, for example {"exception"} becomes
        // {"exception","id"} and each type slot is String.
        String[] topLevelFields = {PROXY};
        Class<?>[] topLevelFieldsClass = {String.class};
        if (!isNewEntry) {
            topLevelFields = Arrays.copyOf(topLevelFields, topLevelFields.length + 1);
            topLevelFields[topLevelFields.length - 1] = ID;
            topLevelFieldsClass = Arrays.copyOf(topLevelFieldsClass, topLevelFieldsClass.length + 1);
            topLevelFieldsClass[topLevelFieldsClass.length - 1] = String.class;
        }

        // Presence is checked before type, and only then is the address itself checked.
        ResourceUtils.validateFields(topLevelFields, proxyJson);
        ResourceUtils.validateFormat(topLevelFields, topLevelFieldsClass, proxyJson);

        try {
            // An InvalidAddressException is rethrown as an IllegalArgumentException starting with
            // "Parameter", so the endpoints report it as INVALID_PARAM.
            ResourceUtils.validateAddress(true, false, proxyJson.get(PROXY).asText());
        } catch (InvalidAddressException e) {
            throw new IllegalArgumentException("Parameter " + PROXY + " is invalid");
        }
        // The body id is compared as text with the path id, so the id sent in the body cannot
        // differ from the URL.
        if (!isNewEntry && !proxyJson.get(ID).asText().equals(id)) {
            throw new IllegalArgumentException("Parameter " + ID + " does not match requested ID");
        }

    }

    /**
     * Builds {"exceptions":[{"id":"3","exception":"<address>"}, ...]} from the manager's current
     * entry list; an empty list gives "exceptions":[].
     */
    private ObjectNode serializeProxies(ExceptionEndPointService entryManager) {
        ObjectMapper mapper = new ObjectMapper();
        ArrayNode proxyArray = mapper.createArrayNode();
        for (ExceptionEntry entry : entryManager.getEntryList()) {
            ObjectNode proxy = mapper.createObjectNode();
            proxy.put(ID, entry.id);
            proxy.put(PROXY, entry.proxy);
            proxyArray.add(proxy);
        }
        ObjectNode proxyNode = mapper.createObjectNode();
        proxyNode.put(PROXIES, proxyArray);
        return proxyNode;
    }

    private ExceptionEntry deserializeProxy(JsonNode proxyNode, boolean isNew) {

        ExceptionEntry entry = null;

        // path().asText() gives "" for a missing field, so an absent, empty or whitespace-only
        // address is rejected here.
        String proxy = proxyNode.path(PROXY).asText();
        if (proxy.trim().isEmpty()) {
            throw new IllegalArgumentException("Parameter " + PROXY + " is invalid.");
        }

        if (isNew) {
            entry = new ExceptionEntry(proxy);
        } else {
            // The body id has already been checked to equal the path id in validateProxyJson.
            String id = proxyNode.path(ID).asText();
            entry = new ExceptionEntry(id, proxy);
        }
        return entry;
    }

    /**
     * Package-private, and looked up on each call through AppResource.get.
     */
    EndPointService epSvc() {
        return get(EndPointService.class);
    }

}
