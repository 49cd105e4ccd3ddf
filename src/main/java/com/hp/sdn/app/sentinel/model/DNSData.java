package com.hp.sdn.app.sentinel.model;

/**
 * Number of DNS requests seen in the interval starting at a time (milliseconds since the epoch).
 */
public class DNSData {

    private final long time;
    private final long dnsCount;

    public DNSData(long time, long dnsCount) {
        this.time = time;
        this.dnsCount = dnsCount;
    }

    public long getTime() {
        return time;
    }

    public long getDNSCount() {
        return dnsCount;
    }
}
