/*
 * Holds a group's id, name, description and a set of VLAN numbers, all fixed at construction. The
 * set is kept as passed, without a copy, and its numbers are not range-checked. A null or empty
 * uid becomes a random UUID string.
 */
package com.hp.sdn.app.sentinel.model;

import java.util.Set;
import java.util.UUID;

/**
 * A named group of VLAN ids; an empty uid gets a new random id.
 */
public class VlanGroup {

    private final String uid;
    private final String name;
    private final String description;
    private final Set<Integer> vlans;

    public VlanGroup(String uid, String name, String description, Set<Integer> vlans) {
        // Both null and "" lead to a new uid.
        this.uid = (uid == null || uid.isEmpty()) ? UUID.randomUUID().toString() : uid;
        this.name = name;
        this.description = description;
        this.vlans = vlans;
    }

    /**
     * Named uid() rather than getUid(), unlike the other accessors of this class.
     */
    public String uid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Set<Integer> getVlans() {
        return vlans;
    }

    @Override
    public String toString() {
        return "VlanGroup[uid=" + uid + ", name=" + name + ", vlans=" + vlans + "]";
    }
}
