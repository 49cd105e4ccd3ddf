/*
 * Keeps the reputation filters in an insertion-ordered map keyed by id, with every method
 * synchronized on the instance so reads and changes never interleave; the default filter from the
 * service interface is put in first by the constructor. Ids are unique: add fills in a random id
 * when none is given and rejects a taken one, while update and remove require an existing id.
 */
package com.hp.sdn.app.sentinel.tp;

import com.hp.api.DuplicateIdException;
import com.hp.api.NotFoundException;
import com.hp.sdn.app.sentinel.tp.api.TPFiltersService;
import com.hp.sdn.app.sentinel.tp.filter.TPFilter;
import com.hp.sdn.app.sentinel.tp.filter.TPFilters;
import com.hp.sdn.app.sentinel.utils.Check;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * The reputation filters, in memory, in the order they were added; the default filter is there
 * from the start.
 */
@Component(immediate = true)
@Service(TPFiltersService.class)
public class TPFiltersServiceImpl implements TPFiltersService {

    /**
     * Replacing the value under an existing key keeps its place, so updateFilter does not move a
     * filter to the end.
     */
    private final Map<String, TPFilter> filters = new LinkedHashMap<>();

    public TPFiltersServiceImpl() {
        filters.put(defaultFilter.getId(), defaultFilter);
    }

    @Override
    public synchronized TPFilters getFilters() {
        return new TPFilters(filters.values());
    }

    @Override
    public synchronized TPFilter findFilter(String id) {
        return filters.get(id);
    }

    @Override
    public synchronized TPFilter findFilterByName(String name) {
        for (TPFilter f : filters.values()) {
            // Names are not kept unique, so the earliest added filter with the name wins.
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    @Override
    public synchronized void addFilter(TPFilter filter) {
        Check.notNull(filter, "Parameter filter must not be null");
        if (filter.getId() == null || filter.getId().isBlank()) {
            // The generated id is written into the caller's filter object, so the caller can read
            // it after the call.
            filter.setId(UUID.randomUUID().toString());
        } else if (filters.containsKey(filter.getId())) {
            throw new DuplicateIdException("TPFilter with id " + filter.getId() + " exists");
        }
        filters.put(filter.getId(), filter);
    }

    @Override
    public synchronized void updateFilter(TPFilter filter) {
        Check.notNull(filter, "Parameter filter must not be null");
        if (!filters.containsKey(filter.getId())) {
            throw new NotFoundException("No TPFilter with id " + filter.getId());
        }
        filters.put(filter.getId(), filter);
    }

    @Override
    public synchronized void removeFilter(String id) {
        if (filters.remove(id) == null) {
            throw new NotFoundException("No TPFilter with id " + id);
        }
    }
}
