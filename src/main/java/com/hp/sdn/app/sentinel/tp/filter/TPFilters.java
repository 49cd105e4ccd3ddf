/*
 * Holds an unmodifiable copy of the filters in the order given and iterates over it, so later
 * changes to the source collection do not show here.
 */
package com.hp.sdn.app.sentinel.tp.filter;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The configured reputation filters.
 */
public class TPFilters implements Iterable<TPFilter> {

    private final List<TPFilter> filters;

    public TPFilters(Collection<TPFilter> filters) {
        this.filters = List.copyOf(filters);
    }

    @Override
    public Iterator<TPFilter> iterator() {
        return filters.iterator();
    }
}
