package com.hp.sdn.app.sentinel.stats;

import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.time.Instant;
import java.time.format.DateTimeParseException;

/**
 * One DNS request as recorded by the capture side, one line of the records file:
 * {@code time node vlan clientIp clientMac user domain [category action]}, separated by blanks.
 * The time is an ISO-8601 instant, the user is {@code -} when unknown; a blocked request also
 * carries its threat category and the action taken ({@code block}, {@code redirect},
 * {@code monitor} or {@code allow}).
 */
public final class DnsRecord {

    private final long time;
    private final IpAddress node;
    private final int vlan;
    private final IpAddress ip;
    private final MacAddress mac;
    private final String user;
    private final String domain;
    private final String category;
    private final Entry.Action action;

    private DnsRecord(String[] f) {
        try {
            time = Instant.parse(f[0]).toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Invalid time: " + f[0], e);
        }
        node = IpAddress.valueOf(f[1]);
        vlan = Integer.parseInt(f[2]);
        ip = IpAddress.valueOf(f[3]);
        mac = MacAddress.valueOf(f[4]);
        user = f[5];
        domain = f[6];
        category = f.length > 7 ? f[7] : null;
        action = f.length > 7 ? action(f[8]) : null;
    }

    /**
     * Parses one line of the records file.
     *
     * @throws IllegalArgumentException if the line does not hold a record
     */
    public static DnsRecord parse(String line) {
        String[] fields = line.trim().split("\\s+");
        if (fields.length != 7 && fields.length != 9) {
            throw new IllegalArgumentException("Expected 7 or 9 fields, found " + fields.length);
        }
        return new DnsRecord(fields);
    }

    private static Entry.Action action(String name) {
        for (Entry.Action a : Entry.Action.values()) {
            if (a.getAction().equalsIgnoreCase(name)) {
                return a;
            }
        }
        throw new IllegalArgumentException("Unknown action: " + name);
    }

    public long time() {
        return time;
    }

    public IpAddress node() {
        return node;
    }

    public int vlan() {
        return vlan;
    }

    public IpAddress ip() {
        return ip;
    }

    public MacAddress mac() {
        return mac;
    }

    public String user() {
        return user;
    }

    public String domain() {
        return domain;
    }

    /** @return the threat category, null for a request that was not blocked */
    public String category() {
        return category;
    }

    /** @return the action taken on a blocked request, null otherwise */
    public Entry.Action action() {
        return action;
    }

    /** A blocked (malicious) request: one with a threat category. */
    public boolean isMalicious() {
        return category != null;
    }

    /** Blocking or redirecting a request quarantines its end point. */
    public boolean quarantines() {
        return action == Entry.Action.BLOCK || action == Entry.Action.REDIRECT;
    }

    /** The end point as "ip_mac", the form the statistics resource uses as a user id. */
    public String endPointKey() {
        return ip.toShortString() + "_" + mac;
    }
}
