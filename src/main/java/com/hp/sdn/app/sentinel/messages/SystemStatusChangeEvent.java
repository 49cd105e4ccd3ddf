package com.hp.sdn.app.sentinel.messages;

/**
 * Posted when DNS inspection is switched on or off, for the whole system, a device, or a VLAN.
 */
public class SystemStatusChangeEvent {

    /** What changed. */
    public enum Type {
        DNS_INSPECTION_STATUS, DEVICE_VLAN_STATUS, ENTIRE_VLAN_STATUS
    }

    public final Type type;
    /** The device id, or null for a system change. */
    public final String deviceId;
    /** The VLAN id, or null when the whole device or system changes. */
    public final String vlanId;
    /** The new status: "true" (enabled) or "false". */
    public final String value;

    public SystemStatusChangeEvent(Type type, String value) {
        this(type, null, null, value);
    }

    public SystemStatusChangeEvent(Type type, String deviceId, boolean enabled) {
        this(type, deviceId, null, String.valueOf(enabled));
    }

    public SystemStatusChangeEvent(Type type, String deviceId, String vlanId, boolean enabled) {
        this(type, deviceId, vlanId, String.valueOf(enabled));
    }

    private SystemStatusChangeEvent(Type type, String deviceId, String vlanId, String value) {
        this.type = type;
        this.deviceId = deviceId;
        this.vlanId = vlanId;
        this.value = value;
    }
}
