/*
 * Serves the /database REST endpoints. They report entry counts for the custom black, gray and
 * white lists and the TP database, read and replace the TP update configuration, start a full TP
 * update and report its progress, and expose the JVM proxy properties. The POST on
 * /database/action and the GET on /database/{uniqueId} share two static fields: the POST stores
 * the update's start time in both, and the GET compares that time with the last check times that
 * TippingPointService reports. Each request looks up its services afresh through the
 * package-private getters at the end of the class.
 */
package com.hp.sdn.app.sentinel.rs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.app.sentinel.bl.api.policy.PacketInspectionService;
import com.hp.sdn.app.sentinel.bl.api.policy.VlanGroupEntry;
import com.hp.sdn.app.sentinel.collections.FuncIterator;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.exceptions.NotLicensedException;
import com.hp.sdn.app.sentinel.lic.LicensingService;
import com.hp.sdn.app.sentinel.model.TippingPointConfig;
import com.hp.sdn.app.sentinel.rs.customerrors.CustomBadRequestBuilder;
import com.hp.sdn.app.sentinel.rs.customerrors.InvalidAddressException;
import com.hp.sdn.app.sentinel.rs.customerrors.MissingArgumentException;
import com.hp.sdn.app.sentinel.rs.customerrors.MissingJsonArgumentException;
import com.hp.sdn.app.sentinel.rs.resource.AppResource;
import com.hp.sdn.app.sentinel.tp.api.TPDBService;
import com.hp.sdn.app.sentinel.tp.api.TPFiltersService;
import com.hp.sdn.app.sentinel.tp.api.TippingPointService;
import com.hp.sdn.app.sentinel.tp.filter.TPFilter;
import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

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

@Path("/database")
public class DatabaseResource extends AppResource {

    /**
     * Also handed to the AppResource constructor, so both classes log to the same logger.
     */
    private static final Logger LOG = LoggerFactory
            .getLogger(DatabaseResource.class);
    /*
     * Strings in JSON reply
     */

    public static final String DATABASES = "databases";
    /**
     * Keys of each object in the "databases" array; GROUP is present only on filtered TP entries.
     */
    public static final String DATABASE_NAME = "name";
    public static final String GROUP = "group";
    public static final String ENTRIES = "entries";

    /**
     * Top-level keys of the GET /database reply; CHECK_INTERVAL through TP_KEY are also the field
     * names accepted in the PUT body.
     */
    public static final String LAST_UPDATE = "lastUpdate";
    public static final String LAST_CHECK = "lastCheck";
    public static final String LAST_SUCCESSFUL_CHECK = "lastSuccessfulCheck";
    public static final String DATABASE_VERSION = "databaseVersion";
    public static final String META_DATA_VERSION = "metaDataVersion";
    public static final String CHECK_INTERVAL = "checkInterval";
    public static final String PROXY_ENABLED = "proxyEnabled";
    public static final String PROXY_SERVER = "proxyServer";
    public static final String PROXY_PORT = "proxyPort";
    public static final String TP_ADDRESS = "tippingpointAddress";
    public static final String TP_KEY = "tippingpointKey";
    public static final String TP_KEY_STATUS = "tippingpointKeyValid";
    public static final String TP_KEY_EXPIRY = "tippingpointKeyExpiry";
    public static final String STATUS = "status";

    /**
     * Keys of the systemproxy reply; they differ from PROXY_SERVER and PROXY_PORT only in case.
     */
    private static final String SYS_PROXY_SERVER = "proxyserver";
    private static final String SYS_PROXY_PORT = "proxyport";

    /*
     * Java system properties holding the configured proxy
     */
    private static final String HTTPS_HOST_SYS_PROP = "https.proxyHost";
    private static final String HTTPS_PORT_SYS_PROP = "https.proxyPort";

    /**
     * The HTTP pair is read only when the HTTPS host property is unset.
     */
    private static final String HTTP_HOST_SYS_PROP = "http.proxyHost";
    private static final String HTTP_PORT_SYS_PROP = "http.proxyPort";

    /**
     * 2 * 60 * 60 * 1000 = 7,200,000 ms, that is two hours.
     */
    static final long DEFAULT_UPDATE_TIME = 2 * 60 * 60 * 1000;
    /**
     * Looked up once when the class loads; buildMsg fills it with the new configuration for the
     * audit entry written by the PUT.
     */
    private static final String TPDATA_UPDATE_MSG = RES.getString("tpdata_update_msg");
    /**
     * Minute precision, with 'Z' as a literal letter; the constructor sets the zone to UTC so the
     * letter is accurate. Each instance has its own formatter.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm'Z'", Locale.ENGLISH);
    /**
     * A key is echoed only when its trimmed length is strictly greater than this, so a key of
     * exactly 10 characters is not shown.
     */
    public static final int TP_KEY_MIN_LEN = 10;
    /**
     * 0 means no full update is being tracked. Otherwise it holds the start time in milliseconds
     * of the update started by POST /database/action, shared by every instance because the field
     * is static.
     */
    private static long uniqueid = 0;
    /**
     * Start time of the latest full update. Once set by a POST it keeps that value until the next
     * update starts, so GET requests for that id keep matching after uniqueid is reset to 0.
     */
    private static long fullUpdateTime = 0;
    
    public DatabaseResource() {
        // The timezone must be set before formatTime is first used, which is why it is done here.
        super(LOG);
        // Init the date formatter to return UTC time
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
  //To set 'uniqueid' variable for unique identification of update status
    public static void setUniqueId(long id)
    {
        uniqueid = id;
    }
    
  //To get 'uniqueid' variable for unique identification of update status
    public static long getUniqueId()
    {
        return uniqueid;
    }

    //To set 'fullUpdateTime' variable for check whether full update is under progress or not
    public static void setUpdateReferenceTime(long referenceTime)
    {
        fullUpdateTime = referenceTime;
    }
    
    //To get 'fullUpdateTime' variable for check whether full update is under progress or not
    public static long getUpdateReferenceTime()
    {
        return fullUpdateTime;
    }
    
    /**
     * A time of 0 means the event has not happened yet and is shown as "N/A" instead of the epoch.
     */
    private String formatTime(long timeInMillisec) {
        return timeInMillisec == 0 ? "N/A" : dateFormat.format(new Date(
                timeInMillisec));
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDatabaseInformation() {
        // Builds one JSON reply from the per-list counts, the TP database state and the
        // TippingPointService settings.
        LOG.debug("Method: GET");
        LOG.debug("URL: /database");

        TPDBService tpDBManager = getTpDbSvc();

        PacketInspectionService pktSvc = get(PacketInspectionService.class);

        ObjectMapper mapper = new ObjectMapper();
        ObjectNode infoJson = mapper.createObjectNode();
        ArrayNode databaseJson = mapper.createArrayNode();
        // one JSON entry per database (filtered TippingPoint: one per filter group)
        for (DatabaseEntryResource.EntryDatabase database : DatabaseEntryResource.EntryDatabase.values()) {
            ObjectNode dbJson = mapper.createObjectNode();

            // Every entry carries the database's readable name, even when its count is
            // unavailable.
            dbJson.put(DATABASE_NAME, database.readableName);

            switch (database) {

            case CUSTOM_BLACKLIST:
                dbJson.put(ENTRIES, pktSvc.blackListEntryCount());
                break;

            case CUSTOM_GRAYLIST:
                dbJson.put(ENTRIES, pktSvc.grayListEntryCount());
                break;

            case CUSTOM_WHITELIST:
                dbJson.put(ENTRIES, pktSvc.whiteListEntryCount());
                break;

            case UNFILTERED_TIPPING_POINT:
                // When the TP database is not loaded, ENTRIES holds the string "notAvailable"
                // rather than a number, so clients must accept either type.
                if (tpDBManager.isAvailable())
                    dbJson.put(ENTRIES, tpDBManager.getDatabase()
                            .getFQDNEntriesCount());
                else
                    dbJson.put(ENTRIES, "notAvailable");
                break;

            case FILTERED_TIPPING_POINT:
                if (tpDBManager.isAvailable()) {
                    // Only filters referenced by some VLAN group are counted, not every known
                    // filter.
                    List<VlanGroupEntry> groups = pktSvc.vlanGroups();
                    Map<String, Integer> filterCounts = countFilteredEntries(groups);

                    // put entry into JSON array
                    for (String filterName : filterCounts.keySet()) {
                        LOG.info("Adding filterName:[{}] and COUNT:[{}]",
                                filterName, filterCounts.get(filterName));

                        if (dbJson.has(GROUP))
                            databaseJson.add(dbJson.deepCopy());

                        dbJson.put(GROUP, filterName);
                        dbJson.put(ENTRIES, filterCounts.get(filterName));
                    }
                } else {
                    dbJson.put(ENTRIES, "notAvailable");
                }
                break;

            default:
                // No action
            }

            // For the filtered case this adds the last group entry, or the bare entry when no
            // filter matched.
            databaseJson.add(dbJson);
        }
        infoJson.put(DATABASES, databaseJson);

        TippingPointService tpService = getTpSvc();
        infoJson.put(LAST_UPDATE, formatTime(tpService.getLastUpdateTime()));

        infoJson.put(CHECK_INTERVAL, tpService.getUpdateInterval());

        infoJson.put(LAST_CHECK, formatTime(tpService.getLastCheckTime()));
        infoJson.put(LAST_SUCCESSFUL_CHECK, formatTime(tpService
                .getLastSuccessfullCheckTime()));

        // The data and metadata versions come from the same loaded database object.
        if (tpDBManager.isAvailable()) {
            infoJson.put(DATABASE_VERSION,
                    tpDBManager.getDatabase().data.version);
            infoJson.put(META_DATA_VERSION,
                    tpDBManager.getDatabase().metaData.version);
        } else {
            infoJson.put(DATABASE_VERSION, "notAvailable");
            infoJson.put(META_DATA_VERSION, "notAvailable");
        }
        infoJson.put(PROXY_ENABLED, tpService.getProxyEnabled());
        infoJson.put(PROXY_SERVER, tpService.getProxyAddress());
        infoJson.put(PROXY_PORT, tpService.getProxyPort());
        infoJson.put(TP_ADDRESS, tpService.getBaseURL());

        // isKeyValid returns a String, which is copied into the reply unchanged.
        String tpKey = tpService.getKey();
        
        String tpKeyIsValid = tpService.isKeyValid();
        tpKey = (tpKey != null) ? tpKey.trim() : null;

        // A null or short key leaves out both the key and its validity status.
        if (tpKey != null && tpKey.length() > TP_KEY_MIN_LEN) {
            infoJson.put(TP_KEY, tpKey.trim());
            
            if (tpKeyIsValid != null) {
                infoJson.put(TP_KEY_STATUS, tpKeyIsValid);
            }
        }

        return Response.ok(infoJson.toString()).build();
    }

    /**
     * Maps filter name to the number of TP database entries the filter selects. Filter ids that
     * findFilter cannot resolve are skipped. Iterating a HashMap gives no fixed order, so the JSON
     * array order can vary between calls.
     */
    Map<String, Integer> countFilteredEntries(List<VlanGroupEntry> vgeLst) {
        TPFiltersService tpFiltersManager = getTpFilterSvc();

        Map<String, Integer> filterCounts = new HashMap<String, Integer>();

        for (VlanGroupEntry vge : vgeLst) {
            LOG.debug("Processing VlanGroupEntry with vgname: {}",
                    vge.getName());
            Set<String> filterIds = vge.filterIds();
            for (String filterid : filterIds) {
                TPFilter filter = tpFiltersManager.findFilter(filterid);
                if (null == filter) {
                    continue;
                }

                LOG.debug("Processing Filter Name:{} associated with vg:{}",
                        filter.getName(), vge.getName());

                // A filter used by several VLAN groups is counted only once. Because filtCount
                // scans the whole database, this check also avoids repeated scans. When two
                // filters share a name, the first one found keeps its count.
                if (null == filterCounts.get(filter.getName())) {
                    filterCounts.put(filter.getName(), filtCount(filter));
                }

            }
        }
        return filterCounts;
    }

    /**
     * Makes a linear pass over every database entry and counts those for which filter.apply
     * returns non-null. It assumes the database is loaded; the only caller in this class checks
     * isAvailable first.
     */
    int filtCount(TPFilter filter) {
        int count = 0;
        TPDBService tpDBManager = getTpDbSvc();
        for (FuncIterator<TPEntry> iterator = tpDBManager.getDatabase()
                .iterator(); iterator.hasNext();) {
            TPEntry entry = iterator.next();
            if (filter.apply(entry) != null) {
                count++;
            }
        }
        return count;
    }

    @PUT
    public Response updateTippingPointConfiguration(String configuration) {
        LOG.debug("Method: PUT");
        LOG.debug("URL: /database");

        final ObjectMapper mapper = new ObjectMapper();
        final JsonNode configJson = parse(mapper, configuration,
                "TippingPoint configuration");

        try {
            LicensingService licenseManager = getLicSvc();

            // The license check comes before any field validation. NotLicensedException is not in
            // the catch list, so it leaves this method as is.
            if (!licenseManager.isLicensed()) {
                throw new NotLicensedException("Not Licensed");
            }

            // The field arrays and the class arrays are matched by index: checkInterval as Long
            // and proxyEnabled as Boolean; proxyServer, proxyPort, tippingpointAddress and
            // tippingpointKey as String, Integer, String and String. Keep them aligned when adding
            // fields.
            final String[] requiredFields = { CHECK_INTERVAL, PROXY_ENABLED, };

            final Class<?>[] requiredFieldsClass = { Long.class, Boolean.class };

            final String[] optionalFields = { PROXY_SERVER, PROXY_PORT,
                    TP_ADDRESS, TP_KEY };

            final Class<?>[] optionalFieldsClasses = { String.class,
                    Integer.class, String.class, String.class };

            /* Validate required parameters */
            ResourceUtils.validateFields(requiredFields, optionalFields,
                    configJson);

            ResourceUtils.validateFormat(requiredFields, requiredFieldsClass,
                    optionalFields, optionalFieldsClasses, configJson);

            // validate optional parameters
            if (configJson.has(PROXY_SERVER)) {
                try {
                    ResourceUtils.validateAddress(true, true,
                            configJson.get(PROXY_SERVER).asText());
                } catch (InvalidAddressException e) {
                    // Rethrown as IllegalArgumentException so the catch at the end maps it to an
                    // INVALID CompletionException with a field-specific message.
                    throw new IllegalArgumentException(
                            "Parameter proxyServer is invalid");
                }
            }

            if (configJson.has(PROXY_PORT)) {
                ResourceUtils.validatePort(configJson.get(PROXY_PORT).asText());
            }

            if (configJson.has(TP_ADDRESS)) {
                try {
                    ResourceUtils.validateAddress(true, true,
                            configJson.get(TP_ADDRESS).asText());
                } catch (InvalidAddressException e) {
                    throw new IllegalArgumentException(
                            "Parameter tippingpointAddress is invalid");
                }
            }

            TippingPointService tpService = getTpSvc();

            /* Set the configuration */
            long checkInterval = configJson.get(CHECK_INTERVAL).asLong();
            // The required fields have already passed the type checks, so asLong and asBoolean
            // read the real values here.
            boolean proxyEnabled = configJson.get(PROXY_ENABLED).asBoolean();

            // With the proxy disabled, the config gets "" and 0, and any proxyServer or proxyPort
            // in the body is ignored.
            String proxyServer = "";
            int proxyPort = 0;
            // An enabled proxy needs both host and port, even though validateFields treats them as
            // optional.
            if (proxyEnabled) {
                if (!configJson.has(PROXY_SERVER)) {
                    throw new MissingJsonArgumentException(PROXY_SERVER);
                }

                if (!configJson.has(PROXY_PORT)) {
                    throw new MissingJsonArgumentException(PROXY_PORT);
                }
                proxyServer = configJson.get(PROXY_SERVER).asText();
                proxyPort = configJson.get(PROXY_PORT).asInt();
            }

            // An absent address or key reaches TippingPointConfig as an empty string, never null.
            String baseUrl = "";
            if (configJson.has(TP_ADDRESS)) {
                baseUrl = configJson.get(TP_ADDRESS).asText();
            }

            String tpKey = "";
            if (configJson.has(TP_KEY)) {
                tpKey = configJson.get(TP_KEY).asText().trim();
            }

            /* Apply the new configuration */
            TippingPointConfig tpConfig = new TippingPointConfig(checkInterval,
                    proxyEnabled, tpKey, proxyServer, proxyPort, baseUrl);

            // The audit entry is written only after setTpConfig returns without an exception.
            tpService.setTpConfig(tpConfig);

            Response resp = accepted().build();

            auditLog(AuditAction.updated,
                    buildMsg(TPDATA_UPDATE_MSG, tpConfig.toString()));

            return resp;

        } catch (IllegalArgumentException | MissingJsonArgumentException
                | InvalidFormatException e) {

            // Bad fields, missing proxy arguments and format errors all become an INVALID failure
            // that carries the original message.
            throw new CompletionException(
                    CompletionException.FailureReason.INVALID, e.getMessage());

        }
    }

    @POST
    @Path("/action")
    public Response getTippingPointUpdate(String updateType) {
        // The body must be exactly "full", with no trimming or case folding; an empty body raises
        // MissingArgumentException.
        LOG.debug("Method: POST");
        LOG.debug("URL: /database/action");
        try {

            if (updateType.isEmpty())
                throw new MissingArgumentException("Update type is required");

            if (!updateType.equals("full"))
                throw new IllegalArgumentException("Update type is invalid");

            // A second POST while an update is still running returns the same id and does not
            // start another update.
            TippingPointService tpService = getTpSvc();

            // This is to reset the unique ID if its already under completed one
            // full update
            if (tpService.getLastCheckTime() == 0 || fullUpdateTime > tpService.getLastCheckTime()) {
                //do nothing 
            } else {
                // Reached when the last check is at or after the recorded start, meaning the
                // previous full update has finished. Clearing the id lets this request start a new
                // one. Otherwise (no check has finished yet, or the last one is older than the
                // start) the running update's id is reused; with no update started the id is 0.
                setUniqueId(0);
            }

            // Example: a POST at t=1000 with last check 500 stores 1000 in both fields and calls
            // getFullUpdate. Another POST while the last check is still 500 sees 1000 > 500, keeps
            // id 1000 and returns /database/1000. Once a check finishes at 1200, the next POST
            // resets the id and starts a new update.
            long id = getUniqueId();
            if (id == 0) {
                /* Initiate the full update */
                setUniqueId(System.currentTimeMillis());
                // Both statics get the same value, which is what lets getTPUpdateStatus match the
                // id from the Location header.
                setUpdateReferenceTime(getUniqueId());
                tpService.getFullUpdate();
            }

            LOG.debug("Unique ID for the POST full update request: "
                    + getUniqueId());
            LOG.debug("POST : The last update check time: "
                    + tpService.getLastCheckTime());
            LOG.debug("POST : The last successful update check time: "
                    + tpService.getLastSuccessfullCheckTime());

            // The client polls this Location with GET /database/{uniqueId}.
            URI loc = URI.create("/database/" + getUniqueId());
            return accepted(loc).build();

        } catch (IllegalArgumentException | MissingArgumentException e) {
            throw new CompletionException(
                    CompletionException.FailureReason.INVALID, e.getMessage());
        }
    }

    @GET
    @Path("/{uniqueId}")
    public Response getTPUpdateStatus(@PathParam("uniqueId") long uniqueId) {
        String status = null;
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode updateStatusNode = mapper.createObjectNode();

        TippingPointService tpService = getTpSvc();
        LOG.debug("GET status: The last update check time: " + tpService.getLastCheckTime());
        LOG.debug("GET status: The last successful update check time: " + tpService.getLastSuccessfullCheckTime());
        
        long timeReference = getUpdateReferenceTime();
        if ( timeReference != 0 && uniqueId == timeReference) {

            // The update counts as in progress while no check has finished yet, or the last one is
            // older than the update's start.
            if ((tpService.getLastCheckTime() == 0) || (timeReference > tpService.getLastCheckTime())) {
                // Re-reads the static start time, which equals timeReference unless another POST
                // changed it in between.
                if (fullUpdateTime > tpService.getLastCheckTime()) {
                    status = "Update under progress";
                } 
    
            } else {
                /* Full update is completed */
                if (tpService.getLastCheckTime() == tpService
                        .getLastSuccessfullCheckTime()) {
                    status = "Completed Succesfully";
                    LOG.info("GET: Full Tipping Point update is complete");
                } else if (tpService.getLastCheckTime() != tpService
                        .getLastSuccessfullCheckTime()) {
                    status = "Failed";
                    LOG.info("GET: Full Tipping Point update failed, check the above logs for failure reason");
                }

                /* Reset the uniqueid variable for the next full update operation */
                setUniqueId(0);
            }

            //put the status into ObjectNode
            updateStatusNode.put(STATUS, status);

        } else {
            // An id of 0, an unknown id, or the id of an update that a newer POST has replaced
            // gets a bad-request error.
            throw new CustomBadRequestBuilder(
                    CustomBadRequestBuilder.ErrorCode.INVALID_PARAM,
                    "Unique ID is invalid").build();
        }

        // The status can be null when neither branch set it, and it is sent as a JSON null.
        return ok(updateStatusNode.toString()).build();
    }

    @GET
    @Path("systemproxy")
    @Produces(MediaType.APPLICATION_JSON)
    public Response systemProxy() {

        ObjectMapper mapper = new ObjectMapper();
        ObjectNode setupJson = mapper.createObjectNode();

        // HTTPS settings take precedence. A host without a port reports the port as "", and when
        // no host is set both values are "".
        String httpsProxyServer = System.getProperty(HTTPS_HOST_SYS_PROP);
        if (httpsProxyServer != null) {
            setupJson.put(SYS_PROXY_SERVER, httpsProxyServer);
            String httpsProxyPort = System.getProperty(HTTPS_PORT_SYS_PROP);
            setupJson.put(SYS_PROXY_PORT,
                    (httpsProxyPort != null) ? httpsProxyPort : "");
        } else {
            String httpProxyServer = System.getProperty(HTTP_HOST_SYS_PROP);
            if (httpProxyServer != null) {
                setupJson.put(SYS_PROXY_SERVER, httpProxyServer);
                String httpProxyPort = System.getProperty(HTTP_PORT_SYS_PROP);
                setupJson.put(SYS_PROXY_PORT,
                        (httpProxyPort != null) ? httpProxyPort : "");
            } else {
                setupJson.put(SYS_PROXY_SERVER, "");
                setupJson.put(SYS_PROXY_PORT, "");
            }
        }

        return Response.ok(setupJson.toString()).build();
    }

    /**
     * Each getter looks the service up again through get on every call, so no reference is cached
     * in the resource.
     */
    TPDBService getTpDbSvc() {
        return get(TPDBService.class);
    }

    TippingPointService getTpSvc() {
        return get(TippingPointService.class);
    }

    LicensingService getLicSvc() {
        return get(LicensingService.class);
    }

    TPFiltersService getTpFilterSvc() {
        return get(TPFiltersService.class);
    }

}
