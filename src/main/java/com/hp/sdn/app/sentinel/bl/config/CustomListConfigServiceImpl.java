/*
 * Keeps the custom domain lists in memory in two maps keyed by list id: one for the metadata and
 * one for the (domain, active) entries. The constructor seeds the built-in whitelist, which
 * deleteCustomList refuses to remove. Every method is synchronized on the instance. Reads return
 * new list objects, so callers cannot change the stored lists through them, but the metadata and
 * pair objects are shared.
 */
package com.hp.sdn.app.sentinel.bl.config;

import com.hp.sdn.app.sentinel.bl.api.config.CustomListConfigService;
import com.hp.sdn.app.sentinel.model.CustomListMetaData;
import com.hp.sdn.app.sentinel.model.CustomListMetaData.ListType;
import com.hp.sdn.app.sentinel.utils.Check;
import com.hp.util.tuple.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The custom domain lists, in memory. The built-in whitelist exists from the start.
 */
@Component(immediate = true)
@Service(CustomListConfigService.class)
public class CustomListConfigServiceImpl implements CustomListConfigService {

    private static final Logger LOG = LoggerFactory.getLogger(CustomListConfigServiceImpl.class);

    /** Id of the built-in whitelist. */
    public static final String DEFAULT_WHITELIST_ID = "default-whitelist-id";

    /**
     * Both maps hold the same keys: add and delete change both, and update only touches ids that
     * already exist. Insertion order is kept, and the built-in whitelist is put first and can
     * never be deleted, so loadAllMetaData always lists it first.
     */
    private final Map<String, CustomListMetaData> lists = new LinkedHashMap<>();
    private final Map<String, List<Pair<String, Boolean>>> domains = new LinkedHashMap<>();

    public CustomListConfigServiceImpl() {
        lists.put(DEFAULT_WHITELIST_ID, new CustomListMetaData(DEFAULT_WHITELIST_ID,
                "Default Whitelist", ListType.Whitelist, "Built-in whitelist"));
        domains.put(DEFAULT_WHITELIST_ID, new ArrayList<>());
    }

    @Override
    public synchronized List<CustomListMetaData> loadAllMetaData() {
        return new ArrayList<>(lists.values());
    }

    @Override
    public synchronized CustomListMetaData getMetaData(String id) {
        return lists.get(id);
    }

    @Override
    public synchronized List<Pair<String, Boolean>> getDomains(String id) {
        List<Pair<String, Boolean>> entries = domains.get(id);
        // An unknown id gives an empty list rather than null, unlike getMetaData.
        return entries == null ? new ArrayList<>() : new ArrayList<>(entries);
    }

    @Override
    public synchronized void addCustomList(CustomListMetaData metaData,
                                           List<Pair<String, Boolean>> entries) {
        Check.notNull(metaData, "Parameter list must not be null");
        // Duplicate ids are rejected, so no existing list is overwritten here, the built-in
        // whitelist included.
        if (lists.containsKey(metaData.getId())) {
            throw new IllegalArgumentException("Parameter id: a list with id " + metaData.getId()
                    + " exists");
        }
        lists.put(metaData.getId(), metaData);
        // The entries are copied, so later changes to the caller's list do not reach the store.
        domains.put(metaData.getId(), new ArrayList<>(entries));
        LOG.info("Added {} with {} entries", metaData, entries.size());
    }

    @Override
    public synchronized void updateCustomList(CustomListMetaData metaData,
                                              List<Pair<String, Boolean>> added,
                                              List<Pair<String, Boolean>> removed) {
        Check.notNull(metaData, "Parameter list must not be null");
        List<Pair<String, Boolean>> entries = domains.get(metaData.getId());
        if (entries == null) {
            throw new IllegalArgumentException("Parameter id: no list with id " + metaData.getId());
        }
        // The metadata is replaced whole under the same id. Removals run before additions, so a
        // pair that appears in both lists ends up present. removeAll drops every element equal to
        // a removed pair: removing (a.com, true) from [(a.com, true), (a.com, true)] leaves
        // neither.
        lists.put(metaData.getId(), metaData);
        entries.removeAll(removed);
        entries.addAll(added);
        LOG.info("Updated {}: {} entries added, {} removed", metaData, added.size(), removed.size());
    }

    @Override
    public synchronized void deleteCustomList(String id) {
        // The built-in whitelist is checked before the lookup, so it cannot be deleted even though
        // it is in the map.
        if (DEFAULT_WHITELIST_ID.equals(id)) {
            throw new IllegalArgumentException("Default Whitelist shall not be deleted");
        }
        if (lists.remove(id) == null) {
            throw new IllegalArgumentException("Parameter id: no list with id " + id);
        }
        // The entries are removed only after the metadata removal succeeded, which keeps both maps
        // in step.
        domains.remove(id);
        LOG.info("Deleted list {}", id);
    }
}
