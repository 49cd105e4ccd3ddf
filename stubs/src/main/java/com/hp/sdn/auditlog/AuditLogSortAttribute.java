// Stand-in for the SDN controller SDK: com.hp.sdn.auditlog.AuditLogSortAttribute.
package com.hp.sdn.auditlog;

/**
 * Audit log entry attributes a search can be sorted by.
 */
public enum AuditLogSortAttribute {
    TIMESTAMP
}
