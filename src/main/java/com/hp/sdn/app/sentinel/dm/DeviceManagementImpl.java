/*
 * Serves device, data path, SNMP key and service insertion data by combining a JSON inventory file
 * with state held in this object. load() parses the file only when its modification time or size
 * changes and otherwise returns the cached list. getDevices() passes each device through
 * current(), which marks its data paths as SNMP-configured when a key's address matches the device
 * and replaces its SI status with any value set here. Inspection on/off arrives as
 * SystemStatusChangeEvent through the event-bus registration made in activate(), and both
 * isEnabled methods answer from those maps. Every public method is synchronized on the instance,
 * so these maps and the cache fields are read and changed under one lock.
 */
package com.hp.sdn.app.sentinel.dm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.Subscribe;
import com.hp.sdn.app.sentinel.api.dm.DeviceManagement;
import com.hp.sdn.app.sentinel.config.ConfigProperties;
import com.hp.sdn.app.sentinel.data.Result;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.exceptions.CompletionException.FailureReason;
import com.hp.sdn.app.sentinel.messages.SystemStatusChangeEvent;
import com.hp.sdn.app.sentinel.model.DataPath;
import com.hp.sdn.app.sentinel.model.NetworkDevice;
import com.hp.sdn.app.sentinel.model.QuarantinePropsInfo;
import com.hp.sdn.app.sentinel.model.SnmpKey;
import com.hp.sdn.app.sentinel.model.Vlan;
import com.hp.sdn.app.sentinel.model.dt.DataPathCurrentMode;
import com.hp.sdn.app.sentinel.model.dt.DataPathSupportedChannels;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContextImpl;
import com.hp.sdn.app.sentinel.utils.Check;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.tuple.Triplet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Device management: the network devices and data paths come from the inventory file
 * {@value #INVENTORY_FILE} in the data directory (written by the network side, re-read when it
 * changes; format in the README); what is changed through the REST API (inspection state,
 * service insertion, the tunnel-terminating NIC, SNMP keys, quarantine settings) is kept in
 * memory while the program runs.
 */
@Component(immediate = true)
@Service(DeviceManagement.class)
public class DeviceManagementImpl implements DeviceManagement {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceManagementImpl.class);

    static final String INVENTORY_FILE = "inventory.json";
    static final String DEFAULT_NIC = "default";
    /**
     * This text goes into a Result for a device none of whose data paths is connected, and it
     * starts the exception message in setSI.
     */
    static final String NOT_CONNECTED = "Device is not connected";
    /**
     * Used as the first argument of the initial quarantine settings built in activate().
     */
    static final int DEFAULT_TTL = 300;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Reference
    private ApplicationContext applicationContext;

    private final File inventoryFile = new File(ConfigProperties.dataDirectory(), INVENTORY_FILE);
    /**
     * These hold the file's time and size at the last load() attempt, and -1 forces the first call
     * to read it. They are updated before parsing, so a file that fails to parse is not read again
     * until it changes.
     */
    private long readTime = -1;
    private long readSize = -1;
    /**
     * Last inventory that parsed in full; empty until a readable file exists.
     */
    private List<NetworkDevice> inventory = Collections.emptyList();

    /**
     * Switch-wide inspection state per data path id, set by status events; a missing entry means
     * enabled.
     */
    private final Map<String, Boolean> switchActive = new HashMap<>();
    /**
     * For each data path id, the inspection state per VLAN id. It overrides the switch-wide value
     * for that VLAN.
     */
    private final Map<String, Map<Integer, Boolean>> vlanActive = new HashMap<>();
    /**
     * SI status per device id set through this class; current() prefers it to the inventory's
     * siStatus.
     */
    private final Map<String, Boolean> siStatus = new HashMap<>();
    /**
     * LinkedHashMap keeps insertion order, so getDeviceSecurityInfo lists keys in the order they
     * were added.
     */
    private final Map<String, SnmpKey> keys = new LinkedHashMap<>();
    private boolean globalSi;
    /**
     * Null means the default NIC, both initially and after changeTunnelTerminationNic receives the
     * name "default".
     */
    private Triplet<String, IpAddress, MacAddress> nic;
    private QuarantinePropsInfo quarantine;

    /**
     * Sets default quarantine settings and registers for status events. Because of the cast, the
     * injected context must be an ApplicationContextImpl, or activation fails with
     * ClassCastException.
     */
    @Activate
    protected void activate() {
        // Both redirect addresses start as the local address, with NXDOMAIN responses, an internal
        // server and no allowed IPs.
        IpAddress local = ApplicationContextImpl.localAddress();
        quarantine = new QuarantinePropsInfo(DEFAULT_TTL, QuarantinePropsInfo.ResponseType.NXDOMAIN,
                QuarantinePropsInfo.ServerType.INTERNAL, local, local, new HashSet<IpAddress>());
        ((ApplicationContextImpl) applicationContext).subscribe(this);
    }

    @Deactivate
    protected void deactivate() {
        ((ApplicationContextImpl) applicationContext).unsubscribe(this);
    }

    /** Applies the inspection changes posted by the devices resource. */
    @Subscribe
    public synchronized void onStatusChange(SystemStatusChangeEvent event) {
        // Events without a device, and DNS inspection events, are ignored. Every other type is
        // treated as inspection on/off for a switch or one of its VLANs.
        if (event.deviceId == null || event.type == SystemStatusChangeEvent.Type.DNS_INSPECTION_STATUS) {
            return;
        }
        // parseBoolean gives false for anything but "true" in any case, so a null or unexpected
        // value turns inspection off.
        boolean active = Boolean.parseBoolean(event.value);
        // With no VLAN the change covers the whole switch. Its VLAN overrides are dropped so that
        // every VLAN then follows the new switch value.
        if (event.vlanId == null) {
            switchActive.put(event.deviceId, active);
            vlanActive.remove(event.deviceId);
            return;
        }
        int vid;
        try {
            // The VLAN id is trimmed; one that is still not a number is logged and the event is
            // dropped without changing any state.
            vid = Integer.parseInt(event.vlanId.trim());
        } catch (NumberFormatException e) {
            LOG.warn("Ignoring status change of invalid VLAN {}", event.vlanId);
            return;
        }
        Set<String> dpIds = new HashSet<>();
        dpIds.add(event.deviceId);
        // An entire-VLAN change also reaches every data path in the inventory that has this VLAN
        // as a member. For example, with VLAN 10 on data paths a and b and event device a, both
        // vlanActive[a][10] and vlanActive[b][10] are set.
        if (event.type == SystemStatusChangeEvent.Type.ENTIRE_VLAN_STATUS) {
            for (NetworkDevice nd : load()) {
                for (DataPath dp : nd.getDataPaths()) {
                    if (dp.getMemberVlans().contains(new Vlan(vid, null))) {
                        dpIds.add(dp.getDpId());
                    }
                }
            }
        }
        for (String dpId : dpIds) {
            // The inner map is created on the first VLAN change for a data path.
            vlanActive.computeIfAbsent(dpId, k -> new HashMap<>()).put(vid, active);
        }
    }

    @Override
    public synchronized Set<NetworkDevice> getDevices() {
        Set<NetworkDevice> devices = new LinkedHashSet<>();
        for (NetworkDevice nd : load()) {
            // Each device is rebuilt by current(), so callers get new objects with the stored
            // state applied, never the cached inventory objects.
            devices.add(current(nd));
        }
        return devices;
    }

    @Override
    public synchronized Set<DataPath> getDataPaths() {
        Set<DataPath> dps = new LinkedHashSet<>();
        for (NetworkDevice nd : getDevices()) {
            dps.addAll(nd.getDataPaths());
        }
        return dps;
    }

    @Override
    public synchronized boolean isEnabled(String dpId) {
        // A data path that has had no switch-wide event counts as enabled.
        return switchActive.getOrDefault(dpId, Boolean.TRUE);
    }

    @Override
    public synchronized boolean isEnabled(String dpId, int vlanId) {
        Boolean v = vlanActive.getOrDefault(dpId, Collections.emptyMap()).get(vlanId);
        // Lookup order is the VLAN entry, then the switch value, then enabled. For example, with
        // the switch off and VLAN 20 on, VLAN 20 gives true and every other VLAN gives false.
        return v != null ? v : isEnabled(dpId);
    }

    @Override
    public synchronized List<SnmpKey> getDeviceSecurityInfo() {
        // Returns a new list, so callers cannot change the stored keys through it.
        return new ArrayList<>(keys.values());
    }

    @Override
    public synchronized void addDeviceSecurityInfo(SnmpKey key) {
        Check.notNull(key, "Parameter key is required");
        if (keys.containsKey(key.getEntryId())) {
            throw new CompletionException(FailureReason.CONFLICT,
                    "SNMP key " + key.getEntryId() + " already exists");
        }
        keys.put(key.getEntryId(), key);
    }

    @Override
    public synchronized void updateDeviceSecurityInfo(String entryId, SnmpKey key) {
        Check.notNull(key, "Parameter key is required");
        // An unknown entry id throws IllegalArgumentException before anything is changed.
        SnmpKey old = existing(entryId);
        // The entry id from the argument replaces any id in the body. A null password keeps the
        // stored one, so an update need not resend the secrets.
        keys.put(entryId, new SnmpKey(entryId, key.getIpAddress(), key.getUserName(),
                key.getAuthProtocol(), orOld(key.getAuthPassword(), old.getAuthPassword()),
                key.getPrivacyProtocol(), orOld(key.getPrivacyPassword(), old.getPrivacyPassword())));
    }

    @Override
    public synchronized void removeDeviceSecurityInfo(String entryId) {
        // The existence check comes first, so an unknown id is an error rather than a silent
        // no-op.
        existing(entryId);
        keys.remove(entryId);
    }

    private SnmpKey existing(String entryId) {
        SnmpKey old = keys.get(entryId);
        if (old == null) {
            throw new IllegalArgumentException("Parameter snmpId " + entryId + " is unknown");
        }
        return old;
    }

    private static String orOld(String value, String old) {
        return value == null ? old : value;
    }

    /** @return a copy, so a request that fails half way changes nothing */
    @Override
    public synchronized QuarantinePropsInfo getQuarantinePropsInfo() {
        return copy(quarantine);
    }

    @Override
    public synchronized void setQuarantinePropsInfo(QuarantinePropsInfo props) {
        Check.notNull(props, "Parameter props is required");
        quarantine = copy(props);
    }

    private static QuarantinePropsInfo copy(QuarantinePropsInfo p) {
        // The allowed-IP set is copied into a new HashSet, so changes to the caller's set and to
        // the stored one stay apart. The other fields are passed along as they are.
        return new QuarantinePropsInfo(p.getTtl(), p.getResType(), p.getServerType(),
                p.getBlackListredirectIp(), p.getGreyListredirectIp(), new HashSet<>(p.getAllowedIps()));
    }

    @Override
    public synchronized Set<NetworkDevice> getSISupportedDevices() {
        Set<NetworkDevice> devices = new LinkedHashSet<>();
        for (NetworkDevice nd : getDevices()) {
            if (nd.isSiSupported()) {
                devices.add(nd);
            }
        }
        return devices;
    }

    @Override
    public synchronized boolean getSIStatus() {
        return globalSi;
    }

    /** Sets the status on every supported device; a device that is not connected fails. */
    @Override
    public synchronized Future<List<Result<NetworkDevice>>> setGlobalSIStatus(boolean enabled) {
        // The global flag is stored even when some devices fail. Only connected devices get the
        // per-device status, and the returned future is already complete.
        globalSi = enabled;
        List<Result<NetworkDevice>> results = new ArrayList<>();
        for (NetworkDevice nd : getSISupportedDevices()) {
            if (isConnected(nd)) {
                siStatus.put(nd.getId(), enabled);
            }
            results.add(new Result<>(nd, isConnected(nd) ? null : NOT_CONNECTED));
        }
        return CompletableFuture.completedFuture(results);
    }

    @Override
    public synchronized void enableSI(NetworkDevice device) {
        setSI(device, true);
    }

    @Override
    public synchronized void disableSI(NetworkDevice device) {
        setSI(device, false);
    }

    /**
     * Shared by enableSI and disableSI: a device with no connected data path is refused with
     * INVALID, and its status is left unchanged.
     */
    private void setSI(NetworkDevice device, boolean enabled) {
        Check.notNull(device, "Parameter device is required");
        if (!isConnected(device)) {
            throw new CompletionException(FailureReason.INVALID, NOT_CONNECTED + ": " + device.getId());
        }
        siStatus.put(device.getId(), enabled);
    }

    @Override
    public synchronized Triplet<String, IpAddress, MacAddress> getTunnelTerminatingNic() {
        return nic;
    }

    /** Stores the NIC ("default" resets it); every connected supported device takes it. */
    @Override
    public synchronized Future<List<Result<NetworkDevice>>> changeTunnelTerminationNic(
            Triplet<String, IpAddress, MacAddress> nic) {
        Check.notNull(nic, "Parameter nic is required");
        // Only the name decides a reset: any triplet whose first element is "default" clears the
        // stored NIC, whatever its addresses are.
        this.nic = DEFAULT_NIC.equals(nic.getFirst()) ? null : nic;
        List<Result<NetworkDevice>> results = new ArrayList<>();
        for (NetworkDevice nd : getSISupportedDevices()) {
            // This only records the NIC and reports whether each supported device is connected; no
            // per-device state is stored here.
            results.add(new Result<>(nd, isConnected(nd) ? null : NOT_CONNECTED));
        }
        return CompletableFuture.completedFuture(results);
    }

    private static boolean isConnected(NetworkDevice nd) {
        // A device counts as connected when at least one of its data paths is connected; a device
        // with no data paths is not connected.
        for (DataPath dp : nd.getDataPaths()) {
            if (dp.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /** The device as read from the inventory, with the state kept here applied. */
    private NetworkDevice current(NetworkDevice nd) {
        boolean snmp = false;
        // The device is SNMP-configured when any key's trimmed address equals the device address
        // in short string form. A key or device without an address never matches.
        for (SnmpKey key : keys.values()) {
            snmp |= key.getIpAddress() != null && nd.getIpAddress() != null
                    && key.getIpAddress().trim().equals(nd.getIpAddress().toShortString());
        }
        Set<DataPath> dps = new LinkedHashSet<>();
        for (DataPath dp : nd.getDataPaths()) {
            // Each data path is copied with only the SNMP flag replaced, since parse() always
            // stores it as false.
            dps.add(new DataPath(dp.getId(), dp.getDpId(), dp.getNdDbId(), dp.isConnected(),
                    dp.isConnectionReliable(), snmp, dp.getProtoVersion(), dp.getSupportedChannels(),
                    dp.getCurrentMode(), dp.getDisableReason(), dp.getMemberVlans()));
        }
        // SI status set through this class wins; otherwise the inventory's value is kept.
        return new NetworkDevice(nd.getId(), nd.getIpAddress(), nd.getMacAddress(), nd.getMfr(),
                nd.getModel(), nd.getFirmware(), nd.isSiSupported(),
                siStatus.getOrDefault(nd.getId(), nd.getSiStatus()), nd.getTunnelStatus(), dps);
    }

    /** The inventory, read again when the file changed; a file that cannot be read keeps the last one. */
    private List<NetworkDevice> load() {
        // File.lastModified and length return 0 for a missing file. A file that disappears
        // therefore counts as a change and yields an empty inventory, and once it is gone later
        // calls hit the cache.
        long time = inventoryFile.lastModified();
        long size = inventoryFile.length();
        if (time == readTime && size == readSize) {
            return inventory;
        }
        readTime = time;
        readSize = size;
        if (!inventoryFile.isFile()) {
            inventory = Collections.emptyList();
            return inventory;
        }
        try {
            // inventory is assigned only after parse() returns, so an error anywhere in the file,
            // such as a missing required field or unknown enum text, keeps the whole previous list
            // instead of a partial one.
            inventory = parse(MAPPER.readTree(Files.readAllBytes(inventoryFile.toPath())));
            LOG.info("Read {} network devices from {}", inventory.size(), inventoryFile);
        } catch (IOException | RuntimeException e) {
            LOG.error("Unable to read the inventory {}: {}", inventoryFile, e.getMessage());
        }
        return inventory;
    }

    static List<NetworkDevice> parse(JsonNode root) {
        List<NetworkDevice> devices = new ArrayList<>();
        // path() returns a missing node for an absent field, which iterates as empty, so a file
        // without "devices" or a device without "dataPaths" gives no entries instead of failing.
        for (JsonNode d : root.path("devices")) {
            String id = required(d, "id");
            Set<DataPath> dps = new LinkedHashSet<>();
            for (JsonNode p : d.path("dataPaths")) {
                String dpId = required(p, "dpId");
                Set<DataPathSupportedChannels> channels = new LinkedHashSet<>();
                for (JsonNode c : p.path("channels")) {
                    // Channel names are upper-cased before valueOf, so any letter case works. An
                    // unknown name throws IllegalArgumentException, which aborts the whole load.
                    channels.add(DataPathSupportedChannels.valueOf(c.asText().toUpperCase(Locale.ROOT)));
                }
                Set<Vlan> vlans = new LinkedHashSet<>();
                for (JsonNode v : p.path("vlans")) {
                    vlans.add(new Vlan(Integer.parseInt(required(v, "id")), v.path("name").asText(null)));
                }
                // Mode defaults to NORMAL when absent; like channels, unknown text aborts the
                // load.
                DataPathCurrentMode mode = DataPathCurrentMode.valueOf(
                        p.path("mode").asText("NORMAL").toUpperCase(Locale.ROOT));
                // The dpId serves as both the data path's id and its dpId, the device id is
                // recorded as its owner, and the SNMP flag starts false for current() to set.
                dps.add(new DataPath(dpId, dpId, id, p.path("connected").asBoolean(),
                        p.path("connectionReliable").asBoolean(), false, p.path("protocol").asText(null),
                        channels, mode, p.path("disableReason").asText("Unknown"), vlans));
            }
            // IP and MAC addresses are required and parsed, and tunnel status defaults to
            // NOT_CONFIGURED.
            devices.add(new NetworkDevice(id, IpAddress.valueOf(required(d, "ipAddress")),
                    MacAddress.valueOf(required(d, "macAddress")), d.path("manufacturer").asText(null),
                    d.path("model").asText(null), d.path("firmware").asText(null),
                    d.path("siSupported").asBoolean(), d.path("siStatus").asBoolean(),
                    NetworkDevice.TunnelStatus.valueOf(
                            d.path("tunnelStatus").asText("NOT_CONFIGURED").toUpperCase(Locale.ROOT)),
                    dps));
        }
        return devices;
    }

    private static String required(JsonNode node, String field) {
        // A field that is absent gives null here. An empty text is rejected as well, so "" cannot
        // stand in for an id or address.
        String value = node.path(field).asText(null);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("missing " + field + " in " + node);
        }
        return value;
    }
}
