// Stand-in for the SDN controller SDK: com.hp.sdn.auditlog.AuditLogEntry.
package com.hp.sdn.auditlog;

import com.hp.api.Id;
import com.hp.sdn.system.SystemInformation;

import java.util.Date;
import java.util.UUID;

/**
 * One audit log record: who did what, when, from which origin on which system. Each entry gets
 * a random UUID id when created.
 */
public class AuditLogEntry {

    private final Id<AuditLogEntry, UUID> id = Id.valueOf(UUID.randomUUID());
    private final Id<SystemInformation, UUID> systemId;
    private final String user;
    private final String origin;
    private final Date timestamp;
    private final String activity;
    private final String description;

    public AuditLogEntry(Id<SystemInformation, UUID> systemId, String user, String origin,
                         Date timestamp, String activity, String description) {
        this.systemId = systemId;
        this.user = user;
        this.origin = origin;
        this.timestamp = new Date(timestamp.getTime());
        this.activity = activity;
        this.description = description;
    }

    public Id<AuditLogEntry, UUID> getId() {
        return id;
    }

    public Id<SystemInformation, UUID> getSystemId() {
        return systemId;
    }

    public String getUser() {
        return user;
    }

    public String getOrigin() {
        return origin;
    }

    public Date getTimestamp() {
        return new Date(timestamp.getTime());
    }

    public String getActivity() {
        return activity;
    }

    public String getDescription() {
        return description;
    }
}
