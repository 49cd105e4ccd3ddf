package com.hp.sdn.app.sentinel.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.app.sentinel.policy.PolicyCatalogService;
import com.hp.sdn.app.sentinel.policy.PolicyContributor;
import com.hp.sdn.app.sentinel.policy.PolicyEntry;
import com.hp.sdn.app.sentinel.policy.PolicyType;
import com.hp.sdn.app.sentinel.policy.PolicyTypeCodec;
import com.hp.sdn.app.sentinel.rs.AuditAction;
import com.hp.sdn.app.sentinel.rs.resource.AppResource;
import com.hp.sdn.app.sentinel.utils.Check;
import com.hp.util.json.JsonCodec;

import java.net.URI;
import java.text.MessageFormat;
import java.util.Set;

import javax.ws.rs.Consumes;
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

/**
 * REST interface for managing policies through the {@link PolicyCatalogService}.
 * <p>
 * The class provides methods to list, read, add, update, delete, enable and
 * disable policy entries.
 *
 */
@Path("/policies")
public class PoliciesResource extends AppResource {

	private static final Logger LOG = LoggerFactory.getLogger(PoliciesResource.class.getName());

	private static final String E_EMPTY = RES.getString("e_empty");
	private static final String E_INVALID = RES.getString("e_invalid");
	private static final String E_TYPEID = RES.getString("e_invalid_typeid");
	private static final String E_ENTRYID = RES.getString("e_invalid_entryid");
	private static final String I_POL_MSG = RES.getString("i_policy_msg");

	private static final String POL_LIST = "policyList";
	private static final String POL_TYP_LST = "policyTypes";

	private static enum POLICY_ACTION {
		ADD, UPDATE, DELETE, ENABLE, DISABLE
	};

	/** JSON object mapper */
	private static final ObjectMapper	jsonMapper = new ObjectMapper();
	static {
		jsonMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
	}

	private static final String SEP = "/";

	public PoliciesResource() {
		super(LOG);
	}

	/**
	* Get array of PolicyTypes.
	* @return  HTTP Response w/ records containing list of type Ids and Names
	*/
	@GET
	@Path("types")
	@Produces(MediaType.APPLICATION_JSON)
	public Response listPolicyTypes() {
		LOG.debug("Action GET:{}", uriInfo.getAbsolutePath());
		PolicyCatalogService cat = polcat();
		Set<PolicyType> types = cat.getContributedTypes();
		PolicyTypeCodec cdc = new PolicyTypeCodec();
		return ok(cdc.encodeList(types, false)).build();
	}

	/**
	* Get all policies.
	* @return  HTTP Response w/ all policies
	*/
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response listPolicies() {
		final PolicyCatalogService cat = polcat();
		final Set<PolicyType> types = cat.getContributedTypes();
		PolicyTypeCodec cdc = new PolicyTypeCodec();

		ObjectNode pe = jsonMapper.createObjectNode();
		ArrayNode policies = pe.putArray(POL_LIST);

		for (PolicyType type : types) {
			PolicyContributor<? extends PolicyType> co = cat.getContributor(type);
			JsonCodec<PolicyEntry<?>>  codec = cat.codec(type);

			// skip types without a contributor or a codec
			if (null != co && null != codec) {
				Iterable<? extends PolicyEntry<?>> entries = co.loadAll();
				ArrayNode polEntries = codec.encodeIterator(entries.iterator());
				policies.addAll(polEntries);
			}
		}
		pe.put(POL_TYP_LST, cdc.encodeList(types));
		pe.put(POL_LIST, policies);

		String jsonRet = toJsonString(jsonMapper, pe);
		return ok(jsonRet).build();
	}

	/**
	* Get individual Policy with given type id and entry id.
	* @param tid  policy type id
	* @param eid  policy entry id
	* @return  HTTP Response w/ policy entry
	*/
	@GET
	@Path("{typeid}/{entryid}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getPolicy(@PathParam("typeid") String tid, @PathParam("entryid") String eid) {
		PolicyCatalogService cat = polcat();
		PolicyContributor<? extends PolicyType> co = cat.getContributor(tid);

		Check.notNull(co, msg(E_TYPEID, tid));
		PolicyEntry<?> entry = getEntry(tid, eid, co);
		PolicyType ptyp = co.type();
		JsonCodec<PolicyEntry<?>> codec = cat.codec(ptyp);

		Check.noNullElements(new Object[] {ptyp, codec}, msg(E_TYPEID, tid));
		String json = codec.encode(entry, false);

		return ok(json).build();
	}

	/**
	* Add a new Policy.
	* @param tid  policy type id
	* @param pol  JSON formatted policy to add
	* @return HTTP Response w/ created policy
	* The action is audit logged.
	*/
	@POST
	@Path("{typeid}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response addPolicy(@PathParam("typeid") String tid, String pol) {
		return doPolicyAction(tid, "", pol, POLICY_ACTION.ADD);
	}

	/**
	* Update a given Policy.
	* @param tid  policy type id
	* @param entryId - The id of the policy contained within the URL path
	* @param pol  policy JSON string
	* @return  HTTP Response
	* The action is audit logged.
	*/
	@PUT
	@Path("{typeid}/{entryid}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updatePolicyDetails(@PathParam("typeid") String tid,
					@PathParam("entryid") String entryId, String pol) {
		return doPolicyAction(tid, entryId, pol, POLICY_ACTION.UPDATE);
	}

	/**
	* Delete the given policy.
	* @param tid  policy type id
	* @param entryId - The id of the policy contained within the URL path
	* @return  HTTP Response
	* The action is audit logged.
	*/
	@DELETE
	@Path("{typeid}/{entryid}")
	@Produces(MediaType.TEXT_PLAIN)
	public Response deletePolicy(@PathParam("typeid") String tid, @PathParam("entryid") String entryId) {
		return doPolicyAction(tid, entryId, "", POLICY_ACTION.DELETE);
	}

	/**
	* Method to enable or disable policy.
	* @param tid  policy type id
	* @param eid - The id of the policy contained within the URL path
	* @param action "enable" or "disable"
	* @return  HTTP Response
	* The action is audit logged.
	*/
	@POST
	@Path("{typeid}/{entryid}/action")
	@Produces(MediaType.TEXT_PLAIN)
	public Response updatePolicyState(@PathParam("typeid") String tid, @PathParam("entryid") String eid, String action) {
		Check.hasText(action, emptyMsg("action"));
		POLICY_ACTION act = null;
		if (action.equalsIgnoreCase("disable")) {
			act = POLICY_ACTION.DISABLE;
		} else if (action.equalsIgnoreCase("enable")) {
			act = POLICY_ACTION.ENABLE;
	        } else {
	        	throw new IllegalArgumentException(msg(E_INVALID, action));
		}
		return doPolicyAction(tid, eid, "", act);
	}

	/**
	* Method to do a specific PolicyAction.
	* @param tid  policy type id
	* @param eid  policy entry id
	* @param pol  JSON formatted policy.
	* @param action is an ADD, UPDATE, DELETE, ENABLE or DISABLE action
	* @return  HTTP Response
	* Each action is audit logged.
	*/
	private Response doPolicyAction(String tid, String eid, String pol, POLICY_ACTION action) {
		Check.hasText(tid, emptyMsg("typeid"));
		PolicyCatalogService cat = polcat();
		PolicyContributor<? extends PolicyType> co = cat.getContributor(tid);

		Check.notNull(co, msg(E_INVALID, tid));
		PolicyType ptyp = co.type();
		JsonCodec<PolicyEntry<?>> codec = cat.codec(ptyp);
		Check.noNullElements(new Object[]{ptyp, codec}, msg(E_INVALID, tid));
		Response ret = null;

		switch (action) {
		case ADD:
			Check.hasText(pol, emptyMsg("policy"));
			final PolicyEntry entry = codec.decode(pol);
			String entid = co.addEntry(entry);
			PolicyEntry<?> newEntry = co.getPolicyEntry(entid);
			String newEntryJson = codec.encode(newEntry, false);
			URI loc = URI.create(uriInfo.getAbsolutePath() + SEP + entid);
			ret = created(loc, newEntryJson).build();
			auditLog(AuditAction.created, msg(I_POL_MSG, newEntry.name(), entid));
			break;
		case DELETE:
			PolicyEntry delEntry = getEntry(tid, eid, co);
			co.deleteEntry(delEntry);
			ret = deleted().build();
			auditLog(AuditAction.deleted, msg(I_POL_MSG, delEntry.name(), delEntry.entryId()));
			break;
		case ENABLE:
			PolicyEntry enbEntry = getEntry(tid, eid, co);
			co.markEnabled(enbEntry);
			ret = accepted().build();
			auditLog(AuditAction.updated, msg(I_POL_MSG, enbEntry.name(), enbEntry.entryId()));
			break;
		case DISABLE:
			PolicyEntry disEntry = getEntry(tid, eid, co);
			co.markDisabled(disEntry);
			ret = accepted().build();
			auditLog(AuditAction.updated, msg(I_POL_MSG, disEntry.name(), disEntry.entryId()));
			break;
		case UPDATE:
			Check.hasText(pol, emptyMsg("policy"));
			Check.hasText(eid, emptyMsg("entryid"));
			final PolicyEntry updEntry = codec.decode(pol);
			co.updateEntry(updEntry);
			ret = accepted().build();
			auditLog(AuditAction.updated, msg(I_POL_MSG, updEntry.name(), updEntry.entryId()));
			break;
		}
		return ret;
	}

	private PolicyEntry<?> getEntry(String tid, String eid, PolicyContributor<?> co) {
		Check.hasText(tid, emptyMsg("typeid"));
		Check.hasText(eid, emptyMsg("entryid"));
		Check.notNull(co, msg(E_TYPEID, tid));
		PolicyEntry<?> entry = co.getPolicyEntry(eid);
		Check.notNull(entry, msg(E_ENTRYID, eid));

		return entry;
	}

	private static String msg(String format, Object... args) {
		return MessageFormat.format(format, args);
	}

	private String emptyMsg(String edesc) {
		return msg(E_EMPTY, edesc);
	}

	private PolicyCatalogService polcat() {
		return get(PolicyCatalogService.class);
	}
}
