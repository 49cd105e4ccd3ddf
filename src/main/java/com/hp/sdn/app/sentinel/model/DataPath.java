/*
 * Holds one data path's identity, connection flags, protocol version, channels, current mode and
 * member VLANs, all set once in the constructor and never changed. Equality and hashing use only
 * dpId. Two records with different ids, flags or modes but the same dpId therefore count as the
 * same data path, for example in the data path set of a NetworkDevice. The two sets are kept as
 * passed, without a copy, so a caller that changes them later changes this object too.
 */
package com.hp.sdn.app.sentinel.model;

import com.hp.sdn.app.sentinel.model.dt.DataPathCurrentMode;
import com.hp.sdn.app.sentinel.model.dt.DataPathSupportedChannels;

import java.util.Set;

/**
 * An OpenFlow data path (switch instance) and the state the application keeps about it.
 */
public class DataPath {

    private final String id;
    private final String dpId;
    private final String ndDbId;
    private final boolean connected;
    private final boolean connectionReliable;
    private final boolean snmpCredentials;
    private final String protoVersion;
    private final Set<DataPathSupportedChannels> supportedChannels;
    private final DataPathCurrentMode currentMode;
    private final String disableReason;
    /**
     * Because Vlan equality uses only vlanId, a hash-based set here holds at most one entry per
     * VLAN number, whatever the names.
     */
    private final Set<Vlan> memberVlans;

    /**
     * @param id record id
     * @param dpId data path id, e.g. "00:00:00:00:00:00:00:01"
     * @param ndDbId id of the network device the data path belongs to
     */
    public DataPath(String id, String dpId, String ndDbId, boolean connected,
                    boolean connectionReliable, boolean snmpCredentials, String protoVersion,
                    Set<DataPathSupportedChannels> supportedChannels,
                    DataPathCurrentMode currentMode, String disableReason, Set<Vlan> memberVlans) {
        this.id = id;
        this.dpId = dpId;
        this.ndDbId = ndDbId;
        this.connected = connected;
        this.connectionReliable = connectionReliable;
        this.snmpCredentials = snmpCredentials;
        this.protoVersion = protoVersion;
        this.supportedChannels = supportedChannels;
        this.currentMode = currentMode;
        this.disableReason = disableReason;
        this.memberVlans = memberVlans;
    }

    public String getId() {
        return id;
    }

    public String getDpId() {
        return dpId;
    }

    public String getNdDbId() {
        return ndDbId;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnectionReliable() {
        return connectionReliable;
    }

    public boolean hasSNMPCredentials() {
        return snmpCredentials;
    }

    public String getProtoVersion() {
        return protoVersion;
    }

    public Set<DataPathSupportedChannels> getSupportedChannels() {
        return supportedChannels;
    }

    public DataPathCurrentMode getCurrentMode() {
        return currentMode;
    }

    public String getDisableReason() {
        return disableReason;
    }

    public Set<Vlan> getMemberVlans() {
        return memberVlans;
    }

    @Override
    public boolean equals(Object o) {
        // Compares dpId alone, so a record read back later with other flags or another mode still
        // matches the earlier one; a null dpId on this object throws NullPointerException.
        return o instanceof DataPath && ((DataPath) o).dpId.equals(dpId);
    }

    @Override
    public int hashCode() {
        // Hashes the same dpId string that equals compares, so equal data paths always get equal
        // hash codes.
        return dpId.hashCode();
    }
}
