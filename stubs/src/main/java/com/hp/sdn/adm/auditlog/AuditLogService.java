// Stand-in for the SDN controller SDK: com.hp.sdn.adm.auditlog.AuditLogService.
package com.hp.sdn.adm.auditlog;

import com.hp.sdn.auditlog.AuditLogEntry;
import com.hp.sdn.auditlog.AuditLogFilter;
import com.hp.sdn.auditlog.AuditLogSortAttribute;
import com.hp.util.Page;
import com.hp.util.PageRequest;
import com.hp.util.SortSpecification;

/**
 * The controller's audit log.
 */
public interface AuditLogService {

    /** Stores an entry. */
    void importAuditLogEntry(AuditLogEntry entry);

    /** Returns the requested page of the entries matching the filter, in the given order. */
    Page<AuditLogEntry> find(AuditLogFilter filter, SortSpecification<AuditLogSortAttribute> sort,
                             PageRequest pageRequest);
}
