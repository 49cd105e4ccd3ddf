package com.hp.sdn.app.sentinel.notif.arcsight;

/**
 * Where ArcSight events are sent: server, port and connection type ("UDP" or "TCP"), and whether
 * sending is enabled.
 */
public class ArcsightConfig {

    private final String serverIp;
    private final int port;
    private final String connectionType;
    private boolean enabled;

    public ArcsightConfig(String serverIp, int port, String connectionType, boolean enabled) {
        this.serverIp = serverIp;
        this.port = port;
        this.connectionType = connectionType;
        this.enabled = enabled;
    }

    public String getServerIp() {
        return serverIp;
    }

    public int getPort() {
        return port;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setIsEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Tells whether server, port and connection type are all set. */
    public boolean isConfigComplete() {
        return serverIp != null && !serverIp.isEmpty() && port > 0 && connectionType != null;
    }
}
