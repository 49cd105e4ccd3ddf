package com.hp.sdn.app.sentinel.api.dm;

import com.hp.sdn.app.sentinel.data.Result;
import com.hp.sdn.app.sentinel.model.DataPath;
import com.hp.sdn.app.sentinel.model.NetworkDevice;
import com.hp.sdn.app.sentinel.model.QuarantinePropsInfo;
import com.hp.sdn.app.sentinel.model.SnmpKey;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.tuple.Triplet;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * The network devices and data paths the application manages, their credentials and service
 * insertion state, and the quarantine settings.
 */
public interface DeviceManagement {

    Set<NetworkDevice> getDevices();

    Set<DataPath> getDataPaths();

    /** @return whether inspection is enabled on the data path */
    boolean isEnabled(String dpId);

    /** @return whether inspection is enabled for the VLAN on the data path */
    boolean isEnabled(String dpId, int vlanId);

    List<SnmpKey> getDeviceSecurityInfo();

    void addDeviceSecurityInfo(SnmpKey key);

    void updateDeviceSecurityInfo(String entryId, SnmpKey key);

    void removeDeviceSecurityInfo(String entryId);

    QuarantinePropsInfo getQuarantinePropsInfo();

    void setQuarantinePropsInfo(QuarantinePropsInfo props);

    Set<NetworkDevice> getSISupportedDevices();

    /** @return the global service insertion status */
    boolean getSIStatus();

    /** Sets the global service insertion status; the future gives the result per device. */
    Future<List<Result<NetworkDevice>>> setGlobalSIStatus(boolean enabled);

    void enableSI(NetworkDevice device);

    void disableSI(NetworkDevice device);

    /** @return (name, IP, MAC) of the controller NIC that terminates the tunnels, or null */
    Triplet<String, IpAddress, MacAddress> getTunnelTerminatingNic();

    /** Changes the tunnel terminating NIC; the future gives the result per device. */
    Future<List<Result<NetworkDevice>>> changeTunnelTerminationNic(Triplet<String, IpAddress, MacAddress> nic);
}
