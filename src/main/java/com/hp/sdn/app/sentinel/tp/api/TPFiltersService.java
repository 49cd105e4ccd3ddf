package com.hp.sdn.app.sentinel.tp.api;

import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.sdn.app.sentinel.tp.filter.TPFilter;
import com.hp.sdn.app.sentinel.tp.filter.TPFilters;

import java.util.Set;

/**
 * Stores the reputation (RepDV) filters.
 */
public interface TPFiltersService {

    /** Filter used when none is stored under "tp-default-filter-id": block scores of 80 and up. */
    TPFilter defaultFilter = new TPFilter("tp-default-filter-id", "Default", Set.of(), Set.of(),
                                          80, Entry.Action.BLOCK);

    /** Returns all filters, or null if they cannot be loaded. */
    TPFilters getFilters();

    /** Returns the filter with the id, or null. */
    TPFilter findFilter(String id);

    /** Returns the filter with the name, or null. */
    TPFilter findFilterByName(String name);

    /** Stores a new filter; the filter's id is set when it had none. */
    void addFilter(TPFilter filter);

    void updateFilter(TPFilter filter);

    void removeFilter(String id);
}
