package com.hp.sdn.app.sentinel.stats;

import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.model.DNSData;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.List;
import java.util.Map;

/**
 * DNS request statistics. Timelines are lists of (bucket start time in ms, count) pairs.
 */
public interface StatisticsService {

    List<UniformPair<Long, Long>> getDNSRequestsTimeline(long startTime, long endTime,
                                                         QueryInterval interval);

    List<DNSData> getTeamedDNSRequestsTimeline(long startTime, long endTime, String nodeAddress);

    List<UniformPair<Long, Long>> getMaliciousDNSRequestsTimeline(long startTime, long endTime,
                                                                  QueryInterval interval);

    /** Malicious domains with their hit counts, highest count first. */
    List<UniformPair<String, Long>> getMaliciousDomains(long startTime, long endTime);

    /** Threat types with their hit counts. */
    List<UniformPair<String, Long>> getThreats(long startTime, long endTime);

    /** Malicious request timelines keyed by group name. */
    Map<String, List<UniformPair<Long, Long>>> getMaliciousByAllGroupsTimeline(long startTime,
            long endTime, QueryInterval interval);

    List<UniformPair<Long, Long>> getVlanDNSRequestsTimeline(int vlanId, long startTime,
                                                             long endTime, QueryInterval interval);

    List<UniformPair<Long, Long>> getVlanMaliciousDNSRequestsTimeline(int vlanId, long startTime,
            long endTime, QueryInterval interval);

    List<UniformPair<String, Long>> getVlanMaliciousDomains(int vlanId, long startTime,
                                                            long endTime);

    List<UniformPair<String, Long>> getVlanThreats(int vlanId, long startTime, long endTime);

    /** Last malicious domain requested by the end point and its time in ms, or null. */
    UniformPair<String, Long> getLastMaliciousDomain(IpAddress ip, MacAddress mac);

    /** Last malicious domain requested system wide and its time in ms, or null. */
    UniformPair<String, Long> getLastMaliciousDomain();

    /** End points with their malicious request counts, highest count first. */
    List<UniformPair<FullEndPointInfo, Long>> getMaliciousByEndPointsSummary(long startTime,
                                                                             long endTime);

    long getDNSRequestsRate();

    long getDNSRequestsRateMaxGaugeValue();

    long getMaxDNSRequestsRate();

    void resetAllMaxDNSRequestsRate();
}
