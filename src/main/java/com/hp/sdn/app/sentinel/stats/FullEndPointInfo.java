package com.hp.sdn.app.sentinel.stats;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

/**
 * An end point (IP and MAC address) with the user and group it is mapped to.
 */
public class FullEndPointInfo {

    private final IpAddress ip;
    private final MacAddress mac;
    private final String userName;
    private final String groupName;

    public FullEndPointInfo(IpAddress ip, MacAddress mac, String userName, String groupName) {
        this.ip = ip;
        this.mac = mac;
        this.userName = userName;
        this.groupName = groupName;
    }

    public IpAddress getIp() {
        return ip;
    }

    public MacAddress getMac() {
        return mac;
    }

    public String getUserName() {
        return userName;
    }

    public String getGroupName() {
        return groupName;
    }
}
