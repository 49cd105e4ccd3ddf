/*
 * Jersey response filter that turns audit headers set by resources, such as those from
 * CustomBadRequest, into audit log entries and removes them from the outgoing response. It extends
 * AppResource to use the inherited get lookup for the application context, audit log and audit
 * user services. Nothing is done while the service manager is inactive, in which case the headers
 * stay on the response.
 */
package com.hp.sdn.app.sentinel.rs.filters;

import com.hp.api.Id;
import com.hp.api.auth.Authentication;
import com.hp.sdn.adm.auditlog.AuditLogService;
import com.hp.sdn.app.sentinel.api.user.AuditUserService;
import com.hp.sdn.app.sentinel.rs.resource.AppResource;
import com.hp.sdn.app.sentinel.service.SentinelServiceManager;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.auditlog.AuditLogEntry;
import com.hp.sdn.system.SystemInformation;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditFilter extends AppResource implements ContainerResponseFilter {

    private final static Logger LOG = LoggerFactory.getLogger(AuditFilter.class);
    /**
     * The servlet request is injected because the auth record lives there as an attribute, not on
     * the Jersey request.
     */
    @Context private HttpServletRequest req;

    public AuditFilter()
    {
        super(LOG);
    }

    /**
     * Only responses carrying X-Audit-Msg are touched, and X-Audit-Action must then be present
     * too; only the first value of each header is used.
     */
    ContainerResponse stripAuditMessage (HttpServletRequest request, ContainerResponse response) {
        if (response.getHttpHeaders().containsKey("X-Audit-Msg")) {
            Authentication auth = (Authentication) request.getAttribute("X-AUTH-RECORD");
            AuditUserService auditUserManager = getAuditSvc();
            // Fallback user name when the request has no auth record; only a known user is
            // registered with the audit user service.
            String userName = "networkprotector";
            if (auth != null) {
                userName = auth.userName();
                LOG.info("User: {}", userName);
                auditUserManager.addUser(userName);
            }

            String action = response.getHttpHeaders().get("X-Audit-Action").get(0).toString();
            Object message = response.getHttpHeaders().get("X-Audit-Msg").get(0);
            LOG.info("Action: {}", action);
            LOG.info("Message: {}", message);
            // Both headers are removed before the log entries are written, so they never reach the
            // client even when an IllegalArgumentException stops the logging.
            response.getHttpHeaders().remove("X-Audit-Msg");
            response.getHttpHeaders().remove("X-Audit-Action");

            // get the system id and create an Audit Entry
            try {
                Id<SystemInformation, UUID> sentinelSystemId = getAppCtx().sysId();
                AuditLogService als = get(AuditLogService.class);
                
                // A String message yields one entry and a List one entry per element, each stamped
                // with the current time; any other type writes nothing.
                if (message instanceof String) {
                    AuditLogEntry auditLog = new AuditLogEntry(sentinelSystemId, userName, "HP Network Protector", new Date(), action, (String)message);
                    als.importAuditLogEntry(auditLog);
                } else if (message instanceof List) {
                    List<String> messages = (List<String>) message;
                    for (String msg: messages) {
                        AuditLogEntry auditLog = new AuditLogEntry(sentinelSystemId, userName, "HP Network Protector", new Date(), action, msg);
                        als.importAuditLogEntry(auditLog);
                    }
                }
            } catch (IllegalArgumentException e ) {
                LOG.error("Exception while adding audit log: {}",e.getMessage());
            }
        }

        return response;
    }

    @Override
    public ContainerResponse filter(ContainerRequest request,
            ContainerResponse response) {
        if (!SentinelServiceManager.isActive()) {
            // Audit messages are only processed while the service manager is active
            return response;
        }
        return stripAuditMessage(req, response);
    }

    ApplicationContext getAppCtx() {
        return get (ApplicationContext.class);
    }

    AuditUserService getAuditSvc () {
        return get (AuditUserService.class);
    }
}
