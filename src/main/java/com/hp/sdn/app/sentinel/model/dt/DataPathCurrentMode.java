package com.hp.sdn.app.sentinel.model.dt;

/**
 * What the application currently does with a data path's traffic.
 */
public enum DataPathCurrentMode {
    /** Inspection switched off, e.g. after a failure. */
    DISABLED,
    /** Traffic passes without inspection. */
    NORMAL,
    /** DNS traffic is mirrored to the controller and only observed. */
    AUDITING,
    /** DNS traffic is inspected inline through OpenFlow. */
    INSPECTING_OF,
    /** DNS traffic is inspected inline through service insertion tunnels. */
    INSPECTING_SI
}
