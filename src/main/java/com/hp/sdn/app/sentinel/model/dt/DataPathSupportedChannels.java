package com.hp.sdn.app.sentinel.model.dt;

/**
 * Ways a data path can hand DNS traffic to the application.
 */
public enum DataPathSupportedChannels {
    SERVICE_INSERTION, OPEN_FLOW, MIRROR
}
