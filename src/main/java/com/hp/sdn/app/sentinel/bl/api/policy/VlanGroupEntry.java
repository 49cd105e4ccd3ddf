package com.hp.sdn.app.sentinel.bl.api.policy;

import java.util.Set;

/**
 * A VLAN group as inspected: its name and the ids of the TippingPoint filters applied to it.
 */
public class VlanGroupEntry {

    private final String name;
    private final Set<String> filterIds;

    public VlanGroupEntry(String name, Set<String> filterIds) {
        this.name = name;
        this.filterIds = filterIds;
    }

    public String getName() {
        return name;
    }

    public Set<String> filterIds() {
        return filterIds;
    }
}
