package com.hp.sdn.app.sentinel.bl.api.config;

import com.hp.sdn.app.sentinel.model.VlanGroup;

import java.util.List;
import java.util.Set;

/**
 * Configured VLAN groups.
 */
public interface VlanGroupService {

    List<VlanGroup> loadAll();

    /** @return the group with this id, null if none */
    VlanGroup findById(String id);

    void add(VlanGroup group);

    void update(VlanGroup group);

    void delete(String id);

    /** @return the ids of the VLANs seen on the network */
    Set<Integer> getDiscoveredVlans();
}
