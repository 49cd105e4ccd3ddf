package com.hp.sdn.app.sentinel.tp;

import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;

/**
 * A reputation feed entry selected by a filter, with the action that filter applies to it.
 *
 * @param <T> the entry kind
 */
public class TPResolvableActionEntry<T extends TPEntry> {

    public final T entry;
    public final Entry.Action action;

    public TPResolvableActionEntry(T entry, Entry.Action action) {
        this.entry = entry;
        this.action = action;
    }

    public String getThreatType() {
        return entry.threatType;
    }

    public String getGeoValue() {
        return entry.country;
    }

    public String getSourceValue() {
        return entry.source;
    }
}
