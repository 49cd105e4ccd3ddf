/*
 * Serves REST endpoints under /threatdvfilters for listing, reading, creating, updating and
 * deleting TippingPoint filter definitions, plus a defaults view that adds metadata. Each handler
 * logs the request, checks its path or body text with Check, and looks up TPFiltersService through
 * the inherited get lookup on each call; some handlers also look up TippingPointService or
 * PolicyCatalogService. Filters move in and out as JSON through the codec registered for TPFilter.
 * Create and update reject a name already used by another filter, update needs the path id to
 * match the body id and an existing filter, and delete is refused while any policy references the
 * filter. Each write ends with an audit entry built from a resource-bundle message template.
 */
package com.hp.sdn.app.sentinel.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.policy.PolicyArtifact;
import com.hp.sdn.app.sentinel.policy.PolicyCatalogService;
import com.hp.sdn.app.sentinel.rs.AuditAction;
import com.hp.sdn.app.sentinel.rs.resource.AppResource;
import com.hp.sdn.app.sentinel.tp.api.TPFiltersService;
import com.hp.sdn.app.sentinel.tp.api.TippingPointService;
import com.hp.sdn.app.sentinel.tp.filter.MetaDataCodec;
import com.hp.sdn.app.sentinel.tp.filter.TPFilter;
import com.hp.sdn.app.sentinel.tp.filter.TPFilters;
import com.hp.sdn.app.sentinel.tp.protocol.MetaData;
import com.hp.sdn.app.sentinel.utils.Check;
import com.hp.util.json.JsonCodec;

import java.net.URI;
import java.util.List;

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

@Path("/threatdvfilters")
public class ThreatDVConfigResource extends AppResource {
	/**
     * Logger Instance.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ThreatDVConfigResource.class);
    /**
     * Message sent to the client when a delete is rejected; the names of the referencing policies
     * go only to the log, not into this text.
     */
    private static final String E_IN_USE = "Cannot delete filter. RepDV Filter is in use by policies ";
    /**
     * Joins the request's absolute path and the new filter id to form the Location URI in
     * createRepDVFilter.
     */
    private static final String SEP = "/";
    /**
     * Audit message templates are read once, when the class loads, from the inherited resource
     * bundle; each write handler passes one to buildMsg with the id and, for create and update,
     * the request body.
     */
    private static final String THREAT_DV_FILTER_CREATE_MSG  = RES.getString("threat_dv_create_msg");
    private static final String THREAT_DV_FILTER_REMOVE_MSG  = RES.getString("threat_dv_remove_msg");     
    private static final String THREAT_DV_FILTER_UPDATE_MSG  = RES.getString("threat_dv_update_msg"); 
    
    
	public ThreatDVConfigResource() {
        super(LOG);
    }
	
	
	/**
	 * Returns reputation filter manager implementation.
	 * @return RepDV Filter Manager
	 */
	private TPFiltersService getFilterSvc() {
        // Resolved on every call rather than cached in a field; getTpSvc and polCatSvc work the
        // same way.
        return get(TPFiltersService.class);
    }
	
	/**
	 * Return the TPService.
	 * @return TPService
	 */
	private TippingPointService getTpSvc() {
	    return get(TippingPointService.class);
	}
	
	/**
	 * GET HTTP Operation
	 * Returns all TPFilter in RepDV.
	 *
	 * @return HTTP OK
	 */
	@GET
	@Produces(APPLICATION_JSON)
	public Response retrieveRepDVFilters() {
	    log.debug("Method: {}", "GET");
	    log.debug("URL: {}", "/threatdvfilters");
	    // Listing needs the TippingPoint service to be available; otherwise it fails with reason
	    // INVALID before the filter service is touched.
	    if (!getTpSvc().isAvailable()) {
	        throw new CompletionException(CompletionException.FailureReason.INVALID,
	                    "TippingPoint RepDV Unavailable");
	    }
	    TPFiltersService tpFilterMgr = getFilterSvc();
	    TPFilters filters = tpFilterMgr.getFilters();
	    // A null result counts as a load failure (reason OTHER); an empty collection is not null
	    // and encodes normally.
	    if (null == filters) {
	        throw new CompletionException(CompletionException.FailureReason.OTHER,
                    "Fail to load TPFilters");
	    }
	    JsonCodec<TPFilter> cdc = codec(TPFilter.class);
        String encoded = cdc.encodeIterator(filters.iterator(), false);
        return Response.ok(encoded).build();
	}
	
	/**
	 * GET HTTP Operation.
	 * Returns a specific one TPFilter in RepDV.
	 *
	 * @param filterID
	 *            The filter id.
	 *
	 * @return The HTTP response.
	 */
	@GET
	@Produces({APPLICATION_JSON})
	@Path("/{filterID}")
	public Response retrieveOneRepDVFilter(@PathParam("filterID") final String filterID) {
	    log.debug("Method: {}", "GET");
        log.debug("URL: /threatdvfilters/{}", filterID);
        // The id is checked for text before any lookup.
        Check.hasText(filterID);
        TPFiltersService tpFilterSvc = getFilterSvc();
        TPFilter filter = tpFilterSvc.findFilter(filterID);
        // An unknown id is reported with reason INVALID, the same reason used when the
        // TippingPoint service is unavailable.
        if (null == filter) {
            throw new CompletionException(CompletionException.FailureReason.INVALID,
                    "Invalid Filter id");
        }
        JsonCodec<TPFilter> cdc = codec(TPFilter.class);
        String encoded = cdc.encode(filter, false);
        return Response.ok(encoded).build();
	}
	
	/**
	 * GET HTTP Operation.
	 * Returns default system TPFilter for ThreatDV.
	 *
	 * @return HTTP resp with default TPFilter
	 */
	@GET
    @Produces({APPLICATION_JSON})
    @Path("/defaults")
    public Response retrieveDefaultPolicies() {
        log.debug("Method: {}", "GET");
        log.debug("URL: {}", "/threatdvfilters/defaults");
        // The metadata merged into the response comes from the TippingPoint service, so it must be
        // available here as in the list endpoint.
        if (!getTpSvc().isAvailable()) {
            throw new CompletionException(CompletionException.FailureReason.INVALID,
                    "TippingPoint RepDV Unavailable");
        }
        MetaData mData = getTpSvc().getMetaData();
        // A stored filter under the fixed id tp-default-filter-id wins; if none is stored, the
        // static TPFiltersService.defaultFilter is used instead.
        TPFilter def_filter = getFilterSvc().findFilter("tp-default-filter-id");
        def_filter = null == def_filter ? TPFiltersService.defaultFilter : def_filter;
        JsonCodec<TPFilter> cdc = codec(TPFilter.class);
        // Encoded as an ObjectNode rather than a string so that the metadata fields can be merged
        // into it.
        ObjectNode encodedOn = cdc.encode(def_filter);
        MetaDataCodec mCdc = new MetaDataCodec(mData);
        MetaDataCodec.ObjectNodePair pair = mCdc.encode();
        // Jackson's putAll copies each field of the threat-type node, then of the country node, to
        // the top level and replaces any field of the same name, so countries override threat
        // types and both override filter fields.
        encodedOn.putAll(pair.getThreatTypes());
        encodedOn.putAll(pair.getCountries());
        return Response.ok(encodedOn.toString()).build();  
    }
	
	/**
	 * Create Operation.
	 * 
	 * @param threatDVFilterStr
	 *            The RepDV TPFilter in JSON format.
	 *
	 * @return The HTTP post result.
	 */
	@POST
	public Response createRepDVFilter(final String threatDVFilterStr) {
	    log.debug("Method: {}", "POST");
        log.debug("URL: {}", "/threatdvfilters");
        Check.hasText(threatDVFilterStr);
        JsonCodec<TPFilter> cdc = codec(TPFilter.class);
        TPFilter filter = cdc.decode(threatDVFilterStr);
        TPFiltersService tpFilterSvc = getFilterSvc();
        // Uniqueness is checked by name, not id; a duplicate name is rejected with
        // IllegalArgumentException before addFilter runs.
        if (null != tpFilterSvc.findFilterByName(filter.getName())) {
            throw new IllegalArgumentException("TPFilter with same name exists");
        }
        tpFilterSvc.addFilter(filter);
        // The id is read after addFilter, so the Location header and audit entry use the id the
        // filter holds once it has been added.
        String fId = filter.getId();
        
        // For example, an absolute path ending in /threatdvfilters and id abc give a Location
        // ending in /threatdvfilters/abc.
        final URI loc = URI.create(uriInfo.getAbsolutePath() + SEP + fId);
        // The response body echoes the raw request JSON, not a fresh encoding of the stored
        // filter.
        Response resp = created(loc, threatDVFilterStr).build();
        String msg = buildMsg(THREAT_DV_FILTER_CREATE_MSG, fId, threatDVFilterStr);
        auditLog(AuditAction.created, msg);
        return resp;
	}
	
	/**
     * PUT Operation.
     * It is a modify operation. Must already exist and then updated.
     * 
     * @param filterID
     *      The filter.
     * @param threatDVFilterStr
     *            The RepDV TPFilter in JSON format.
     *
     * @return The HTTP put result.
     */
	@PUT
    @Path("/{filterID}")
	public Response modifyRepDVFilter(@PathParam("filterID") final String filterID,
	        final String threatDVFilterStr) {
	    log.debug("Method: {}", "PUT");
        log.debug("URL: /threatdvfilters/{}", filterID);
	    Check.hasText(filterID);
	    Check.hasText(threatDVFilterStr);
	    JsonCodec<TPFilter> cdc = codec(TPFilter.class);
	    TPFiltersService svc = getFilterSvc();
	    TPFilter filter = cdc.decode(threatDVFilterStr);
	    // The body id must equal the path id exactly; a body with no id gives null, equals returns
	    // false, and the request is rejected.
	    if (!filterID.equals(filter.getId())) {
	        throw new IllegalArgumentException("ID PathParam is not same as ID in JSON");
	    }
	    // The old filter serves only to confirm that the id exists before the update.
	    TPFilter oldFilter = svc.findFilter(filterID);
	    if (null == oldFilter) {
	        throw new IllegalArgumentException("Invalid Filter Id");
	    }
	    TPFilter exFilter = svc.findFilterByName(filter.getName());
	    // A name match passes only when it is the same filter: resubmitting A under its own name
	    // succeeds, while giving A the name of filter B fails.
	    if (null != exFilter && !exFilter.getId().equals(filter.getId())) {
            throw new IllegalArgumentException("TPFilter with same name exists");
        }
	    svc.updateFilter(filter);
	    
	    Response resp = accepted().build();
	    String msg = buildMsg(THREAT_DV_FILTER_UPDATE_MSG, filterID, threatDVFilterStr);
        auditLog(AuditAction.updated, msg);
        return resp;
	}
	
	/**
     * Generic HTTP DELETE Operation.
     * Remove the specified TPFilter.
     *
     * @param filterID
     *      The filter id.
     *
     * @return delete status
     */
    @DELETE
    @Path("/{filterID}")
    public Response removeEntry(@PathParam("filterID") final String filterID) {
        log.debug("Method: {}", "DELETE");
        log.debug("URL: /threatdvfilters/{}", filterID);
        Check.hasText(filterID);
        PolicyCatalogService pc = polCatSvc();
        // DeleteValidator lists the policies that reference this id as a THREATDV_FILTER artifact;
        // any entry blocks the delete.
        List<String> usage = new DeleteValidator(pc).
                                getArtifactUsage(filterID, PolicyArtifact.THREATDV_FILTER);
        if (!usage.isEmpty()) {
            log.warn("Attempt to delete RepDV Filter with id {} rejected. " +
                    "The filter is used by policies:{}", filterID, usage);
            throw new CompletionException(CompletionException.FailureReason.INVALID,
                                E_IN_USE);
        }
        TPFiltersService svc = getFilterSvc();
        // No existence check comes before removal here; the response and audit entry follow once
        // removeFilter returns.
        svc.removeFilter(filterID);
        Response resp = deleted().build();
        String msg = buildMsg(THREAT_DV_FILTER_REMOVE_MSG, filterID);
        auditLog(AuditAction.deleted, msg);
        return resp;
    }

    /**
     * Return policy catalog service.
     * 
     * @return policy catalog service.
     */
    private PolicyCatalogService polCatSvc() {
        return get(PolicyCatalogService.class);
    }
	
}
