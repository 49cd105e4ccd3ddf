/*
 * Pairs a custom list's metadata with its entries, each a domain and an active flag. The
 * constructor keeps the given list and getDomains returns that same list, so a change made through
 * either reference shows in the other.
 */
package com.hp.sdn.app.sentinel.model;

import com.hp.util.tuple.Pair;

import java.util.List;

/**
 * A custom list's metadata together with its (domain, active) entries.
 */
public class CustomListInfo {

    private final CustomListMetaData metaData;
    private final List<Pair<String, Boolean>> domains;

    public CustomListInfo(CustomListMetaData metaData, List<Pair<String, Boolean>> domains) {
        this.metaData = metaData;
        this.domains = domains;
    }

    public CustomListMetaData getMetaData() {
        return metaData;
    }

    public List<Pair<String, Boolean>> getDomains() {
        return domains;
    }
}
