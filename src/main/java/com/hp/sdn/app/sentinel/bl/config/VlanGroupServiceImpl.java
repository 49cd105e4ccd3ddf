/*
 * Stores VLAN groups in memory keyed by their uid, and reports the VLAN ids that the device
 * management sees on its data paths. The group methods are synchronized on the instance and throw
 * IllegalArgumentException on a duplicate or missing id. getDiscoveredVlans is not synchronized,
 * because it reads only the optional device management reference; while that service is absent it
 * returns an empty set.
 */
package com.hp.sdn.app.sentinel.bl.config;

import com.hp.sdn.app.sentinel.api.dm.DeviceManagement;
import com.hp.sdn.app.sentinel.bl.api.config.VlanGroupService;
import com.hp.sdn.app.sentinel.model.DataPath;
import com.hp.sdn.app.sentinel.model.Vlan;
import com.hp.sdn.app.sentinel.model.VlanGroup;
import com.hp.sdn.app.sentinel.utils.Check;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;

/**
 * The VLAN groups, in memory; the discovered VLANs come from the device management, when present.
 */
@Component(immediate = true)
@Service(VlanGroupService.class)
public class VlanGroupServiceImpl implements VlanGroupService {

    /**
     * This reference is optional and dynamic, so the service can be bound, unbound or replaced at
     * runtime. The field is therefore volatile and may be null at any time.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile DeviceManagement deviceManagement;

    private final Map<String, VlanGroup> groups = new LinkedHashMap<>();

    @Override
    public synchronized List<VlanGroup> loadAll() {
        return new ArrayList<>(groups.values());
    }

    @Override
    public synchronized VlanGroup findById(String id) {
        return groups.get(id);
    }

    @Override
    public synchronized void add(VlanGroup group) {
        Check.notNull(group, "Parameter group must not be null");
        // Groups are keyed by uid(); findById and delete take that same value.
        if (groups.containsKey(group.uid())) {
            throw new IllegalArgumentException("Parameter id: a VLAN group with id "
                    + group.uid() + " exists");
        }
        groups.put(group.uid(), group);
    }

    @Override
    public synchronized void update(VlanGroup group) {
        Check.notNull(group, "Parameter group must not be null");
        if (!groups.containsKey(group.uid())) {
            throw new IllegalArgumentException("Parameter id: no VLAN group with id " + group.uid());
        }
        groups.put(group.uid(), group);
    }

    @Override
    public synchronized void delete(String id) {
        if (groups.remove(id) == null) {
            throw new IllegalArgumentException("Parameter id: no VLAN group with id " + id);
        }
    }

    @Override
    public Set<Integer> getDiscoveredVlans() {
        // A TreeSet yields the ids sorted and without duplicates: VLANs 20, 10 and 20 across two
        // data paths give [10, 20].
        Set<Integer> vlans = new TreeSet<>();
        // Reading the field once into a local means a concurrent unbind between the null check and
        // the call cannot cause a NullPointerException.
        DeviceManagement dm = deviceManagement;
        if (dm != null) {
            for (DataPath dp : dm.getDataPaths()) {
                // Data paths with no member VLANs are skipped.
                if (dp.getMemberVlans() != null) {
                    for (Vlan vlan : dp.getMemberVlans()) {
                        vlans.add(vlan.getVlanId());
                    }
                }
            }
        }
        return vlans;
    }
}
