package com.hp.sdn.app.sentinel.rest;

import static com.hp.sdn.app.sentinel.rs.customerrors.CustomBadRequestBuilder.ErrorCode.INVALID_FORMAT;
import static com.hp.sdn.app.sentinel.rs.customerrors.CustomBadRequestBuilder.ErrorCode.INVALID_PARAM;
import static com.hp.sdn.app.sentinel.rs.customerrors.CustomBadRequestBuilder.ErrorCode.MISSING_PARAM;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;
import com.hp.api.NotFoundException;
import com.hp.sdn.app.sentinel.bl.api.config.CustomListConfigService;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.model.CustomListInfo;
import com.hp.sdn.app.sentinel.model.CustomListMetaData;
import com.hp.sdn.app.sentinel.model.CustomListMetaData.ListType;
import com.hp.sdn.app.sentinel.policy.PolicyArtifact;
import com.hp.sdn.app.sentinel.policy.PolicyCatalogService;
import com.hp.sdn.app.sentinel.rs.AuditAction;
import com.hp.sdn.app.sentinel.rs.ResourceUtils;
import com.hp.sdn.app.sentinel.rs.customerrors.CustomBadRequestBuilder;
import com.hp.sdn.app.sentinel.rs.customerrors.MissingJsonArgumentException;
import com.hp.sdn.app.sentinel.rs.resource.AppResource;
import com.hp.sdn.app.sentinel.utils.Check;
import com.hp.util.json.JsonCodec;
import com.hp.util.tuple.Pair;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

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
 * Class for domain list resource. 
 * Implementation of rs to create,update and delete domain lists.
 */
@Path("/customlist")
public class CustomListResource extends AppResource {
    
    static final String PNAME = "name";
    static final String ID = "id";
    static final String TYPE = "type";
    static final String DESCRIPTION = "desc";
    static final String ENTRIES = "entries";
    static final String UPDATEENTRIES = "updateEntries";
    static final String DELETEENTRIES = "deleteEntries";
    static final String DOMAIN = "domain";
    static final String ACTIVE = "active";
    /**
     * This is the reserved id of the built-in whitelist. That list cannot be deleted and its type
     * cannot change.
     */
    static final String DEFAULT_WHITELIST_ID = "default-whitelist-id";
    
    /**
     * MAX_NUM_PWL caps how many priority whitelists may exist. MAX_NUM_PWL_ENTRIES caps the
     * entries per priority whitelist.
     */
    static int MAX_NUM_PWL = 20;
    static int MAX_NUM_PWL_ENTRIES = 10;
    
    private static final String E_IN_USE = 
            "Cannot delete list. It is being used by other policies";

    private final static Logger LOG = LoggerFactory
            .getLogger(CustomListResource.class);

    public CustomListResource() {
        super(LOG);
    }
    
    private static final String ADD_MSG =
            RES.getString("customlist_create_msg");
    private static final String MOD_MSG =
            RES.getString("customlist_update_msg");
    private static final String DEL_MSG =
            RES.getString("customlist_remove_msg");
    
    
    /**
     * Get list of all domain lists, grouped by type.
     * 
     * @return response code 200.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPolicyDomainLists() {
        log.debug("Method: GET");
        log.debug("URL: /customlist");
        
        ObjectNode listEntries = getList();            

        return Response.ok(listEntries.toString()).build();
    }


    /**
     * Get Details of a existing domain list.
     *
     * @param uuid The id of list
     * @return response code 200 if success,404 if not found, 
     *          500 if error retrieving the details.
     */
    @GET
    @Path("/{uuid}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPolicyDomainList(@PathParam("uuid") String uuid) {
        log.debug("Method: GET");
        log.debug("URL: /customlist");
        ObjectNode response;
        try {
            // Any exception while checking for the list or reading it becomes a bare 500. An
            // unknown id gives 404. The body holds only the entries, without name or type.
            if(isListAvailable(uuid)){
                response = getDomainList(uuid);
            }
            else{
                return Response.status(Response.Status.NOT_FOUND).build();
            }
        } catch (Exception ex) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        return Response.ok(response.toString()).build();
    }
    
    
    /**
     * Get Details of all domain lists, including their domains.
     *
     * @return response code 200.
     */
    @GET
    @Path("/full")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFullCustomList() {
        
        log.debug("Method: GET full customlist");
    	
    	CustomListConfigService clSvc = getConfigService();
        List<CustomListMetaData> clMdata = clSvc.loadAllMetaData();
        List<CustomListInfo> clInfoList = new ArrayList<>();
    	
        // Domains are fetched separately for each list, so the service is called once per stored
        // list.
        for (CustomListMetaData cl : clMdata) {
        	clInfoList.add(new CustomListInfo(cl, clSvc.getDomains(cl.getId())));
        }
        
        JsonCodec<CustomListInfo> cdc = codec(CustomListInfo.class);
        String jsonstr = cdc.encodeList(clInfoList, false);

        return Response.ok(jsonstr).build();
        
    }
    

    /**
     * Delete the existing domain list. The deletion is rejected if the
     * list is still used by a policy.
     *
     * @param uuid The id of the list
     * @return Response code 204 if success
     */
    @DELETE
    @Path("/{uuid}")
    public Response deleteList(@PathParam("uuid") String uuid) {
        Check.hasText(uuid, "Invalid id to delete " + uuid);
        // The built-in whitelist is matched by exact id and can never be deleted. Its type would
        // also fall to the default branch of the switch below.
        if(uuid.equals(DEFAULT_WHITELIST_ID)) {
            throw new IllegalArgumentException("Default Whitelist shall not be deleted");
        }
        CustomListConfigService clc = getConfigService();

        CustomListMetaData lstMeta = listMeta(uuid);
        if(lstMeta == null) {
            throw new NotFoundException("List to delete not found");
        }
        
        PolicyCatalogService pc = polCatSvc();

        // check -- which kind of list this is
        DeleteValidator dv = new DeleteValidator(pc);
        List<String> usages;
        ListType lt = lstMeta.type(); 
        
        // Each deletable type maps to the policy artifact that can reference it. Whitelist has no
        // case here, so any other whitelist is rejected with IllegalArgumentException rather than
        // deleted.
        switch(lt) {
        case Blacklist:
            usages = dv.getArtifactUsage(uuid, PolicyArtifact.BLACKLIST);
            break;
        case Greylist:
            usages = dv.getArtifactUsage(uuid, PolicyArtifact.GRAYLIST);
            break;
        case PriorityWhiteList:
            usages = dv.getArtifactUsage(uuid, PolicyArtifact.PRIORITY_WHITELIST);
            break;
        default:
            throw new  IllegalArgumentException("Trying to delete invalid list type");
        }
        
        // A list referenced by any policy stays in place. The caller gets an INVALID completion
        // failure, and the referencing policies are only logged.
        if (!usages.isEmpty()) {
            log.warn("Attempt ot delete {} rejected. It is used by policies:{}", 
                    lt, usages);
            throw new CompletionException(CompletionException.FailureReason.INVALID, E_IN_USE);
        }

        clc.deleteCustomList(uuid);
        auditLog(AuditAction.deleted, buildMsg(DEL_MSG,uuid));

        // The Location header is sent even on 204, pointing at the removed list's path.
        Response.ResponseBuilder responseBuilder = Response
                .status(Response.Status.NO_CONTENT)
                .header("Location", "/customlist/" + uuid);

        return responseBuilder.build();
    }

    /**
     * Create a Domain list.Accepts a json to configure the details of list.
     * Validates the request json and accordingly forward the details to 
     * config service.
     *@param listJson the body of the request containing details of the list
     * @return response 201 if success,400 if invalid arguments are passed
     */
    @POST
    public Response createList(String listJson) {

        ObjectMapper mapper = new ObjectMapper();
        JsonNode json = parse(mapper, listJson, "domain-list");

        try {
            //Validate the json to create a new List
            validatelistJson(json);
        } catch (IllegalArgumentException e) {
            throw new CustomBadRequestBuilder(INVALID_PARAM, 
                    e.getLocalizedMessage()).build();
        } catch (MissingJsonArgumentException e) {
            throw new CustomBadRequestBuilder(MISSING_PARAM, 
                    e.getLocalizedMessage()).build();
        } catch (InvalidFormatException e) {
            throw new CustomBadRequestBuilder(INVALID_FORMAT, 
                    e.getLocalizedMessage()).build();
        }
        
        //Since the json is valid, create a list meta data entry with the
        //new id. 
        String name = json.get(PNAME).textValue();
        String type = json.get(TYPE).textValue();
        // An absent id is passed on as an empty string. The id for the Location URI is read back
        // from the metadata object below, not from the request.
        String uuid = json.has(ID) ? json.get(ID).textValue() : "";
        
        // Ordinary whitelists cannot be created through this resource. Blacklist, greylist and
        // priority whitelist can.
        if (typeFromString(type) == ListType.Whitelist) {
        	throw new IllegalArgumentException("Cannot create custom whitelist");
        }
        if (typeFromString(type) == ListType.PriorityWhiteList) {
        	// Both priority whitelist limits are checked before any name or config-service work.
        	if (isPWLExceedingLimit()) {
        		throw new IllegalArgumentException(
        				"Number of Priority Whitelists exceeds limit of "+ MAX_NUM_PWL);
        	} 
        	if (isPWLEntriesExceedingLimit(json)) {
    			throw new IllegalArgumentException(
    					"Number of entries per Priority Whitelist can't exceed limit of "+
    							MAX_NUM_PWL_ENTRIES);
    		}
        }
        
        String description = json.get(DESCRIPTION).textValue();
         
        CustomListMetaData clEntry = new CustomListMetaData(uuid, name, 
                typeFromString(type), description);
        uuid = clEntry.getId();
        
        
        CustomListConfigService clc = getConfigService();       
        
        // The name is compared ignoring case against every stored list. For example, "Sales"
        // clashes with an existing "sales".
        if (!isListNameUnique(name)) {
            throw new CustomBadRequestBuilder(INVALID_PARAM,
                    "List name should be unique").build();
        }
        
        List<Pair<String,Boolean>> domainList = new ArrayList<>();
        // Entries are converted in request order into (domain, active) pairs for the config
        // service.
        for(JsonNode entry: json.path(ENTRIES)) {
            Pair<String,Boolean> pair = Pair.valueOf(
                    entry.get(DOMAIN).asText(), entry.get(ACTIVE).asBoolean());
            domainList.add(pair);
        }
        
        // Invoke config service 
        clc.addCustomList(clEntry, domainList);
        // The audit entry is written only after the config service call returns.
        auditLog(AuditAction.created, buildMsg(ADD_MSG, clEntry.toString()));

        //Create the correct path for new List entry
        URI uri   = URI.create(uriInfo.getAbsolutePath() + "/" + uuid);
        return created(uri).build();   
    }



    /**
     * Modify an existing list. Accepts a new json to modify the existing list.
     * Validates the request json and accordingly forward the details to 
     * config service.
     * @param listJson the body of the request containing details for modifying
     * @return response 201 if success,400 if invalid arguments are passed
     * ,404 if the list isn't found
     */
    @PUT
    @Path("/{uuid}")
    public Response updateList(@PathParam("uuid") String uuid, String listJson) {

        Response.ResponseBuilder responseBuilder = null;
        ObjectMapper mapper = new ObjectMapper();
        JsonNode json = parse(mapper, listJson, "domain-list");
        // Body validation and entry parsing run before the existence check. A malformed body sent
        // to an unknown id therefore gets 400, not 404.
        try {
            validatelistJson(json);
            String name = json.get(PNAME).textValue();
            String type = json.get(TYPE).textValue();
            String description = json.get(DESCRIPTION).textValue();
            
        	List<Pair<String,Boolean>> newdomainList = new ArrayList<>();
            
        	for(JsonNode entry: json.path(ENTRIES)) {
                Pair<String,Boolean> pair = Pair.valueOf(
                        entry.get(DOMAIN).asText(), entry.get(ACTIVE).asBoolean());
                newdomainList.add(pair);
            }
        	
            //Check whether if the list to be modified is available
            if (isListAvailable(uuid)) {
                // Create a CustomListMetaData for this new List
                CustomListMetaData clEntry = 
                        new CustomListMetaData(uuid, name, typeFromString(type),
                                description);
                List<CustomListMetaData> savedList = getListNames();

                // The name must be unique ignoring case, except against the list being updated.
                // This lets a list keep its own name or change only its case.
                boolean canUpdate = true;
                // Check whether the updated List has a unique name or
                // the name is same as the one that's being modified.
                for(CustomListMetaData listEntry: savedList) {
                    if (listEntry.getListName().equalsIgnoreCase(name) && 
                            !listEntry.getId().equals(uuid)) {
                        canUpdate = false;
                        break;
                    }
                }

                if (canUpdate) {
                    CustomListConfigService clc = getConfigService();
                    // The default whitelist may be edited but must stay a Whitelist.
                    if(clEntry.getId().equals(DEFAULT_WHITELIST_ID)) {
                        if(clEntry.type() != ListType.Whitelist) {
                            throw new IllegalArgumentException("Cannot change the Type of Default List");
                        }
                    }
                        
                    CustomListMetaData lstMeta = listMeta(uuid);
                    // A list's type is fixed at creation. Any PUT that names a different type is
                    // rejected.
                    if(lstMeta.type() != clEntry.type()) {
                        throw new IllegalArgumentException("Cannot change list type while updating");
                    }
                    // On update only the per-list entry limit applies. The count of priority
                    // whitelists cannot grow because the type cannot change.
                    if(typeFromString(type) == ListType.PriorityWhiteList) {
	                	if (isPWLEntriesExceedingLimit(json)) {
	            			throw new IllegalArgumentException(
	            					"Number of entries per Priority Whitelist can't exceed limit of "+
	            							MAX_NUM_PWL_ENTRIES);
	            		}
	                }
                    
                    List<Pair<String,Boolean>> extnDomains = clc.getDomains(uuid);
                    
                    //Copy of new list
                    ImmutableList<Pair<String,Boolean>> copyOfNewlist = ImmutableList.copyOf(newdomainList);
                    
                 // get the domains to be added which does not exist already
                    newdomainList.removeAll(extnDomains);
                 // get the domains to be deleted which does not exists in the modified list
                    extnDomains.removeAll(copyOfNewlist);
                    
                    
                    // Invoke config service
                    clc.updateCustomList(clEntry, newdomainList, extnDomains);
                    auditLog(AuditAction.updated, buildMsg(MOD_MSG,clEntry.toString()));
                    
                    responseBuilder = Response
                                    .status(Response.Status.CREATED)
                                    .header("Location", "/customlist/" + uuid);
                    
                } else {
                    throw new IllegalArgumentException(
                            "List name should be unique");
                }

            } else {
                //List to be modified is not available, return 404.
                responseBuilder = Response.status(Response.Status.NOT_FOUND);
            }
            
        } catch (IllegalArgumentException e) {
            throw new CustomBadRequestBuilder(INVALID_PARAM, 
                    e.getLocalizedMessage()).build();
        } catch (MissingJsonArgumentException e) {
            throw new CustomBadRequestBuilder(MISSING_PARAM, 
                    e.getLocalizedMessage()).build();
        } catch (InvalidFormatException e) {
            throw new CustomBadRequestBuilder(INVALID_FORMAT, 
                    e.getLocalizedMessage()).build();
        }

        if (responseBuilder != null) {
            return responseBuilder.build();
        } else {
            return Response.serverError().build();
        }
    }


    /**
     * Get the list of all existing domain lists.
     * Forwards the request to config service to get all existing lists
     * and store their meta data in a json.
     * @return ObjectNode responseJson to generate a response with the details
     * of all lists, grouped by type
     */
    public ObjectNode getList() {
        CustomListConfigService clc = getConfigService();
        List<CustomListMetaData> listEntries =  clc.loadAllMetaData();
        
        ObjectMapper mapper = new ObjectMapper();        
        ObjectNode responseJson = mapper.createObjectNode();
        ArrayNode blJson = mapper.createArrayNode();
        ArrayNode wlJson = mapper.createArrayNode();
        ArrayNode glJson = mapper.createArrayNode();
        ArrayNode pwlJson = mapper.createArrayNode();
        //Divide the lists based on type
        
        for (CustomListMetaData listEntry: listEntries) {
            ObjectNode entry = mapper.createObjectNode();
            entry.put(PNAME, listEntry.getListName());
            entry.put(ID, listEntry.getId());
            entry.put(DESCRIPTION, listEntry.getListDesc());
            // Types are compared ignoring case. A list whose type matches none of the four names
            // is left out of the response.
            if(listEntry.getListType().equalsIgnoreCase("blacklist")) {
                blJson.add(entry);
            }
            else if(listEntry.getListType().equalsIgnoreCase("whitelist")) {
                wlJson.add(entry);  
            }
            else if(listEntry.getListType().equalsIgnoreCase("greylist")) {
                glJson.add(entry);  
            }
            else if(listEntry.getListType().equalsIgnoreCase("prioritywhitelist")) {
                pwlJson.add(entry);  
            }
        }

        // All four arrays are always present, empty when no list of that type exists.
        responseJson.put("blacklists", blJson);
        responseJson.put("whitelists", wlJson);
        responseJson.put("greylists", glJson);
        responseJson.put("prioritywhitelists", pwlJson);

        return responseJson;
    }
    
    /**Get the list of all existing domain lists.
     * Forwards the request to config service to get all existing lists
     * and store their meta data.
     * @return listEntries a list containing meta data of
     * all lists
     */

    public List<CustomListMetaData>  getListNames() {
        CustomListConfigService clc = getConfigService();
        List<CustomListMetaData> listEntries =  clc.loadAllMetaData();
        return listEntries;
    }


    /**
     * Method to check whether a domain list with UUID is available in the
     * Database.
     * 
     * @param uuid The id of the list
     * @return true if the list with UUID is present, false otherwise.
     */
    private boolean isListAvailable(String uuid) {
        CustomListConfigService clc = getConfigService();
        List<CustomListMetaData> listEntries =  clc.loadAllMetaData();
        for(CustomListMetaData listEntry: listEntries) {
            // Ids are compared ignoring case here, unlike the exact match used for the default
            // whitelist.
            if (listEntry.getId().equalsIgnoreCase(uuid)) {
                return true;
            }
        }
        return false;
    }
    
    private CustomListMetaData listMeta(String uuid) {
        CustomListConfigService clc = getConfigService();
        return clc.getMetaData(uuid);
    }


    /**
     *
     * Get Details of a existing domain list. It builds a response json
     * containing all the domains with their status(active/inactive) by
     * querying config service.
     * 
     * @param id of the list whose details are being retrieved
     * @return responseJson for the response for the get request.
     */
    private ObjectNode getDomainList(String id) {
        CustomListConfigService clc = getConfigService();
        List<Pair<String, Boolean>>  domainList =  clc.getDomains(id);       
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode responseJson = mapper.createObjectNode();
        ArrayNode listJson = mapper.createArrayNode();
        for(Pair<String,Boolean> domainStatusPair: domainList){
            ObjectNode entry = mapper.createObjectNode();
            entry.put(DOMAIN,domainStatusPair.getFirst());
            entry.put(ACTIVE, domainStatusPair.getSecond());
            listJson.add(entry);
        }
        responseJson.put(ENTRIES,listJson);

        return responseJson;

    }

    /**
     *
     * To check whether the name of the new list is unique.
     *  
     * @param name of the list which is to be created.
     * @return false if the name matches an existing list, otherwise true
     */
    private boolean isListNameUnique(String name) {
        CustomListConfigService clc = getConfigService();
        List<CustomListMetaData> listEntries =  clc.loadAllMetaData();
        for (CustomListMetaData listEntry: listEntries) {
            // This check returns false on the first case-insensitive match.
            if (name.equalsIgnoreCase(listEntry.getListName())) {
                // List name is not unique.
                return false;
            }
        }
        return true;
    }
    
    /**
    *
    * To check whether Number of PWLists reached the set limit.
    *  
    *@return true if number of PWLists reached the limit
    */
    private boolean isPWLExceedingLimit() {
        // The loop returns true as soon as the count reaches MAX_NUM_PWL. With 20 priority
        // whitelists already stored, a 21st is refused; with 19, creation proceeds.
        int counter = 0;
        CustomListConfigService clc = getConfigService();
        List<CustomListMetaData> listEntries =  clc.loadAllMetaData();

        for (CustomListMetaData listEntry: listEntries) {
            if (ListType.PriorityWhiteList == listEntry.type()) {
                counter++;
            }
            if (MAX_NUM_PWL == counter) {
            	return true;
            }
        }
        return false;
    }
    
    /**
     *
     * To check if number of domains/IPs added to a Priority Whitelist exceeds the set limit
     * @param json
     * @return Whether the number of entries per PWL exceed the set limit or not. 
     */
    private boolean isPWLEntriesExceedingLimit(JsonNode json) {
		JsonNode entriesNode = json.path(ENTRIES);
		// The limit is inclusive. 10 entries are accepted and 11 rejected.
		if (entriesNode.size() > MAX_NUM_PWL_ENTRIES) {
			return true;
		} else {
			return false;
		}
	}

    /**
     * - Domain name, optionally prefixed by a wildcard "*.".
     *   <ul>
     *   <li> Valid characters are : Numbers [0-9], Alphabets [A-Z][a-z], Dashes [-].
     *   </ul>
     * - Ipv4 in CIDR notation.
     * - Ipv4 range as two addresses separated by whitespace.
     * 
     * @param domainName Domain name to validate
     * @return true if domain is valid, false otherwise.
     */
    private boolean validateDomainName(String domainName) {
        String pattern =  "^(\\*\\.|([A-Za-z0-9\\-]+\\.))?([A-Za-z0-9\\-]+\\.[A-Za-z0-9\\-]+){1}"
        		+ "((\\.[A-Za-z0-9\\-]+)*)$"
        		+ "|^((?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?))"
        		+ "(\\/(\\d|[1-2]\\d|3[0-2]))$"
        		+ "|^((?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?))"
        		+ "\\s+((?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?))$";
        		
    	return domainName.matches(pattern);

    }

    /**
     * List name - alphanumeric, "-", "_" and spaces only, 3 to 64 characters.
     * 
     * @param listName Name to validate.
     * @return true if valid list name, false otherwise.
     */
    private boolean validateListName(String listName) {
        // matches() requires the whole name to fit. "ab" is too short; "my list_1" is accepted.
        String pattern = "[a-zA-Z0-9\\-_ ]{3,64}";
        return listName.matches(pattern);
    }

    /**
     *
     * To validate the json file for create and modify list requests.
     * Check for Invalid Arguments IE:Invalid CIDR
     *  
     * @param json the request body describing the list.
     * @throws InvalidFormatException wrong parameter format
     * @throws IllegalArgumentException illegal value passed in parameter
     * @throws MissingJsonArgumentException missing required parameter
     */

    private void validatelistJson(JsonNode json) throws InvalidFormatException,
    IllegalArgumentException, MissingJsonArgumentException {
        String[] reqFields = {PNAME,DESCRIPTION,TYPE};
        Class<?>[] reqFieldsClass = {String.class,String.class,String.class};

        String[] optFields = {ENTRIES,ID};
        Class<?>[] optFieldsClass = {ArrayNode.class,String.class};

        // Required fields are name, desc and type, all strings. The optional fields are entries,
        // an array, and id, a string. A missing field and a wrongly typed field surface as
        // different exception kinds, which callers map to distinct error codes.
        ResourceUtils.validateFields(reqFields, optFields, json);
        ResourceUtils.validateFormat(reqFields, reqFieldsClass, optFields,
                optFieldsClass, json);

        // Validate the list-name.
        String name = json.get(PNAME).asText();
        if (!validateListName(name) ) {
            throw new IllegalArgumentException("Invalid list name ");
        }

        // path() yields an empty node when entries is absent, so a body with no entries passes
        // this loop.
        Iterator<JsonNode> entriesItr = json.path(ENTRIES).elements();
        while (entriesItr.hasNext()) {
            // Every entry must carry a string domain and a boolean active, and its domain must
            // pass validateDomainName. The first bad entry aborts the whole request.
            String[] entryReqFields = { DOMAIN,ACTIVE };
            Class<?>[] entryReqFieldsClass = {String.class, Boolean.class };
            JsonNode entry = entriesItr.next();
            ResourceUtils.validateFields(entryReqFields, entry);
            ResourceUtils.validateFormat(entryReqFields,
                    entryReqFieldsClass, entry);

            // Validate the domain.
            if (!validateDomainName(entry.get(DOMAIN).asText())) {
                throw new IllegalArgumentException("Invalid domain name :"+entry.get(DOMAIN).asText());
            }
        }
    }

    /**
     * Matching ignores case using the default locale. Any text other than the four names throws
     * IllegalArgumentException, and an empty string fails the length check first.
     */
    public static ListType typeFromString(String str) {
        Check.hasLength(str);
        Locale defloc = Locale.getDefault();
        
        switch (str.toLowerCase(defloc)) {
        case "blacklist":
            return ListType.Blacklist;
        case "greylist":
            return ListType.Greylist;    
        case "whitelist":
            return ListType.Whitelist;
        case "prioritywhitelist" :
        	return ListType.PriorityWhiteList;
        default:
            throw new IllegalArgumentException("Invalid list type: " + str);
        }
    }
    
    private CustomListConfigService getConfigService() {
        return get(CustomListConfigService.class);        
    }

    private PolicyCatalogService polCatSvc() {
        return get(PolicyCatalogService.class);
    }
}
