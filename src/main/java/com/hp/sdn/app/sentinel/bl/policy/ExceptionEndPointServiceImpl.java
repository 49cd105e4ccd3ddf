/*
 * Keeps the exception entries in memory, keyed by id in insertion order, behind methods
 * synchronized on the instance. These methods throw InvalidTableOperation when an operation cannot
 * apply. Both add and modify run checkUnique, so no two entries share a proxy address.
 */
package com.hp.sdn.app.sentinel.bl.policy;

import com.hp.sdn.app.sentinel.bl.api.policy.ExceptionEndPointService;
import com.hp.sdn.app.sentinel.exceptions.InvalidTableOperation;
import com.hp.sdn.app.sentinel.resolver.ExceptionEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The exception entries, in memory: an address appears at most once.
 */
public class ExceptionEndPointServiceImpl implements ExceptionEndPointService {

    private final Map<String, ExceptionEntry> entries = new LinkedHashMap<>();

    @Override
    public synchronized List<ExceptionEntry> getEntryList() {
        return new ArrayList<>(entries.values());
    }

    @Override
    public synchronized void add(ExceptionEntry entry) {
        // The id check comes first, so a duplicate id is reported before any clash of proxies.
        if (entries.containsKey(entry.id)) {
            throw new InvalidTableOperation("Exception entry " + entry.id + " exists");
        }
        checkUnique(entry);
        entries.put(entry.id, entry);
    }

    @Override
    public synchronized void modify(ExceptionEntry entry) {
        if (!entries.containsKey(entry.id)) {
            throw new InvalidTableOperation("No exception entry " + entry.id);
        }
        checkUnique(entry);
        entries.put(entry.id, entry);
    }

    @Override
    public synchronized void delete(String id) {
        if (entries.remove(id) == null) {
            throw new InvalidTableOperation("No exception entry " + id);
        }
    }

    /**
     * Proxies are compared ignoring case, and the entry with the same id is skipped so that a
     * modify may keep its own proxy. Adding "A.com" while "a.com" exists under another id fails.
     */
    private void checkUnique(ExceptionEntry entry) {
        for (ExceptionEntry e : entries.values()) {
            if (!e.id.equals(entry.id) && e.proxy.equalsIgnoreCase(entry.proxy)) {
                throw new InvalidTableOperation("Exception " + entry.proxy + " exists");
            }
        }
    }
}
