/*
 * Serves REST endpoints under vlangroups for listing, adding, updating, deleting and reading VLAN
 * groups through VlanGroupService. Both read handlers cast the codec registered for VlanGroup to
 * VlanGroupCodec and encode groups together with the service's discovered VLANs. Write handlers
 * decode the JSON body, call the service and then write an audit entry. Delete is refused while
 * any policy references the group.
 */
package com.hp.sdn.app.sentinel.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.app.sentinel.bl.api.config.VlanGroupService;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.json.codec.VlanGroupCodec;
import com.hp.sdn.app.sentinel.model.VlanGroup;
import com.hp.sdn.app.sentinel.policy.PolicyArtifact;
import com.hp.sdn.app.sentinel.policy.PolicyCatalogService;
import com.hp.sdn.app.sentinel.rs.AuditAction;
import com.hp.sdn.app.sentinel.rs.resource.AppResource;
import com.hp.sdn.app.sentinel.utils.Check;
import com.hp.util.json.JsonCodec;
import com.hp.util.json.JsonCodecException;

import java.net.URI;
import java.util.Collections;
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

@Path("vlangroups")
public class VlanGroupsResource extends AppResource {

	  private static final Logger LOG = LoggerFactory.getLogger(VlanGroupsResource.class.getName());
	  
	  /**
	   * Message sent to the client when a delete is rejected; the referencing policy names are
	   * only logged.
	   */
	  private static final String E_IN_USE = "Cannot delete VlanGroup. VlanGroup is in use by policies";
	  private static final String SEP = "/";
	  /**
	   * Audit templates are read once from the inherited resource bundle and filled through
	   * buildMsg.
	   */
	  private static final String ADD_MSG = RES.getString("vlangroup_create_msg");
	  private static final String MOD_MSG = RES.getString("vlangroup_update_msg");
	  private static final String DEL_MSG = RES.getString("vlangroup_remove_msg");
	  
	  public VlanGroupsResource() {
	        super(LOG);
	  }

	  /**
	   * GET HTTP Response.
	   * 
	   * @return HTTP response
	   */
	  @GET
	  @Produces(APPLICATION_JSON)
	  public Response retrieveGroups() {
		    log.debug("Method: {}", "GET");
		    log.debug("URL: {}", "/groups");

		    VlanGroupService vgs = vgs();
		    
		    List<VlanGroup> vlanGroups = vgs.loadAll();
		    // A null result is logged as an error and replaced with an empty list, so the response
		    // still encodes, with no groups.
		    if (vlanGroups == null) {
			      log.error("NULL vlangroups returned");
			      vlanGroups = Collections.emptyList();
		    }
		    

		    // The cast works only if the codec registered for VlanGroup is a VlanGroupCodec;
		    // otherwise it throws ClassCastException.
		    VlanGroupCodec cdc = (VlanGroupCodec) codec(VlanGroup.class);
		    return Response.ok(cdc.encodeGroups(vlanGroups, vgs.getDiscoveredVlans())).build();
	  }

	  /**
	   * POST HTTP Response.
	   * 
	   * @param groupJson
	   *          vlan group JSON representation
	   * @return HTTP Response
	   */
	  @POST
	  public Response addGroup(String groupJson) {
		    log.debug("Method: {}", "POST");
		    log.debug("URL: {}", "/groups");
		    Check.hasText(groupJson);
		    VlanGroupService vgs = vgs();
		    JsonCodec<VlanGroup> cdc = codec(VlanGroup.class);
		    
		    VlanGroup vg = cdc.decode(groupJson);
		    // The group is added before the audit entry and the Location URI, so uid() is read
		    // after the add.
		    vgs.add(vg);
		    
		    // The audit text uses the decoded group's toString, not the raw request JSON as in the
		    // filter resource.
		    auditLog(AuditAction.created, buildMsg(ADD_MSG, vg.toString()));

		    final URI loc = URI.create(uriInfo.getAbsolutePath() + SEP + vg.uid());
		    // Unlike filter creation, the created response carries no body, only the Location.
		    return created(loc).build();

	  }

	  /**
	   * PUT HTTP Response.
	   * 
	   * @param id
	   *          the group id
	   * @param groupJson
	   *          the vlan group JSON representation
	   * 
	   * @return HTTP Response
	   */
	  @PUT
	  @Path("/{groupId}")
	  public Response updateGroup(@PathParam("groupId") String id, String groupJson) {
		    log.debug("Method: {}", "PUT");
		    log.debug("URL: {}", "/groups/"+id);
		    Check.hasText(id);
		    Check.hasText(groupJson);
		    VlanGroupService vgs = vgs();
		    JsonCodec<VlanGroup> cdc = codec(VlanGroup.class);
		    
		    // The path id is only checked for text; the group passed to update comes entirely from
		    // the decoded body.
		    VlanGroup vg = cdc.decode(groupJson);
		    vgs.update(vg);
		    auditLog(AuditAction.updated, buildMsg(MOD_MSG, vg.toString()));
		    return accepted().build();  
	  }
	  
	  /**
	   * DELETE HTTP Response.
	   * 
	   * @param id
	   *          the group id
	   * 
	   * @return HTTP Response
	   */
	  @DELETE
	  @Path("/{groupId}")
	  public Response removeGroup(@PathParam("groupId") String id) {
		  log.debug("Method: {}", "DELETE");
		  log.debug("URL: {}", "/groups/"+id);
		  Check.hasText(id);
		  VlanGroupService vgs = vgs();  
		  PolicyCatalogService pc = polCatSvc();
		  // Same guard as filter deletion, keyed on the VLAN_GROUP artifact type.
		  List<String> usage = new DeleteValidator(pc).getArtifactUsage(id, PolicyArtifact.VLAN_GROUP);
		  if (!usage.isEmpty()) {
			  log.warn("Attempt to delete vlangroup id {} rejected. Vlangroup is used by policies:{}", 
					  id, usage);
			  throw new CompletionException(CompletionException.FailureReason.INVALID, E_IN_USE);
		  }
		  vgs.delete(id);
		  auditLog(AuditAction.deleted, buildMsg(DEL_MSG, id));
		  // A successful delete is answered with accepted(), as updates are.
		  return accepted().build();
	  }
	  
	  /**
	   * GET HTTP Response.
	   * 
	   * @return information in JSON format for an individual group-id.
	   */
	  @GET
	  @Path("/{groupId}")
	  @Produces(APPLICATION_JSON)
	  public Response getGroupInformation(@PathParam("groupId") String groupId) {
		    // Uses hasLength here, where the other handlers use hasText.
		    Check.hasLength(groupId);

		    VlanGroupService vgs = vgs();
		    VlanGroup vg = vgs.findById(groupId);

		    // A missing group is reported as an IllegalArgumentException, not as a
		    // CompletionException.
		    if (null == vg) {
		    	throw new IllegalArgumentException("specified vlan gourp id does not exist");
		    }
		 
		    VlanGroupCodec cdc = (VlanGroupCodec) codec(VlanGroup.class);

		    // Wraps the single group under the key vlangroup, for example {"vlangroup": {...}},
		    // and writes it with the codec's shared static mapper.
		    final ObjectNode top = VlanGroupCodec.mapper.createObjectNode();
		    final ObjectNode node = cdc.encodeGroup(vg, vgs.getDiscoveredVlans());
		    top.put("vlangroup", node);

		    final String json;
		    try {
		        json = VlanGroupCodec.mapper.writeValueAsString(top);
		    } catch (JsonProcessingException ex) {
		        // The checked Jackson exception is rethrown as JsonCodecException with the tree in
		        // the message.
		        throw new JsonCodecException("Failed to serialize JSON for " + top, ex);
		    }

		    return ok(json).build();
	  }
	  
	
	  /**
	   * Returns the vlan group service.
	   * 
	   * @return vlan group service
	   */
	  private VlanGroupService vgs() {
		  // Resolved on every call, like polCatSvc.
		  return get(VlanGroupService.class);
	  }
	  
	  /**
	   * Return policy catalog service.
	   * @return policy catalog service
	   */
	  private PolicyCatalogService polCatSvc() {
		  return get(PolicyCatalogService.class);
	  }
	  
}
