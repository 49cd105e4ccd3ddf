package com.hp.sdn.app.sentinel.notif;

import com.hp.sdn.app.sentinel.notif.arcsight.ArcsightConfig;
import com.hp.sdn.auditlog.AuditLogEntry;

/**
 * Sends notifications: audit log entries, e-mail and ArcSight events.
 */
public interface NotificationService {

    /** Records an audit log entry and returns it. */
    AuditLogEntry post(String userName, String origin, String activity, String description);

    /** Forwards an audit log entry to the notification targets (ArcSight). */
    void importAuditLogEntry(AuditLogEntry entry);

    /** Sends a mail to the recipient with the id; returns false if it could not be sent. */
    boolean sendMail(String recipientId, String subject, String body);

    ArcsightConfig getConfig();

    void setConfig(ArcsightConfig config);
}
