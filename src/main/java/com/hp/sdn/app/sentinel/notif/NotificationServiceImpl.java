package com.hp.sdn.app.sentinel.notif;

import com.hp.sdn.adm.auditlog.AuditLogService;
import com.hp.sdn.app.sentinel.api.user.AuditUserService;
import com.hp.sdn.app.sentinel.notif.arcsight.ArcsightConfig;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.app.sentinel.utils.Check;
import com.hp.sdn.auditlog.AuditLogEntry;

import java.util.Date;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Notifications: audit log entries go to the controller's audit log.
 */
@Component(immediate = true)
@Service(NotificationService.class)
public class NotificationServiceImpl implements NotificationService {

    @Reference
    private ApplicationContext appCtx;
    @Reference
    private AuditLogService auditLog;
    @Reference
    private AuditUserService auditUsers;

    private ArcsightConfig arcsightConfig;

    // --- audit log ---

    @Override
    public AuditLogEntry post(String userName, String origin, String activity, String description) {
        Check.hasText(userName, "Parameter userName is empty");
        Check.hasText(activity, "Parameter activity is empty");
        return new AuditLogEntry(appCtx.sysId(), userName, origin, new Date(), activity, description);
    }

    @Override
    public void importAuditLogEntry(AuditLogEntry entry) {
        Check.notNull(entry, "Parameter entry is null");
        auditLog.importAuditLogEntry(entry);
        auditUsers.addUser(entry.getUser());
    }

    // --- mail and ArcSight (placeholders) ---

    @Override
    public boolean sendMail(String recipientId, String subject, String body) {
        return false;
    }

    @Override
    public ArcsightConfig getConfig() {
        return arcsightConfig;
    }

    @Override
    public void setConfig(ArcsightConfig config) {
        this.arcsightConfig = config;
    }
}
