/*
 * Serves GET /statistics as JSON reports of DNS activity. It checks the query parameters
 * (granularity, id, a comma-separated type list, ISO-8601 start and end times, and a bucket
 * interval) and records the caller with the audit user service. It then builds a Report by
 * switching first on granularity and then on each requested type. Timeline types fetch bucketed
 * counts from StatisticsService and pass them through timelineData, which fills the timeline
 * across the window. Top-domain types list at most TOP_DNS_COUNT entries and sum the rest under
 * "others". Missing granularity, vlan id or types return 404, and bad times or ids throw
 * IllegalArgumentException.
 */
package com.hp.sdn.app.sentinel.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.hp.api.auth.Authentication;
import com.hp.sdn.app.sentinel.api.user.AuditUserService;
import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.json.JsonHelper;
import com.hp.sdn.app.sentinel.model.DNSData;
import com.hp.sdn.app.sentinel.rs.ResourceUtils;
import com.hp.sdn.app.sentinel.rs.StatisticsUtils;
import com.hp.sdn.app.sentinel.rs.json.JsonStatisticsResource;
import com.hp.sdn.app.sentinel.rs.resource.AppResource;
import com.hp.sdn.app.sentinel.stats.FullEndPointInfo;
import com.hp.sdn.app.sentinel.stats.QueryInterval;
import com.hp.sdn.app.sentinel.stats.StatisticsService;
import com.hp.util.dcord.ClusterService;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.dcord.Node;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/statistics")
public class StatisticsResource extends AppResource implements JsonStatisticsResource {
    /**
     * Passed to AppResource through the constructor, so the base class logs to the same logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(StatisticsResource.class);

    static final String IP_BLOCKED = "ipBlocked";
    static final String IP_BLOCKED_PER_SECOND = "ipBlockedPerSecond";
    /**
     * Caps how many domains or end points are listed one by one. For top-domain reports, the
     * counts past this limit are folded into a single OTHER_DOMAINS entry.
     */
    static final int TOP_DNS_COUNT = 10;
    /**
     * Used when the request carries no timeInterval parameter.
     */
    static final TimeInterval DEFAULT_INTERVAL = TimeInterval.hour;
    /**
     * Label of the entry that holds the summed counts of domains beyond the first TOP_DNS_COUNT.
     */
    static final String OTHER_DOMAINS = "others";

    /**
     * Report kinds a client can ask for in the "type" parameter. Each granularity's builder
     * switches over only its own subset, and a type that builder does not list adds nothing to the
     * report.
     */
    public static enum Type {
        totalDns, blockedDns, totalIpv4, topMaliciousDns, totalMaliciousDns,
        totalMaliciousEndHost, topTalkers, topMaliciousIp, categories,
        averageQueries, teamDns;

        /**
         * Scans values() comparing name() exactly and case-sensitively, returning null instead of
         * throwing as valueOf would. Unknown entries can then be dropped quietly; for example
         * "TotalDns" gives null.
         */
        public static Type fromValue(String v) {
            for (Type t : values()) {
                if (t.name().equals(v)) {
                    return t;
                }
            }
            return null;
        }
    }

    /**
     * Parses the raw "type" parameter into Type values in the order given.
     */
    private static class TypeList extends ArrayList<Type> {
        private static final long serialVersionUID = 2136187089456172870L;

        public TypeList(String s) {
            // A missing parameter leaves the list empty, which getStatistics rejects with 404.
            if (s == null) return;
            // Each piece is trimmed and unknown names are skipped, so "totalDns, bogus,categories"
            // gives [totalDns, categories]. Duplicates are kept, so "totalDns,totalDns" makes two
            // identical reports.
            for (String v : s.split(",")) {
                Type type = Type.fromValue(v.trim());
                if (type != null) {
                    add(type);
                }
            }
        }
    }

    /**
     * Selects which report builder getReport runs.
     */
    public static enum Granularity {
        system, group, vlan, user
    }

    /**
     * Bucket sizes in milliseconds: hour 3,600,000, day 86,400,000, week 604,800,000, and month a
     * fixed 30 days, 2,592,000,000. toQueryInterval maps each to a QueryInterval for the
     * statistics queries.
     */
    public static enum TimeInterval {
        hour(TimeUnit.HOURS.toMillis(1)),
        day(TimeUnit.DAYS.toMillis(1)),
        week(TimeUnit.DAYS.toMillis(7)),
        month(TimeUnit.DAYS.toMillis(30));

        public final long duration;

        TimeInterval(long duration) {
            this.duration = duration;
        }
    }

    /**
     * Mutable holder for the checked request values, filled by getStatistics and read by every
     * report builder.
     */
    private static final class AllParameters {
        public Granularity granularity;
        public String id;
        public TypeList types;
        public DateTime startTime;
        public DateTime endTime;
        public TimeInterval timeInterval;
    }

    public StatisticsResource() {
        super(LOG);
    }

    /**
     * Checks run in a fixed order: granularity, then id, then types, then times. The first failure
     * decides the response.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getStatistics(@QueryParam("granularity") Granularity granularity,
                                  @QueryParam("id") String id,
                                  @QueryParam("type") String typeListString,
                                  @QueryParam("startTime") String startTime,
                                  @QueryParam("endTime") String endTime,
                                  @QueryParam("timeInterval") TimeInterval timeInterval) {
        LOG.debug("Method: GET");
        LOG.debug("URL: /statistics granularity={} id={} type={} startTime={} endTime={} timeInterval={}",
                granularity, id, typeListString, startTime, endTime, timeInterval);

        // Add user to audit user list
        Authentication auth = getAuthRecord();
        // The audit entry is made before any parameter check, so even rejected requests record the
        // user.
        AuditUserService auditUserManager = get(AuditUserService.class);
        // Name recorded when getAuthRecord returns no authentication record.
        String userName = "networkprotector";
        if (auth != null) {
            userName = auth.userName();
        }
        auditUserManager.addUser(userName);

        AllParameters allData = new AllParameters();

        // The granularity switch in getReport needs a value, so a missing one is refused here.
        if (granularity == null) {
            LOG.info("Rejecting empty granularity parameter");
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        allData.granularity = granularity;

        // Only vlan granularity needs an id. For user granularity the id is optional and is
        // checked later in getUserReport.
        if (granularity == Granularity.vlan && id == null) {
            LOG.info("Rejecting empy id parameter");
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        allData.id = id;

        allData.types = new TypeList(typeListString);
        if (allData.types.isEmpty()) {
            LOG.info("Rejecting empty type list parameter");
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // A null interval would make the switch in toQueryInterval throw NullPointerException, so
        // the default is filled in here.
        allData.timeInterval = (timeInterval == null ? DEFAULT_INTERVAL : timeInterval);

        // Invalid or out-of-range times throw IllegalArgumentException, which this method does not
        // catch.
        UniformPair<DateTime, DateTime> times = getTimeBoundaries(startTime, endTime);
        allData.startTime = times.getFirst();
        allData.endTime = times.getSecond();

        allData.id = id;

        // Serialization errors surface as a 500 through okJson.
        return okJson(getReport(allData));
    }

    /**
     * @return pair containing startTime and endTime
     */
    private UniformPair<DateTime, DateTime> getTimeBoundaries(String startTimeStr,
                                                              String endTimeStr) {
        // Parses each bound when it is given, with the defaults being 24 hours ago and now. It
        // then checks, in order, that start is not in the future, that end is not before start,
        // and that end is at most two minutes past now.
        DateTime startTime;
        if (startTimeStr != null) {
            startTime = ResourceUtils.parseIso8601Date(startTimeStr);
            if (startTime == null) {
                throw new IllegalArgumentException("Invalid 'startTime'");
            }
        } else {
            DateTime tempStart = DateTime.now().minusHours(24);
            // Truncates the default start to the top of its hour; for example, 14:37:12 now gives
            // 14:00:00.000 the previous day.
            startTime = tempStart.withTime(tempStart.getHourOfDay(), 0, 0, 0);
        }

        DateTime endTime;
        if (endTimeStr != null) {
            endTime = ResourceUtils.parseIso8601Date(endTimeStr);
            if (endTime == null) {
                throw new IllegalArgumentException("Invalid 'endTime'");
            }
        } else {
            endTime = DateTime.now();
        }

        if (startTime.isAfter(DateTime.now())) {
            throw new IllegalArgumentException("'startTime' is in the future.");
        }

        if (endTime.isBefore(startTime)) {
            throw new IllegalArgumentException("'endTime' is before 'startTime'");
        }

        // Allows end times up to two minutes ahead of the server clock, so a client whose clock
        // runs slightly fast is not rejected.
        DateTime futureCutoff = DateTime.now();
        futureCutoff = futureCutoff.plusMinutes(2);
        if (endTime.isAfter(futureCutoff)) {
            throw new IllegalArgumentException("'endTime' is in the future.");
        }

        return UniformPair.newInstance(startTime, endTime);
    }

    /**
     * Wraps a bucket time and its count in the pair form that timelineData and
     * StatisticsUtils.fillTimeline take.
     */
    private UniformPair<Long, Long> getDNSData(Long time, Long dnsCount) {
        return UniformPair.newInstance(time, dnsCount);
    }

    /**
     * The switch covers all four Granularity values, so a non-null granularity always yields a
     * report.
     */
    private Report getReport(AllParameters allData) {

        Report report = null;

        switch (allData.granularity) {
            case system:
                report = getSystemReport(allData);
                break;
            case group:
                report = getGroupReport(allData);
                break;
            case vlan:
                report = getVlanReport(allData);
                break;
            case user:
                report = getUserReport(allData);
                break;
        }
        return report;
    }

    /**
     * Handles totalDns, blockedDns, teamDns, topMaliciousDns and categories. Type reports are
     * added in the order the types were requested.
     */
    private Report getSystemReport(AllParameters allData) {

        Report report = new Report();

        long startTime = allData.startTime.getMillis();
        long endTime = allData.endTime.getMillis();

        for (Type type : allData.types) {
            switch (type) {
                case totalDns:
                    report.addTypeReport(getSystemTotalDNSReport(startTime, endTime, allData.timeInterval));
                    break;
                case blockedDns:
                    report.addTypeReport(getSystemMaliciousDNSReport(startTime, endTime, allData.timeInterval));
                    break;
                case teamDns:
                    // teamDns adds one report per cluster node, unlike the other types, which add
                    // one each.
                    report.addAllTypeReports(getSystemTeamedTotalDNSReport(startTime, endTime, allData.timeInterval));
                    break;
                case topMaliciousDns:
                    report.addTypeReport(getSystemTopMaliciousDNSReport(startTime, endTime));
                    break;
                case categories:
                    report.addTypeReport(getSystemCategoriesReport(startTime, endTime));
                    break;
            }
        }
        return report;
    }

    /**
     * Turns (time, count) pairs into DataElements after StatisticsUtils.fillTimeline has filled
     * them across startTime..endTime at the given interval.
     */
    static List<DataElement> timelineData(QueryInterval interval, long startTime, long endTime,
                                          Iterable<UniformPair<Long, Long>> list) {
        List<DataElement> res = new LinkedList<DataElement>();
        for (UniformPair<Long, Long> pair : StatisticsUtils.fillTimeline(list, startTime, endTime, interval)) {
            res.add(new DataElement(pair.getFirst(), pair.getSecond()));
        }
        return res;
    }

    /**
     * Maps each TimeInterval one-to-one onto the QueryInterval of the same name.
     */
    private QueryInterval toQueryInterval(TimeInterval timeInterval) {
        QueryInterval res = null;
        switch (timeInterval) {
            case hour:
                res = QueryInterval.hour;
                break;
            case day:
                res = QueryInterval.day;
                break;
            case month:
                res = QueryInterval.month;
                break;
            case week:
                res = QueryInterval.week;
                break;
        }

        // Reached only for a constant the switch does not match. Every current constant is
        // matched.
        if (res == null) {
            throw new IllegalArgumentException("Unsupported timeInterval: " + timeInterval);
        }

        return res;
    }

    private TypeReport getSystemTotalDNSReport(long startTime, long endTime,
                                               TimeInterval timeInterval) {

        // One timeline of all DNS requests system-wide, bucketed by the requested interval.
        TypeReport report = new TypeReport(Type.totalDns, Granularity.system);
        QueryInterval interval = toQueryInterval(timeInterval);
        StatisticsService statManager = getStatSvc();

        //get total DNS requests from stat manager
        report.data.addAll(
                timelineData(interval, startTime, endTime,
                        statManager.getDNSRequestsTimeline(startTime, endTime, interval)));

        return report;
    }

    /**
     * Builds one teamDns report per configured cluster node, named by the node's host address.
     * Each report holds that node's DNS counts filled across the window.
     */
    private List<TypeReport> getSystemTeamedTotalDNSReport(long startTime, long endTime,
                                                           TimeInterval timeInterval) {

        TypeReport report = new TypeReport(Type.teamDns, Granularity.system);
        List<TypeReport> reports = new ArrayList<>();
        QueryInterval interval =  toQueryInterval(timeInterval);
        StatisticsService statManager = getStatSvc();
        ClusterService cs = getCsSvc();
        List<UniformPair<Long, Long>> dnsPairList;

        Set<Node> nodes = cs.getConfiguredNodes();
        for (Node node : nodes) {
            dnsPairList = new ArrayList<>();
            String ipAddr = node.getHost().address().toString();
            // get DNS request count per node
            List<DNSData> dnsList = statManager.getTeamedDNSRequestsTimeline(startTime, endTime, ipAddr);
            for (DNSData dnsdata : dnsList) {
                long count = dnsdata.getDNSCount();
                long time = dnsdata.getTime();
                UniformPair<Long, Long> dnsdatapair = getDNSData(time, count);
                dnsPairList.add(dnsdatapair);
            }
            report.setName(ipAddr);
            LOG.debug("DNS List returned is: " + dnsPairList);
            report.data.addAll(timelineData(interval, startTime, endTime, dnsPairList));
            reports.add(report);
            // A fresh report is started after each add, so every node's data stays in its own
            // object.
            report = new TypeReport(Type.teamDns, Granularity.system);
        }
        // With no configured nodes, the single fresh report with no name set is returned, so the
        // response still carries one teamDns entry.
        if (reports.isEmpty())
            reports.add(report);

        return reports;
    }

    private TypeReport getSystemMaliciousDNSReport(long startTime, long endTime,
                                                   TimeInterval timeInterval) {

        // Same as the total report, but counts only blocked (malicious) requests.
        TypeReport report = new TypeReport(Type.blockedDns, Granularity.system);
        QueryInterval interval = toQueryInterval(timeInterval);
        StatisticsService statManager = getStatSvc();

        //get blocked DNS requests from stat manager
        report.data.addAll(
                timelineData(interval, startTime, endTime,
                        statManager.getMaliciousDNSRequestsTimeline(startTime, endTime, interval)));

        return report;
    }


    /**
     * Lists the first TOP_DNS_COUNT domains in the order the service returns them, while summing
     * every domain's count. For example, 12 domains totalling 100, where the first ten total 90,
     * gives ten entries plus "others" with 10.
     */
    private TypeReport getSystemTopMaliciousDNSReport(long startTime, long endTime) {

        TypeReport report = new TypeReport(Type.topMaliciousDns, Granularity.system);
        int n = 0;
        long value;
        long sum = 0;
        long topSum = 0;
        StatisticsService statManager = getStatSvc();

        // get list of malicious domains
        for (UniformPair<String, Long> e :
                statManager.getMaliciousDomains(startTime, endTime)) {
            value = e.getSecond();
            sum += value;

            if (n < TOP_DNS_COUNT) {
                report.addData(new DataElement(e.getFirst(), value));
                topSum += value;
            }
            n++;
        }

        // With ten or fewer domains, or zero counts past the tenth, topSum equals sum and no
        // "others" entry is added.
        if (topSum < sum) {
                report.addData(new DataElement(OTHER_DOMAINS, (sum - topSum)));
        }

        return report;
    }


    private TypeReport getSystemCategoriesReport(long startTime, long endTime) {

        StatisticsService statManager = getStatSvc();

        // Copies each (category, count) pair from the system-wide threat query as it is.
        TypeReport report = new TypeReport(Type.categories, Granularity.system);
        // get system wide threats from statistics manager
        for (UniformPair<String, Long> e : statManager.getThreats(startTime, endTime)) {
            report.addData(new DataElement(e.getFirst(), e.getSecond()));
        }

        return report;
    }

    /**
     * Only blockedDns is handled at group granularity. Other requested types give an empty report.
     */
    private Report getGroupReport(AllParameters allData) {
        Report report = new Report();

        long startTime = allData.startTime.getMillis();
        long endTime = allData.endTime.getMillis();

        for (Type type : allData.types) {
            switch (type) {
                case blockedDns:
                    report.addAllTypeReports(getGroupMaliciousDNSReport(startTime, endTime, allData.timeInterval));
                    break;
            }
        }
        return report;
    }

    /**
     * Makes one blockedDns report per group key in the service's map, each named by the group and
     * filled across the window.
     */
    private List<TypeReport> getGroupMaliciousDNSReport(long startTime, long endTime,
                                                        TimeInterval timeInterval) {
        StatisticsService statManager = getStatSvc();

        TypeReport report = new TypeReport(Type.blockedDns, Granularity.group);
        List<TypeReport> reports = new ArrayList<>();
        QueryInterval interval = toQueryInterval(timeInterval);


        // get a map of malicious requests by group
        Map<String, List<UniformPair<Long, Long>>> maliciousByGroup
                = statManager.getMaliciousByAllGroupsTimeline(startTime, endTime,
                interval);

        for (Map.Entry<String, List<UniformPair<Long, Long>>> entry :
                maliciousByGroup.entrySet()) {
            String group = entry.getKey();
            report.setName(group);
            report.data.addAll(
                    timelineData(interval, startTime, endTime, entry.getValue()));
            reports.add(report);
            report = new TypeReport(Type.blockedDns, Granularity.group);
        }

        // An empty map still yields one report with no name set, matching the team DNS behaviour.
        if (reports.isEmpty())
            reports.add(report);

        return reports;
    }

    private Report getVlanReport(AllParameters allData) {
        Report report = new Report();

        //get vlan id
        int vlanId = -1;
        // The id must parse as an int; for example "abc" turns into IllegalArgumentException. The
        // -1 start value is never used, because the catch throws.
        try {
            vlanId = Integer.parseInt(allData.id);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("ID is not a valid VLAN ID");
        }

        long startTime = allData.startTime.getMillis();
        long endTime = allData.endTime.getMillis();

        // Handles totalDns, blockedDns, topMaliciousDns, categories and averageQueries for the
        // single VLAN.
        for (Type type : allData.types) {
            switch (type) {
                case totalDns:
                    report.addTypeReport(
                            getVlanTotalDNSReport(vlanId, startTime, endTime, allData.timeInterval));
                    break;
                case blockedDns:
                    report.addTypeReport(
                            getVlanMaliciousDNSReport(vlanId, startTime, endTime, allData.timeInterval));
                    break;
                case topMaliciousDns:
                    report.addTypeReport(getVlanTopMaliciousDNSReport(vlanId, startTime, endTime));
                    break;
                case categories:
                    report.addTypeReport(getVlanCategoriesReport(vlanId, startTime, endTime));
                    break;
                case averageQueries:
                    report.addTypeReport(
                            getVlanAverageQueriesReport(vlanId, startTime, endTime, allData.timeInterval));
                    break;
            }
        }

        return report;
    }

    /**
     * Turns each VLAN bucket's request total into requests per second. A full bucket is divided by
     * its whole length, and the newest bucket only by the time elapsed since it began.
     */
    private TypeReport getVlanAverageQueriesReport(int vlanId,
                                                   long startTime, long endTime, TimeInterval timeInterval) {
        StatisticsService statManager = getStatSvc();
        TypeReport report = new TypeReport(Type.averageQueries, Granularity.vlan);
        QueryInterval interval = toQueryInterval(timeInterval);

        // Mirrors the TimeInterval durations, so the divisor matches the bucket length used by the
        // query.
        long milliSeconds = 1;
        switch (interval) {
            case hour:
                milliSeconds = TimeUnit.HOURS.toMillis(1);
                break;
            case day:
                milliSeconds = TimeUnit.DAYS.toMillis(1);
                break;
            case month:
                milliSeconds = TimeUnit.DAYS.toMillis(30);
                break;
            case week:
                milliSeconds = TimeUnit.DAYS.toMillis(7);
                break;
        }

        // Read once, so every bucket is measured against the same moment.
        long now = System.currentTimeMillis();
        Iterable<UniformPair<Long, Long>> vlanRequestTimeline =
                statManager.getVlanDNSRequestsTimeline(vlanId, startTime, endTime, interval);

        List<UniformPair<Long, Long>> averageRequestTimeline = new ArrayList<UniformPair<Long, Long>>();
        for (UniformPair<Long, Long> timelineEntry : vlanRequestTimeline) {
            long time = timelineEntry.getFirst();
            long totalRequests = timelineEntry.getSecond();
            // For example, an hour bucket that started 20 minutes ago with 2400 requests gives
            // intervalLen 1,200,000 and 2400*1000/1,200,000 = 2 per second. An older hour bucket
            // with 7200 requests gives 7200*1000/3,600,000 = 2. Integer division truncates.
            long intervalLen = (now - time) > milliSeconds ? milliSeconds : (now - time);
            // A bucket time at or after now would give zero or a negative length, so it is forced
            // to 1 ms.
            if (intervalLen <= 0) {
                intervalLen = 1; // avoid division by zero
            }
            averageRequestTimeline.add(
                    UniformPair.newInstance(time,  (totalRequests * 1000) / intervalLen));
        }

        // average
        report.data.addAll(
                timelineData(interval, startTime, endTime, averageRequestTimeline));

        return report;
    }

    private TypeReport getVlanTotalDNSReport(int vlanId,
                                             long startTime, long endTime, TimeInterval timeInterval) {

        StatisticsService statManager = getStatSvc();
        // Same shape as the system total report, but limited to one VLAN's requests.
        TypeReport report = new TypeReport(Type.totalDns, Granularity.vlan);
        QueryInterval interval = toQueryInterval(timeInterval);

        // get a timeline of total requests for the vlanId
        report.data.addAll(
                timelineData(interval, startTime, endTime,
                        statManager.getVlanDNSRequestsTimeline(vlanId, startTime, endTime, interval)));

        return report;
    }


    private TypeReport getVlanMaliciousDNSReport(int vlanId,
                                                 long startTime, long endTime, TimeInterval timeInterval) {
        StatisticsService statManager = getStatSvc();

        // Blocked-request timeline for one VLAN, bucketed by the requested interval.
        TypeReport report = new TypeReport(Type.blockedDns, Granularity.vlan);
        QueryInterval interval = toQueryInterval(timeInterval);


        // get a timeline of blocked requests for the vlanId
        report.data.addAll(
                timelineData(interval, startTime, endTime,
                        statManager.getVlanMaliciousDNSRequestsTimeline(vlanId,
                                startTime, endTime, interval)));

        return report;
    }

    /**
     * Same top-ten-plus-"others" summary as the system version, but over one VLAN's malicious
     * domains.
     */
    private TypeReport getVlanTopMaliciousDNSReport(int vlanId,
                                                    long startTime, long endTime) {
        StatisticsService statManager = getStatSvc();

        TypeReport report = new TypeReport(Type.topMaliciousDns, Granularity.vlan);
        int n = 0;
        long value;
        long sum = 0;
        long topSum = 0;

        // get the top (TOP_DNS_COUNT) malicious domains for the vlanId
        for (UniformPair<String, Long> e :
                statManager.getVlanMaliciousDomains(vlanId,
                        startTime, endTime)) {
            value = e.getSecond();
            sum += value;
            if (n < TOP_DNS_COUNT) {
                report.addData(new DataElement(e.getFirst(), value));
                topSum += value;
            }
            n++;
        }

        if (topSum < sum) {
            report.addData(new DataElement(OTHER_DOMAINS, (sum - topSum)));
        }

        return report;

    }

    private TypeReport getVlanCategoriesReport(int vlanId,
                                               long startTime, long endTime) {
        StatisticsService statManager = getStatSvc();

        // Copies each (category, count) pair for the VLAN as it is.
        TypeReport report = new TypeReport(Type.categories, Granularity.vlan);

        // get threats for the vlanId
        for (UniformPair<String, Long> e :
                statManager.getVlanThreats(vlanId,
                        startTime, endTime)) {
            report.addData(new DataElement(e.getFirst(), e.getSecond()));
        }

        return report;
    }

    private Report getUserReport(AllParameters allData) {
        Report report = new Report();

        String userId = "";
        if (allData.id != null) {
            userId = allData.id;
            String[] idComponents;
            idComponents = userId.split("_");
            if (idComponents.length != 2)
                throw new IllegalArgumentException("Parameter ID is invalid");
        }

        long startTime = allData.startTime.getMillis();
        long endTime = allData.endTime.getMillis();

        // Only blockedDns is handled at user granularity.
        for (Type type : allData.types) {
            switch (type) {
                case blockedDns:
                    report.addTypeReport(getTopUserMaliciousDNSReport(userId, startTime, endTime));
                    break;
            }
        }

        return report;
    }


    /**
     * Works in two modes. With a userId, it reports that end point's last blocked domain. Without
     * one, it lists the first TOP_DNS_COUNT end points from the blocked-request summary, with no
     * "others" entry.
     */
    private TypeReport getTopUserMaliciousDNSReport(String userId,
                                                    long startTime, long endTime) {
        TypeReport report = new TypeReport(Type.blockedDns, Granularity.user);
        int n = 0;
        long value;
        StatisticsService statManager = getStatSvc();

        // for a specific end point, report its last blocked domain
        if (userId.length() > 0) {
            String[] idComponents = userId.split("_");
            UniformPair<String, Long> lastBlocked =
                    statManager.getLastMaliciousDomain(IpAddress.valueOf(idComponents[0]), MacAddress.valueOf(idComponents[1]));
            if (lastBlocked == null)
                lastBlocked = UniformPair.newInstance("notAvailable", 0L);
            // Passes the pair's Long first and its String second, the reverse of the pair's order.
            report.addData(new DataElement(lastBlocked.getSecond(), lastBlocked.getFirst() ));
            return report;
        }

        // otherwise report the top (TOP_DNS_COUNT) end points with blocked requests
        Iterable<UniformPair<FullEndPointInfo, Long>> maliciousByUser =
                statManager.getMaliciousByEndPointsSummary(startTime, endTime);

        for (UniformPair<FullEndPointInfo, Long> e : maliciousByUser) {
            value = e.getSecond();
            if (n < TOP_DNS_COUNT) {
                FullEndPointInfo fepi = e.getFirst();
                // Built in the same ip_mac form that getUserReport accepts, so a client can send
                // it back as the id to ask about that one end point.
                String id = fepi.getIp().toShortString() + "_" + fepi.getMac().toString();
                // Display name joins the user name and the group name with ":".
                String name = fepi.getUserName() +":"+ fepi.getGroupName();
                report.addData(new DataElement(id, name, value));
                n++;
            } else {
                // Stops reading the summary once TOP_DNS_COUNT end points have been added.
                break;
            }
        }

        return report;

    }

    /**
     * Serializes with JsonHelper. A JsonProcessingException is logged and rethrown as
     * WebApplicationException with status 500.
     */
    private static Response okJson(Object o) {
        try {
            return Response.ok(JsonHelper.toJson(o)).build();
        } catch (JsonProcessingException e) {
            LOG.warn("JSON serialization error", e);
            throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Looks up the StatisticsService through AppResource.get each time a report builder runs.
     */
    private StatisticsService getStatSvc(){
        return get(StatisticsService.class);
    }

    /**
     * Reaches the cluster service through the CoordinationService. Package-private, unlike
     * getStatSvc.
     */
    ClusterService getCsSvc() {
        return get(CoordinationService.class).getClusterService();
    }

}
