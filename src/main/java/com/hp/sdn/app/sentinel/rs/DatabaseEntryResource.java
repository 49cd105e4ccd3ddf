/*
 * Lists entries from five databases as JSON: three custom lists held by PacketInspectionService
 * and two views held by TippingPointService, chosen by a comma-separated database parameter.
 * retrieveEntries parses that parameter through EntryDatabaseList, dispatches each database to a
 * lookup, and every helper appends into one shared array in request order. EntryDatabase carries
 * both the readable name used in requests and responses and the short prefix joined to entry IDs
 * as "prefix_id". Only the TP paths use startIndex and maxReturn, and only the filtered one uses
 * groups.
 */
package com.hp.sdn.app.sentinel.rs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.app.sentinel.bl.api.policy.BlackListEntry;
import com.hp.sdn.app.sentinel.bl.api.policy.CustomListEntry;
import com.hp.sdn.app.sentinel.bl.api.policy.GrayListEntry;
import com.hp.sdn.app.sentinel.bl.api.policy.PacketInspectionService;
import com.hp.sdn.app.sentinel.bl.api.policy.WhiteListEntry;
import com.hp.sdn.app.sentinel.collections.FuncIterator;
import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.sdn.app.sentinel.rs.resource.AppResource;
import com.hp.sdn.app.sentinel.tp.TPResolvableActionEntry;
import com.hp.sdn.app.sentinel.tp.api.TippingPointService;
import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;
import com.hp.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database entry endpoint.
 */
@Path( "database/entry" )
public class DatabaseEntryResource extends AppResource {
  private static final Logger LOG = LoggerFactory.getLogger( DatabaseEntryResource.class );

  static final String ENTRY_ARRAY_NAME = "entries";
  static final String ENTRY_ID = "id";
  static final String ENTRY_GROUP_ID = "groupId";
  static final String DATABASE_NAME = "database";
  static final String ENTRY_ADDRESS = "address";

  static final String ENTRY_DETAILS = "details";
  static final String TIME_RANGE = "timeRange";
  static final String TIME_RANGE_ID = "id";
  static final String TIME_RANGE_NAME = "name";
  static final String TIME_RANGE_ARRAY_NAME = "ranges";
  static final String TIME_RANGE_START_NAME = "startTime";
  static final String TIME_RANGE_END_NAME = "endTime";
  static final String TIME_RANGE_DAYS_NAME = "days";
  static final String COMMENT = "comment";

  static final String ACTIVE = "active";

  static final String THREAT_TYPE = "threatType";
  static final String COUNTRY = "country";
  static final String SOURCE = "source";
  static final String REPUTATION_SCORE = "reputationScore";
  static final String ACTION = "action";

  static final String FORMAT = "format";
  static final String DATA = "data";
  static final String ERRORS = "errors";

  public DatabaseEntryResource() {
    super( LOG );
  }

  /**
   * Each constant pairs the name clients pass and see under "database" with the prefix that scopes
   * entry IDs, e.g. CUSTOM_BLACKLIST with "customBlacklist" and "cb".
   */
  enum EntryDatabase {
    CUSTOM_BLACKLIST("customBlacklist", "cb"), CUSTOM_GRAYLIST("customGraylist", "cg"), CUSTOM_WHITELIST("customWhitelist",
            "cw"), FILTERED_TIPPING_POINT("filteredTippingPoint", "ftp"),
    UNFILTERED_TIPPING_POINT("unfilteredTippingPoint", "utp");

    /**
     * A custom string used to distinguish database entry types
     */
    String readableName;
    String idPrefix;

    EntryDatabase(String name, String prefix) {
      readableName = name;
      idPrefix = prefix;
    }

    /**
     * Helper method to set up an entry node
     *
     * @param mapper
     *            JSON mapper
     * @param address
     *            database entry address
     * @param id
     *            entry ID (prefixed with the database's ID prefix in the
     *            resulting node)
     * @param groupId
     *            optional group ID
     * @return partial entry node
     */
    public ObjectNode encodeNodeBase(ObjectMapper mapper, String address, String id, String groupId) {
      // Writes address and database, then id and groupId only when non-null; a blacklist entry ID
      // "7" is written as "cb_7".
      ObjectNode node = mapper.createObjectNode();
      node.put(ENTRY_ADDRESS, address);
      node.put(DATABASE_NAME, readableName);
      if (id != null) {
        node.put(ENTRY_ID, databaseIdFromEntryId(id, this));
      }
      if (groupId != null) {
        node.put(ENTRY_GROUP_ID, groupId);
      }
      return node;
    }

    /**
     * Helper method to set up an entry node
     *
     * @param mapper
     *            JSON mapper
     * @param address
     *            database entry address
     * @return partial entry node
     */
    public ObjectNode encodeNodeBase(ObjectMapper mapper, String address) {
      // The TP entry nodes use this form, so they carry no id or groupId.
      return encodeNodeBase(mapper, address, null, null);
    }

    public String getReadableName() {
      return readableName;
    }

    public static EntryDatabase fromValue(String database) {
      for (EntryDatabase edb : EntryDatabase.values()) {
        // Exact, case-sensitive match on the readable name; "CustomBlacklist" or an empty string
        // fall through to the IllegalArgumentException.
        if (database.equals(edb.readableName)) {
          return edb;
        }
      }
      throw new IllegalArgumentException("Parameter database is invalid");
    }

    public static EntryDatabase getDatabaseFromId(String id) {
      // Only the text before the first underscore is compared, so "cw_12" resolves to
      // CUSTOM_WHITELIST and an ID with no underscore is matched on its whole text.
      String prefix = id.split("_")[0];
      for (EntryDatabase edb : EntryDatabase.values()) {
        if (prefix.equals(edb.idPrefix)) {
          return edb;
        }
      }
      throw new IllegalArgumentException("Parameter id is invalid");
    }

    public static String databaseIdFromEntryId(String entryId, EntryDatabase db) {
      return db.idPrefix + "_" + entryId;
    }

    public static String idFromDatabaseId(String dbId) {
      // Returns the second underscore-separated piece: "cb_42" gives "42", while "cb_4_2" gives
      // only "4".
      return dbId.split("_")[1];
    }
  }

  // add a slice of the entries matching the given filter to the array node
  private void buildTPEntries(ObjectMapper mapper,
                              ArrayNode arrayNode,
                              boolean isFiltered,
                              String filterId,
                              int start,
                              int size,
                              String group) {

    TippingPointService tpService = tpSvc();
    // Entries come from the filter named by filterId, narrowed by FuncIterator.slice(start, size)
    // before conversion, and each node is tagged with the group label, or none when group is null.
    FuncIterator<TPResolvableActionEntry<TPEntry>> iter = tpService.getAllFilteredEntries(filterId).slice(start, size);
    while (iter.hasNext()) {
      arrayNode.add(entryToJson(iter.next(), mapper, isFiltered, group));
    }
  }

  private Map<String, List<String>> translateGroupIdToName(String[] groupIds) {
    PacketInspectionService pktSvc = pktSvc();
    List<String> filterIdList = new ArrayList<>();
    List<String> groupNameList = new ArrayList<>();
    Map<String, List<String>> lists = new HashMap<>();
    // addFilteredTpEntries reads "group" as group names and "filter" as filter IDs, pairing the
    // two lists by index.
    lists.put("group", groupNameList);
    lists.put("filter", filterIdList);
    return lists;
  }

  /**
   * add filtered tpEntries to ArrayNode
   *
   * @param groupIdList
   *            comma-separated list of group IDs, may be null
   */
  private void addFilteredTpEntries(ObjectMapper mapper,
                                    ArrayNode arrayNode,
                                    String address,
                                    String groupIdList,
                                    int startIndex,
                                    int maxReturn) {

    TippingPointService tpService = tpSvc();
    boolean isFiltered = true;
    // Filter used for every address-free listing, and for address lookups when no filter IDs were
    // derived.
    String defaultFiltId = "tp-default-filter-id";
    List<String> filterIds = new ArrayList<String>();
    List<String> groupNames = new ArrayList<String>();
    if (groupIdList != null && groupIdList.length() > 0) {
      // The groupIdList is a comma-separated list
      Map<String, List<String>> lists = translateGroupIdToName(groupIdList.split(","));
      groupNames = lists.get("group");
      filterIds = lists.get("filter");
    }

    if (address == null) {
      // Without an address the default filter is paged once per group name, each pass reusing the
      // same startIndex and maxReturn, so two groups can add up to twice maxReturn entries.
      if (groupNames.size() > 0) {
        // build all default filter entries in each requested group
        for (String groupName : groupNames) {
          buildTPEntries(mapper, arrayNode, isFiltered, defaultFiltId, startIndex, maxReturn, groupName);
        }
      } else {
        // if no group is given, use the default filter
        buildTPEntries(mapper, arrayNode, isFiltered, defaultFiltId, startIndex, maxReturn, null);
      }
    } else {
      // With an address each filter ID gets one exact FQDN lookup; with none derived, the default
      // filter is the only one tried.
      if (filterIds.isEmpty()) {
        filterIds.add(defaultFiltId);
      }
      for (int index = 0; index < filterIds.size(); ++index) {
        String id = filterIds.get(index);
        String groupName = null;
        if (groupNames.size() > 0) {
          // groupNames is indexed in step with filterIds, so when non-empty it must be at least as
          // long as filterIds or get throws IndexOutOfBoundsException.
          groupName = groupNames.get(index);
        }
        TPResolvableActionEntry<TPEntry.FQDN> tpEntry = tpService.findByFQDN(address, id);
        // A miss in one filter adds nothing, so the array holds only the filters where the FQDN
        // was found.
        if (tpEntry != null) {
          arrayNode.add(entryToJson(tpEntry, mapper, isFiltered, groupName));
        }
      }
    }
  }

  private void addUnfilteredTpEntries(ObjectMapper mapper,
                                      ArrayNode arrayNode,
                                      String address,
                                      int startIndex,
                                      int maxReturn) {

    TippingPointService tpService = tpSvc();
    boolean isFiltered = false;
    // The unfiltered view reads through this filter ID, and its nodes are built with isFiltered
    // false so no action field is written.
    String filterId = "tp-maximal-filter-id";
    if (address == null) {
      buildTPEntries(mapper, arrayNode, isFiltered, filterId, startIndex, maxReturn, null);
    } else {
      // An address is looked up only as an FQDN and no paging applies, giving at most one entry.
      TPResolvableActionEntry<TPEntry.FQDN> tpEntry = tpService.findByFQDN(address, filterId);
      if (tpEntry != null) {
        arrayNode.add(entryToJson(tpEntry, mapper, isFiltered, null));
      }
    }
  }

  // parse list of strings into databaseList
  private static class EntryDatabaseList extends ArrayList<EntryDatabase> {
    private static final long serialVersionUID = 3998244927193351895L;

    public EntryDatabaseList(String databaseListString) {
      // "customBlacklist, filteredTippingPoint" becomes [CUSTOM_BLACKLIST,
      // FILTERED_TIPPING_POINT]; names are trimmed but not deduplicated, so a repeated name is
      // queried and listed twice, and an empty parameter yields one empty name that fromValue
      // rejects.
      for (String v : databaseListString.split(",")) {
        add(EntryDatabase.fromValue(v.trim()));
      }
    }
  }

  @GET
  @Produces( MediaType.APPLICATION_JSON )
  public Response retrieveEntries(@QueryParam( "database" ) String dbNameListString,
                                  @QueryParam( "address" ) String address,
                                  @QueryParam( "groups" ) String groupIdList,
                                  @QueryParam( "startIndex" ) @DefaultValue( "0" ) final int startIndex,
                                  @QueryParam( "maxReturn" ) @DefaultValue( "100" ) final int maxReturn) {

    LOG.debug("Method: GET");
    LOG.debug("URL: /database/entry?database={}&address={}&groups={}", dbNameListString, address, groupIdList);

    // Only an absent parameter is caught here; an empty or unknown name fails later inside
    // EntryDatabaseList.
    if (dbNameListString == null) {
      throw new IllegalArgumentException("Missing database parameter");
    }

    PacketInspectionService pktSvc = pktSvc();
    EntryDatabaseList edbList = new EntryDatabaseList(dbNameListString);

    ObjectMapper mapper = new ObjectMapper();
    ArrayNode arrayNode = mapper.createArrayNode();
    for (EntryDatabase edb : edbList) {
      switch (edb) {
        case CUSTOM_BLACKLIST: {
          // With an address the custom lists return only matches through findEntries, without one
          // the whole list; startIndex and maxReturn are not applied to custom lists.
          List<BlackListEntry> entries = address != null ? pktSvc.findEntries(address, Entry.DictionaryType.CUSTOM_BLACKLIST) : pktSvc.blackListEntries();

          processEntries(mapper, arrayNode, entries);
          break;
        }

        case CUSTOM_GRAYLIST: {
          List<GrayListEntry> glents = address != null ? pktSvc.findEntries(address, Entry.DictionaryType.CUSTOM_GRAYLIST) : pktSvc.grayListEntries();

          processEntries(mapper, arrayNode, glents);
          break;
        }
        case CUSTOM_WHITELIST: {
          List<WhiteListEntry> wlents = address != null ? pktSvc.findEntries(address, Entry.DictionaryType.CUSTOM_WHITELIST) : pktSvc.whiteListEntries();

          processEntries(mapper, arrayNode, wlents);
          break;
        }
        case FILTERED_TIPPING_POINT: {
          addFilteredTpEntries(mapper, arrayNode, address, groupIdList, startIndex, maxReturn);

          break;
        }
        case UNFILTERED_TIPPING_POINT: {
          addUnfilteredTpEntries(mapper, arrayNode, address, startIndex, maxReturn);
          break;
        }
        default:
          // Every constant has a case above, so this is reached only by a constant without one.
          throw new InternalError("database type not processed: " + edb);
      }
    }
    ObjectNode entriesNode = mapper.createObjectNode();
    entriesNode.put(ENTRY_ARRAY_NAME, arrayNode);
    // The body is {"entries":[...]} followed by an end-of-line string.
    Response response = ok(entriesNode.toString() + StringUtils.EOL).build();
    LOG.debug("Response: {}", response);
    return response;
  }

  private <T extends CustomListEntry> void processEntries(ObjectMapper mapper, ArrayNode node, List<T> entries) {
    // All three custom-list types share this conversion, which picks the database from each
    // entry's dictionary type.
    for (CustomListEntry ent : entries) {
      node.add(entryToJson(ent, mapper));
    }
  }

  private ObjectNode entryToJson(CustomListEntry entry, ObjectMapper mapper) {
    Entry.DictionaryType typ = entry.getDictionaryType();
    ObjectNode node;
    switch (typ) {
      case CUSTOM_BLACKLIST:
        // The address comes from the entry's entry field and the ID is prefixed, e.g. a graylist
        // entryId "5" becomes "cg_5".
        node = EntryDatabase.CUSTOM_BLACKLIST.encodeNodeBase(mapper, entry.entry, entry.entryId, entry.groupId);
        break;
      case CUSTOM_GRAYLIST:
        node = EntryDatabase.CUSTOM_GRAYLIST.encodeNodeBase(mapper, entry.entry, entry.entryId, entry.groupId);
        break;
      case CUSTOM_WHITELIST:
        node = EntryDatabase.CUSTOM_WHITELIST.encodeNodeBase(mapper, entry.entry, entry.entryId, entry.groupId);
        break;
      default:
        node = null;
    }

    // Any dictionary type other than the three custom lists yields null, and processEntries adds
    // that result unchanged.
    if (null == node) {
      // something has gone wrong. It is not a custom list entry.  
      return null;
    }

    // timeRange holds an empty ranges array plus the schedule's name and ID.
    ArrayNode ranges = mapper.createArrayNode();
    ObjectNode timeRange = mapper.createObjectNode();
    timeRange.put(TIME_RANGE_ARRAY_NAME, ranges);
    timeRange.put(TIME_RANGE_NAME, entry.getSchedule().getName());
    timeRange.put(TIME_RANGE_ID, entry.getSchedule().getId());

    ObjectNode detail = mapper.createObjectNode();
    detail.put(TIME_RANGE, timeRange);
    // details combine the schedule, the enabled flag as "active" and the action's text.
    detail.put(ACTIVE, entry.isEnabled);
    detail.put(ACTION, entry.action.getAction());

    node.put(ENTRY_DETAILS, detail);

    return node;
  }

  private String getEntryAddress(TPResolvableActionEntry<? extends TPEntry> entry) {
    // Checks run FQDN first, then IPv4, then IPv6; IP entries report their CIDR string and an
    // entry matching none reports "<unknown>".
    if (entry.entry.isFQDN()) {
      return entry.entry.fqdn().dName;
    } else if (entry.entry.isIPv4()) {
      return entry.entry.ipv4().cidr;
    } else if (entry.entry.isIPv6()) {
      return entry.entry.ipv6().cidr;
    } else {
      return "<unknown>";
    }
  }

  private ObjectNode entryToJson(TPResolvableActionEntry<? extends TPEntry> entry,
                                 ObjectMapper mapper,
                                 boolean filtered,
                                 String group) {
    ObjectNode node;
    if (filtered) {
      // The database name in the node follows the filtered flag passed in, not where the entry was
      // read.
      node = EntryDatabase.FILTERED_TIPPING_POINT.encodeNodeBase(mapper, getEntryAddress(entry));
    } else {
      node = EntryDatabase.UNFILTERED_TIPPING_POINT.encodeNodeBase(mapper, getEntryAddress(entry));
    }

    ObjectNode details = mapper.createObjectNode();

    // Threat type, country, source and reputation score are written for both TP views.
    details.put(THREAT_TYPE, entry.getThreatType());
    details.put(COUNTRY, entry.getGeoValue());
    details.put(SOURCE, entry.getSourceValue());
    details.put(REPUTATION_SCORE, entry.entry.score);
    if (group != null) {
      details.put("group", group);
    }
    // Only filtered entries carry an action, written as an empty string when the entry has none so
    // the key is present throughout that view.
    if (filtered) {
      Entry.Action action = entry.action;
      if (action != null) {
        details.put(ACTION, action.getAction());
      } else {
        details.put(ACTION, "");
      }
    }

    node.put(ENTRY_DETAILS, details);

    return node;
  }

  private TippingPointService tpSvc() {
    // Service lookup through the inherited get, repeated at each call.
    return get(TippingPointService.class);
  }

  private PacketInspectionService pktSvc() {
    // Source of the three custom lists, both whole and narrowed by address.
    return get(PacketInspectionService.class);
  }

}
