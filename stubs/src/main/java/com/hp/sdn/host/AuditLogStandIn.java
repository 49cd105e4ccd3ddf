// Stand-in for the controller's audit log service: keeps the entries in memory, filters them by
// time, user and activity, sorts them and returns the requested page.
package com.hp.sdn.host;

import com.hp.sdn.adm.auditlog.AuditLogService;
import com.hp.sdn.auditlog.AuditLogEntry;
import com.hp.sdn.auditlog.AuditLogFilter;
import com.hp.sdn.auditlog.AuditLogSortAttribute;
import com.hp.util.Page;
import com.hp.util.PageRequest;
import com.hp.util.SortOrder;
import com.hp.util.SortSpecification;
import com.hp.util.tuple.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class AuditLogStandIn implements AuditLogService {

    private final List<AuditLogEntry> entries = new ArrayList<>();

    @Override
    public void importAuditLogEntry(AuditLogEntry entry) {
        if (entry == null) {
            throw new IllegalArgumentException("Audit log entry is null");
        }
        synchronized (entries) {
            entries.add(entry);
        }
    }

    @Override
    public Page<AuditLogEntry> find(AuditLogFilter filter, SortSpecification<AuditLogSortAttribute> sort,
                                    PageRequest pageRequest) {
        List<AuditLogEntry> matched = new ArrayList<>();
        synchronized (entries) {
            for (AuditLogEntry e : entries) {
                if (filter == null || matches(filter, e)) matched.add(e);
            }
        }
        if (sort != null && !sort.getSortComponents().isEmpty()) {
            Comparator<AuditLogEntry> order = null;
            for (Pair<AuditLogSortAttribute, SortOrder> c : sort.getSortComponents()) {
                Comparator<AuditLogEntry> by = Comparator.comparing(AuditLogEntry::getTimestamp);
                if (c.getSecond() == SortOrder.DESCENDING) by = by.reversed();
                order = order == null ? by : order.thenComparing(by);
            }
            // entries with equal keys keep the direction of the first key: later imports first when descending
            if (sort.getSortComponents().get(0).getSecond() == SortOrder.DESCENDING) Collections.reverse(matched);
            matched.sort(order);
        }
        if (pageRequest == null) {
            return new Page<>(matched, matched.size());
        }
        // The offset is computed in long so a large page index times the page size cannot overflow
        // int; both ends are clamped to the match count, so a page past the end comes back empty
        // while the total stays the full count.
        long from = (long) pageRequest.getPageIndex() * pageRequest.getPageSize();
        int start = (int) Math.min(from, matched.size());
        int end = (int) Math.min(from + pageRequest.getPageSize(), matched.size());
        return new Page<>(matched.subList(start, end), matched.size());
    }

    private static boolean matches(AuditLogFilter f, AuditLogEntry e) {
        return (f.getTimestampCondition() == null || f.getTimestampCondition().matches(e.getTimestamp()))
                && (f.getUserCondition() == null || f.getUserCondition().equals(e.getUser()))
                && (f.getActivityCondition() == null || f.getActivityCondition().equals(e.getActivity()));
    }
}
