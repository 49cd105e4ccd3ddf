/*
 * Answers statistics queries by scanning the shared DNS record list on each call, with no caching
 * of results. select keeps records in an inclusive time range that pass a predicate; timeline then
 * groups them into interval blocks, or countBy ranks them by a key. Group names come from an
 * optional, dynamically bound VlanGroupService: without it, group timelines are empty and end
 * points get the "-" group. Rate methods ignore any time range and use the system clock; the
 * maximum rate considers only records at or after the last reset time.
 */
package com.hp.sdn.app.sentinel.stats;

import com.hp.sdn.app.sentinel.bl.api.config.VlanGroupService;
import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.model.DNSData;
import com.hp.sdn.app.sentinel.model.VlanGroup;
import com.hp.sdn.app.sentinel.rs.StatisticsUtils;
import com.hp.sdn.app.sentinel.stats.time.TimeBlockFactory;
import com.hp.sdn.app.sentinel.utils.Check;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;

/**
 * Statistics computed from the DNS records file (see {@link DnsRecordsFile}). Requests are
 * counted between the start and end times, both included. Rates are requests per second over a
 * one-minute window, rounded up: the current rate over the last minute, the maximum rate over
 * the busiest minute of the records since the last reset (never below the current rate).
 */
@Component(immediate = true)
@Service(StatisticsService.class)
public class StatisticsServiceImpl implements StatisticsService {

    /**
     * Window length for every rate; perSecond divides counts by it, expressed in seconds (60).
     */
    static final long RATE_WINDOW_MS = 60_000L;
    /**
     * Granularity of the gauge top; gaugeMax rounds up to a multiple of it.
     */
    static final long GAUGE_STEP = 100L;
    /**
     * Group name for an end point whose VLAN is in no group, or when no group service is bound.
     */
    static final String NO_GROUP = "-";

    private final DnsRecordsFile recordsFile = DnsRecordsFile.SHARED;
    /**
     * Long.MIN_VALUE means no reset yet, so busiestMinute counts every record. Volatile because a
     * reset and a rate query can run on different threads.
     */
    private volatile long rateResetTime = Long.MIN_VALUE;

    /**
     * Optional and dynamic: the component works without it and the field may become null at any
     * time, so groups() copies it to a local once before testing it.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile VlanGroupService vlanGroupService;

    /**
     * Both bounds are inclusive: with start 1000 and end 2000, records at 1000 and at 2000 are
     * kept. The result keeps the file's time order, which lastMalicious and the end point summary
     * depend on.
     */
    private List<DnsRecord> select(long startTime, long endTime, Predicate<DnsRecord> filter) {
        List<DnsRecord> res = new ArrayList<>();
        for (DnsRecord r : recordsFile.records()) {
            if (r.time() >= startTime && r.time() <= endTime && filter.test(r)) {
                res.add(r);
            }
        }
        return res;
    }

    private static Predicate<DnsRecord> inVlan(int vlanId) {
        return r -> r.vlan() == vlanId;
    }

    private static final Predicate<DnsRecord> ALL = r -> true;
    private static final Predicate<DnsRecord> MALICIOUS = DnsRecord::isMalicious;

    /** Counts the records per block: (block start, count) in time order. */
    private static List<UniformPair<Long, Long>> timeline(List<DnsRecord> records,
                                                          QueryInterval interval) {
        // Checked here rather than in the callers, so a null interval fails even when no record
        // matched.
        Check.notNull(interval, "Parameter interval must not be null");
        TimeBlockFactory blocks = StatisticsUtils.getTimeBlockFactory(interval);
        // A TreeMap keeps block starts ascending. Only blocks holding at least one record appear;
        // empty blocks are left out rather than given a zero count.
        TreeMap<Long, Long> counts = new TreeMap<>();
        for (DnsRecord r : records) {
            counts.merge(blocks.blockStart(r.time()), 1L, Long::sum);
        }
        List<UniformPair<Long, Long>> res = new ArrayList<>();
        counts.forEach((time, count) -> res.add(UniformPair.newInstance(time, count)));
        return res;
    }

    /** Counts the records per key, highest count first (ties by key). */
    static <K> List<UniformPair<K, Long>> countBy(List<DnsRecord> records,
                                                  Function<DnsRecord, K> key,
                                                  Comparator<K> tieOrder) {
        Map<K, Long> counts = new HashMap<>();
        for (DnsRecord r : records) {
            counts.merge(key.apply(r), 1L, Long::sum);
        }
        List<UniformPair<K, Long>> res = new ArrayList<>();
        counts.forEach((k, count) -> res.add(UniformPair.newInstance(k, count)));
        // Negating the count sorts highest first, and ties fall back to the key order. Example:
        // counts b=3, a=3, c=5 give (c,5), (a,3), (b,3).
        res.sort(Comparator.<UniformPair<K, Long>>comparingLong(p -> -p.getSecond())
                .thenComparing(UniformPair::getFirst, tieOrder));
        return res;
    }

    @Override
    public List<UniformPair<Long, Long>> getDNSRequestsTimeline(long startTime, long endTime,
                                                                QueryInterval interval) {
        return timeline(select(startTime, endTime, ALL), interval);
    }

    @Override
    public List<DNSData> getTeamedDNSRequestsTimeline(long startTime, long endTime,
                                                      String nodeAddress) {
        IpAddress node = IpAddress.valueOf(nodeAddress);
        TreeMap<Long, Long> counts = new TreeMap<>();
        // Counts per exact record time in ms, not per interval block, so only records in the same
        // millisecond share a DNSData entry.
        for (DnsRecord r : select(startTime, endTime, r -> r.node().equals(node))) {
            counts.merge(r.time(), 1L, Long::sum);
        }
        List<DNSData> res = new ArrayList<>();
        counts.forEach((time, count) -> res.add(new DNSData(time, count)));
        return res;
    }

    @Override
    public List<UniformPair<Long, Long>> getMaliciousDNSRequestsTimeline(long startTime,
            long endTime, QueryInterval interval) {
        return timeline(select(startTime, endTime, MALICIOUS), interval);
    }

    @Override
    public List<UniformPair<String, Long>> getMaliciousDomains(long startTime, long endTime) {
        return countBy(select(startTime, endTime, MALICIOUS), DnsRecord::domain,
                Comparator.naturalOrder());
    }

    @Override
    public List<UniformPair<String, Long>> getThreats(long startTime, long endTime) {
        // Every record here has a non-null category, because that is what MALICIOUS tests.
        return countBy(select(startTime, endTime, MALICIOUS), DnsRecord::category,
                Comparator.naturalOrder());
    }

    @Override
    public Map<String, List<UniformPair<Long, Long>>> getMaliciousByAllGroupsTimeline(
            long startTime, long endTime, QueryInterval interval) {
        // Keeps groups in the order loadAll returns them. A group with no matching record still
        // appears, with an empty timeline.
        Map<String, List<UniformPair<Long, Long>>> res = new LinkedHashMap<>();
        List<DnsRecord> malicious = select(startTime, endTime, MALICIOUS);
        for (VlanGroup group : groups()) {
            List<DnsRecord> inGroup = new ArrayList<>();
            for (DnsRecord r : malicious) {
                // A record whose VLAN belongs to several groups is counted in each of them; a
                // group with null VLANs matches nothing.
                if (group.getVlans() != null && group.getVlans().contains(r.vlan())) {
                    inGroup.add(r);
                }
            }
            res.put(group.getName(), timeline(inGroup, interval));
        }
        return res;
    }

    private List<VlanGroup> groups() {
        VlanGroupService service = vlanGroupService;
        // Returns a new empty list when the service is unbound, so callers need no null check.
        return service == null ? new ArrayList<>() : service.loadAll();
    }

    @Override
    public List<UniformPair<Long, Long>> getVlanDNSRequestsTimeline(int vlanId, long startTime,
            long endTime, QueryInterval interval) {
        return timeline(select(startTime, endTime, inVlan(vlanId)), interval);
    }

    @Override
    public List<UniformPair<Long, Long>> getVlanMaliciousDNSRequestsTimeline(int vlanId,
            long startTime, long endTime, QueryInterval interval) {
        // Combines the VLAN and malicious predicates, so both must hold.
        return timeline(select(startTime, endTime, inVlan(vlanId).and(MALICIOUS)), interval);
    }

    @Override
    public List<UniformPair<String, Long>> getVlanMaliciousDomains(int vlanId, long startTime,
                                                                   long endTime) {
        return countBy(select(startTime, endTime, inVlan(vlanId).and(MALICIOUS)),
                DnsRecord::domain, Comparator.naturalOrder());
    }

    @Override
    public List<UniformPair<String, Long>> getVlanThreats(int vlanId, long startTime,
                                                          long endTime) {
        return countBy(select(startTime, endTime, inVlan(vlanId).and(MALICIOUS)),
                DnsRecord::category, Comparator.naturalOrder());
    }

    @Override
    public UniformPair<String, Long> getLastMaliciousDomain(IpAddress ip, MacAddress mac) {
        // Fails on a null argument before the scan, rather than silently matching nothing.
        Check.notNull(ip, "Parameter ip must not be null");
        Check.notNull(mac, "Parameter mac must not be null");
        return lastMalicious(r -> r.ip().equals(ip) && r.mac().equals(mac));
    }

    @Override
    public UniformPair<String, Long> getLastMaliciousDomain() {
        return lastMalicious(ALL);
    }

    /**
     * Scans the whole file, not a time range. Records are in time order, so walking backwards
     * returns the latest matching malicious request first; returns null if none matches.
     */
    private UniformPair<String, Long> lastMalicious(Predicate<DnsRecord> filter) {
        List<DnsRecord> records = recordsFile.records();
        for (int i = records.size() - 1; i >= 0; i--) {
            DnsRecord r = records.get(i);
            if (r.isMalicious() && filter.test(r)) {
                return UniformPair.newInstance(r.domain(), r.time());
            }
        }
        return null;
    }

    @Override
    public List<UniformPair<FullEndPointInfo, Long>> getMaliciousByEndPointsSummary(
            long startTime, long endTime) {
        List<DnsRecord> malicious = select(startTime, endTime, MALICIOUS);
        // the latest record of each end point names its user and VLAN
        Map<String, DnsRecord> latest = new HashMap<>();
        for (DnsRecord r : malicious) {
            // malicious is in time order, so each later put overwrites the earlier one, leaving
            // the latest record for each ip_mac key; its user and VLAN name the end point.
            latest.put(r.endPointKey(), r);
        }
        List<VlanGroup> groups = groups();
        List<UniformPair<FullEndPointInfo, Long>> res = new ArrayList<>();
        for (UniformPair<String, Long> e : countBy(malicious, DnsRecord::endPointKey,
                Comparator.naturalOrder())) {
            // Never null: countBy and latest are built from the same list, so every counted key
            // has a latest record.
            DnsRecord r = latest.get(e.getFirst());
            FullEndPointInfo info = new FullEndPointInfo(r.ip(), r.mac(), r.user(),
                    groupName(groups, r.vlan()));
            res.add(UniformPair.newInstance(info, e.getSecond()));
        }
        return res;
    }

    private static String groupName(List<VlanGroup> groups, int vlan) {
        for (VlanGroup g : groups) {
            if (g.getVlans() != null && g.getVlans().contains(vlan)) {
                return g.getName();
            }
        }
        return NO_GROUP;
    }

    @Override
    public long getDNSRequestsRate() {
        // Example: 90 records in the last minute give perSecond(90) = (90000 + 59999) / 60000 = 2.
        return perSecond(lastMinute(recordsFile.records(), System.currentTimeMillis()));
    }

    @Override
    public long getMaxDNSRequestsRate() {
        List<DnsRecord> records = recordsFile.records();
        // The current minute is counted regardless of the reset time, so right after a reset the
        // maximum still equals the current rate, never less.
        return perSecond(Math.max(busiestMinute(records, rateResetTime),
                lastMinute(records, System.currentTimeMillis())));
    }

    @Override
    public long getDNSRequestsRateMaxGaugeValue() {
        return gaugeMax(getMaxDNSRequestsRate());
    }

    @Override
    public void resetAllMaxDNSRequestsRate() {
        // Moves the cutoff instead of clearing records; earlier records stop counting toward the
        // busiest minute.
        rateResetTime = System.currentTimeMillis();
    }

    /** Requests per second for a count within one window, rounded up. */
    static long perSecond(long count) {
        // Ceiling of count / 60: 1 gives (1000 + 59999) / 60000 = 1, 0 gives 0, and 120 gives
        // exactly 2.
        return (count * 1000 + RATE_WINDOW_MS - 1) / RATE_WINDOW_MS;
    }

    /** The number of requests in the minute before now (now included). */
    static long lastMinute(List<DnsRecord> records, long now) {
        long count = 0;
        for (DnsRecord r : records) {
            // The lower bound is exclusive, so a record exactly 60000 ms old is not counted and
            // the window spans exactly 60000 ms.
            if (r.time() > now - RATE_WINDOW_MS && r.time() <= now) {
                count++;
            }
        }
        return count;
    }

    /**
     * The number of requests in the busiest minute (a window starting at a request) among the
     * records, in time order, at or after from.
     */
    static long busiestMinute(List<DnsRecord> records, long from) {
        // Sliding window over the time-ordered records. end only moves forward, so the whole scan
        // is linear, and end - start counts the records in [t, t + 60000). Example with times 0,
        // 30000, 59999, 60000: start 0 stops end at 3, since 60000 is not below 60000, giving 3.
        long best = 0;
        int end = 0;
        for (int start = 0; start < records.size(); start++) {
            long t = records.get(start).time();
            if (t < from) {
                continue;
            }
            // Records skipped for being before from can leave end behind start; without this jump,
            // end - start could be negative or too small.
            end = Math.max(end, start);
            while (end < records.size() && records.get(end).time() < t + RATE_WINDOW_MS) {
                end++;
            }
            best = Math.max(best, end - start);
        }
        return best;
    }

    /** The top of the rate gauge: the maximum rate rounded up to a whole step, at least one step. */
    static long gaugeMax(long maxRate) {
        // Ceiling of steps with a floor of one: 250 gives 3 steps, so 300; 200 gives 200; 0 gives
        // 0 steps, raised to 1, so 100.
        long steps = (maxRate + GAUGE_STEP - 1) / GAUGE_STEP;
        return Math.max(1, steps) * GAUGE_STEP;
    }
}
