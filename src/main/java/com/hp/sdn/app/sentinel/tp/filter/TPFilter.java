package com.hp.sdn.app.sentinel.tp.filter;

import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.sdn.app.sentinel.tp.TPResolvableActionEntry;
import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;

import java.util.Set;

/**
 * Selects reputation feed entries by threat type, country and minimum score, and gives the
 * selected entries an action. An empty threat type or country set selects any value.
 */
public class TPFilter {

    private String id;
    private final String name;
    private final Set<String> threatTypes;
    private final Set<String> countries;
    private final int minScore;
    private final Entry.Action action;

    public TPFilter(String id, String name, Set<String> threatTypes, Set<String> countries,
                    int minScore, Entry.Action action) {
        this.id = id;
        this.name = name;
        this.threatTypes = Set.copyOf(threatTypes);
        this.countries = Set.copyOf(countries);
        this.minScore = minScore;
        this.action = action;
    }

    /** Returns the entry with this filter's action if the filter selects it, null otherwise. */
    public <T extends TPEntry> TPResolvableActionEntry<T> apply(T entry) {
        boolean selected = entry.score >= minScore
                && (threatTypes.isEmpty() || threatTypes.contains(entry.threatType))
                && (countries.isEmpty() || countries.contains(entry.country));
        return selected ? new TPResolvableActionEntry<>(entry, action) : null;
    }

    public String getId() {
        return id;
    }

    /** Sets the id given by the filter store when the filter is added. */
    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public Set<String> getThreatTypes() {
        return threatTypes;
    }

    public Set<String> getCountries() {
        return countries;
    }

    public int getMinScore() {
        return minScore;
    }

    public Entry.Action getAction() {
        return action;
    }
}
