/*
 * Holds one blocked endpoint's IP and MAC addresses, the resolver action applied to it and when
 * that happened. All values are fixed at construction and none is checked.
 */
package com.hp.sdn.app.sentinel.model.dt;

import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

/**
 * An endpoint that was blocked, the action taken and when (milliseconds since the epoch).
 */
public class DisabledEndpointInfo {

    private final IpAddress ip;
    private final MacAddress mac;
    private final Entry.Action action;
    /**
     * Milliseconds since the epoch, as a primitive, so an absent time cannot be expressed except
     * by a value such as 0.
     */
    private final long disabledTime;

    public DisabledEndpointInfo(IpAddress ip, MacAddress mac, Entry.Action action, long disabledTime) {
        this.ip = ip;
        this.mac = mac;
        this.action = action;
        this.disabledTime = disabledTime;
    }

    public IpAddress getIp() {
        return ip;
    }

    public MacAddress getMac() {
        return mac;
    }

    public Entry.Action getAction() {
        return action;
    }

    public long getDisabledTime() {
        return disabledTime;
    }
}
