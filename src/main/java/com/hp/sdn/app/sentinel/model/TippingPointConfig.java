/*
 * Holds the reputation download settings: check interval, access key, proxy switch, proxy host and
 * port, and the base URL, all fixed at construction. Nothing here checks the values; a proxy port
 * is kept even when proxyEnabled is false.
 */
package com.hp.sdn.app.sentinel.model;

/**
 * Settings for downloading the TippingPoint reputation database.
 */
public class TippingPointConfig {

    private final long checkInterval;
    private final boolean proxyEnabled;
    private final String key;
    private final String proxyServer;
    private final int proxyPort;
    private final String baseUrl;

    public TippingPointConfig(long checkInterval, boolean proxyEnabled, String key,
                              String proxyServer, int proxyPort, String baseUrl) {
        this.checkInterval = checkInterval;
        this.proxyEnabled = proxyEnabled;
        this.key = key;
        this.proxyServer = proxyServer;
        this.proxyPort = proxyPort;
        this.baseUrl = baseUrl;
    }

    public long getCheckInterval() {
        return checkInterval;
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public String getKey() {
        return key;
    }

    public String getProxyServer() {
        return proxyServer;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** The key is not shown, since this text goes to the audit log. */
    @Override
    public String toString() {
        // The key shows as "..." when set, and as nothing when it is null or empty, so the log
        // still tells whether a key exists.
        return "TippingPointConfig[checkInterval=" + checkInterval + ", proxyEnabled=" +
               proxyEnabled + ", proxyServer=" + proxyServer + ", proxyPort=" + proxyPort +
               ", baseUrl=" + baseUrl + ", key=" + (key == null || key.isEmpty() ? "" : "...") + "]";
    }
}
