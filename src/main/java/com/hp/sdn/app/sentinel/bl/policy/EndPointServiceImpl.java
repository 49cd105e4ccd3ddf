/*
 * Works out the quarantined end points from the shared DNS records file on every call, and keeps
 * re-enabling as an in-memory map of lifted quarantine times. disabled() keeps, for each end point
 * key, the quarantining record read last. It drops any end point whose record time is not after
 * its lift, and orders the rest newest first. The two enable methods store the disabled time of
 * what they lift, so a record with a later time quarantines the end point again. Exception entries
 * are handled by a separate ExceptionEndPointServiceImpl owned by this service.
 */
package com.hp.sdn.app.sentinel.bl.policy;

import com.hp.sdn.app.sentinel.bl.api.policy.EndPointService;
import com.hp.sdn.app.sentinel.bl.api.policy.ExceptionEndPointService;
import com.hp.sdn.app.sentinel.model.dt.DisabledEndpointInfo;
import com.hp.sdn.app.sentinel.stats.DnsRecord;
import com.hp.sdn.app.sentinel.stats.DnsRecordsFile;
import com.hp.sdn.app.sentinel.utils.Check;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.sun.jersey.api.NotFoundException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * End points quarantined by the application: those whose requests were blocked or redirected, as
 * the DNS records file tells (see {@link DnsRecordsFile}), each with its latest quarantining
 * action. Re-enabling an end point is kept in memory: it stays enabled until a later record
 * quarantines it again.
 */
@Component(immediate = true)
@Service(EndPointService.class)
public class EndPointServiceImpl implements EndPointService {

    private final ExceptionEndPointService exceptions = new ExceptionEndPointServiceImpl();

    private static final Logger LOG = LoggerFactory.getLogger(EndPointServiceImpl.class);

    private final DnsRecordsFile recordsFile = DnsRecordsFile.SHARED;
    /** Re-enabled end points ("ip_mac") with the time of the quarantine that was lifted. */
    private final Map<String, Long> enabled = new HashMap<>();

    /** The disabled end points by key, newest quarantine first. */
    private synchronized Map<String, DisabledEndpointInfo> disabled() {
        Map<String, DisabledEndpointInfo> latest = new HashMap<>();
        for (DnsRecord r : recordsFile.records()) {
            // Later records for the same key overwrite earlier ones, so the last quarantining
            // record read wins. Non-quarantining records are ignored and do not clear a
            // quarantine.
            if (r.quarantines()) {
                latest.put(r.endPointKey(),
                        new DisabledEndpointInfo(r.ip(), r.mac(), r.action(), r.time()));
            }
        }
        List<Map.Entry<String, DisabledEndpointInfo>> list = new ArrayList<>();
        for (Map.Entry<String, DisabledEndpointInfo> e : latest.entrySet()) {
            Long lifted = enabled.get(e.getKey());
            // An end point stays enabled only while its quarantine time is at most its lifted
            // time. If it was lifted at 100, a record at 100 keeps it enabled, but a record at 150
            // lists it as disabled again.
            if (lifted == null || lifted < e.getValue().getDisabledTime()) {
                list.add(e);
            }
        }
        // Negating the time sorts the newest first, and equal times fall back to key order so the
        // result is deterministic.
        list.sort(Comparator.<Map.Entry<String, DisabledEndpointInfo>>comparingLong(
                e -> -e.getValue().getDisabledTime()).thenComparing(Map.Entry::getKey));
        Map<String, DisabledEndpointInfo> res = new LinkedHashMap<>();
        for (Map.Entry<String, DisabledEndpointInfo> e : list) {
            res.put(e.getKey(), e.getValue());
        }
        return res;
    }

    @Override
    public List<DisabledEndpointInfo> getDisabledEndpoints() {
        return new ArrayList<>(disabled().values());
    }

    @Override
    public synchronized void enableEndPoint(IpAddress ip, MacAddress mac) {
        Check.notNull(ip, "Parameter ipAddress must not be null");
        Check.notNull(mac, "Parameter macAddress must not be null");
        // The lookup succeeds only if this text equals the record's endPointKey().
        String key = ip.toShortString() + "_" + mac;
        DisabledEndpointInfo info = disabled().get(key);
        if (info == null) {
            throw new NotFoundException("End point " + ip.toShortString() + " " + mac
                    + " is not blocked");
        }
        // The record's time is stored rather than the current time, so that a later record can
        // quarantine the end point again.
        enabled.put(key, info.getDisabledTime());
        LOG.info("End point {} {} enabled", ip.toShortString(), mac);
    }

    @Override
    public synchronized void enableBlockedEndpoints() {
        for (Map.Entry<String, DisabledEndpointInfo> e : disabled().entrySet()) {
            enabled.put(e.getKey(), e.getValue().getDisabledTime());
        }
        LOG.info("All blocked end points enabled");
    }

    @Override
    public ExceptionEndPointService getExceptionEntryManager() {
        return exceptions;
    }
}
