/*
 * Holds the SNMPv3 user, the authentication and privacy protocol names and their passwords for one
 * device address, all as plain strings fixed at construction. There is no toString override, so
 * printing an instance shows only the class name and hash, not the passwords. A null or empty
 * entry id becomes a random UUID string.
 */
package com.hp.sdn.app.sentinel.model;

import java.util.UUID;

/**
 * SNMPv3 credentials for reaching a device; an empty entry id gets a new random id.
 */
public class SnmpKey {

    private final String entryId;
    private final String ipAddress;
    private final String userName;
    private final String authProtocol;
    private final String authPassword;
    private final String privacyProtocol;
    private final String privacyPassword;

    public SnmpKey(String entryId, String ipAddress, String userName, String authProtocol,
                   String authPassword, String privacyProtocol, String privacyPassword) {
        // Both null and "" lead to a new id, so re-creating a key without its entry id gives a
        // different entry.
        this.entryId = (entryId == null || entryId.isEmpty()) ? UUID.randomUUID().toString() : entryId;
        this.ipAddress = ipAddress;
        this.userName = userName;
        this.authProtocol = authProtocol;
        this.authPassword = authPassword;
        this.privacyProtocol = privacyProtocol;
        this.privacyPassword = privacyPassword;
    }

    public String getEntryId() {
        return entryId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getUserName() {
        return userName;
    }

    public String getAuthProtocol() {
        return authProtocol;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public String getPrivacyProtocol() {
        return privacyProtocol;
    }

    public String getPrivacyPassword() {
        return privacyPassword;
    }
}
