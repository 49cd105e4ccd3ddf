/*
 * Holds a switch's address, make, firmware, service insertion flags, tunnel state and its data
 * paths, all fixed at construction. Equality and hashing use only id, so the same device read
 * twice with changed firmware or tunnel state still compares equal. The data path set is kept as
 * passed, without a copy; since DataPath equality uses dpId, a hash-based set holds each data path
 * once.
 */
package com.hp.sdn.app.sentinel.model;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.Set;

/**
 * A network device (switch) with its data paths and service insertion state.
 */
public class NetworkDevice {

    /** State of the service insertion tunnels of a device. */
    public enum TunnelStatus {
        /**
         * Each constant carries the text returned by getStatusString, e.g. DOWN gives "Tunnels
         * Down" and NOT_CONFIGURED gives "Tunnels Not Configured".
         */
        UP("Tunnels Up"), DOWN("Tunnels Down"), NOT_CONFIGURED("Tunnels Not Configured");

        private final String statusString;

        TunnelStatus(String statusString) {
            this.statusString = statusString;
        }

        public String getStatusString() {
            return statusString;
        }
    }

    private final String id;
    private final IpAddress ipAddress;
    private final MacAddress macAddress;
    private final String mfr;
    private final String model;
    private final String firmware;
    private final boolean siSupported;
    private final boolean siStatus;
    private final TunnelStatus tunnelStatus;
    /**
     * Kept as passed, so changes the caller makes to the set show through getDataPaths.
     */
    private final Set<DataPath> dataPaths;

    public NetworkDevice(String id, IpAddress ipAddress, MacAddress macAddress, String mfr,
                         String model, String firmware, boolean siSupported, boolean siStatus,
                         TunnelStatus tunnelStatus, Set<DataPath> dataPaths) {
        this.id = id;
        this.ipAddress = ipAddress;
        this.macAddress = macAddress;
        this.mfr = mfr;
        this.model = model;
        this.firmware = firmware;
        this.siSupported = siSupported;
        this.siStatus = siStatus;
        this.tunnelStatus = tunnelStatus;
        this.dataPaths = dataPaths;
    }

    public String getId() {
        return id;
    }

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public MacAddress getMacAddress() {
        return macAddress;
    }

    public String getMfr() {
        return mfr;
    }

    public String getModel() {
        return model;
    }

    public String getFirmware() {
        return firmware;
    }

    public boolean isSiSupported() {
        return siSupported;
    }

    public boolean getSiStatus() {
        return siStatus;
    }

    public TunnelStatus getTunnelStatus() {
        return tunnelStatus;
    }

    public Set<DataPath> getDataPaths() {
        return dataPaths;
    }

    @Override
    public boolean equals(Object o) {
        // Compares id alone; addresses, flags and data paths play no part, and a null id on this
        // object throws NullPointerException.
        return o instanceof NetworkDevice && ((NetworkDevice) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, because it hashes the same id string.
        return id.hashCode();
    }
}
