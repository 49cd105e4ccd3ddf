/*
 * Registers four policy types at construction, each with an in-memory contributor and a JSON
 * codec, and serves them by type or by type id. Each contributor calls back into validate before
 * it stores an added or updated policy. Validate reads the injected list, schedule and VLAN group
 * services, so those references must be bound before any policy is added or updated.
 */
package com.hp.sdn.app.sentinel.policy;

import com.hp.sdn.app.sentinel.bl.api.config.CustomListConfigService;
import com.hp.sdn.app.sentinel.bl.api.config.ScheduleConfigService;
import com.hp.sdn.app.sentinel.bl.api.config.VlanGroupService;
import com.hp.sdn.app.sentinel.model.CustomListMetaData;
import com.hp.sdn.app.sentinel.model.CustomListMetaData.ListType;
import com.hp.sdn.app.sentinel.resolver.Entry.Action;
import com.hp.util.json.JsonCodec;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * The policy types: custom blacklist, custom graylist, priority whitelist (a priority whitelist
 * or the built-in whitelist) and reputation filter, each with its contributor and codec.
 */
@Component(immediate = true)
@Service(PolicyCatalogService.class)
public class PolicyCatalogServiceImpl implements PolicyCatalogService {

    @Reference
    private CustomListConfigService lists;
    @Reference
    private ScheduleConfigService schedules;
    @Reference
    private VlanGroupService vlanGroups;

    /**
     * Both maps are keyed by PolicyType, which compares ids only, and both keep insertion order,
     * so the types come out as blacklist, graylist, whitelist, reputation.
     */
    private final Map<PolicyType, PolicyContributorImpl> contributors = new LinkedHashMap<>();
    private final Map<PolicyType, JsonCodec<PolicyEntry<?>>> codecs = new LinkedHashMap<>();

    public PolicyCatalogServiceImpl() {
        addType("blacklist", "Custom Blacklist", PolicyArtifact.BLACKLIST, Action.BLOCK);
        addType("graylist", "Custom Graylist", PolicyArtifact.GRAYLIST, Action.MONITOR);
        addType("whitelist", "Priority Whitelist", PolicyArtifact.PRIORITY_WHITELIST, Action.ALLOW);
        addType("reputation", "Reputation Filter", PolicyArtifact.THREATDV_FILTER, Action.BLOCK);
    }

    private void addType(String id, String name, PolicyArtifact artifact, Action defaultAction) {
        PolicyType type = new PolicyType(id, name);
        // The validator is a method reference to this instance, so its checks use this component's
        // services.
        contributors.put(type, new PolicyContributorImpl(type, this::validate));
        codecs.put(type, new PolicyEntryCodec(type, artifact, defaultAction));
    }

    /** Checks that the objects the policy refers to exist and that its list has a fitting type. */
    void validate(Policy p) {
        if (vlanGroups.findById(p.vlanGroupId()) == null) {
            throw new IllegalArgumentException("Parameter vlanGroup: no VLAN group " + p.vlanGroupId());
        }
        if (schedules.findById(p.scheduleId()) == null) {
            throw new IllegalArgumentException("Parameter schedule: no schedule " + p.scheduleId());
        }
        // Only the three list kinds get a list check. A reputation policy, whose artifact is a
        // filter, returns here with just its group and schedule checked.
        Set<ListType> fitting;
        switch (p.artifact()) {
        case BLACKLIST:
            fitting = EnumSet.of(ListType.Blacklist);
            break;
        case GRAYLIST:
            fitting = EnumSet.of(ListType.Greylist);
            break;
        case PRIORITY_WHITELIST:
            // A priority whitelist policy may point at either a priority whitelist or the built-in
            // whitelist.
            fitting = EnumSet.of(ListType.PriorityWhiteList, ListType.Whitelist);
            break;
        default:
            return;
        }
        CustomListMetaData list = lists.getMetaData(p.artifactId());
        // For example, a graylist policy naming a Blacklist-type list fails, and so does an id
        // with no metadata.
        if (list == null || !fitting.contains(list.type())) {
            throw new IllegalArgumentException("Parameter list: no list " + p.artifactId()
                    + " of type " + fitting);
        }
    }

    @Override
    public Set<PolicyType> getContributedTypes() {
        // Returns a copy, so callers cannot change the registered set.
        return new LinkedHashSet<>(contributors.keySet());
    }

    @Override
    public PolicyContributor<? extends PolicyType> getContributor(PolicyType type) {
        return contributors.get(type);
    }

    @Override
    public PolicyContributor<? extends PolicyType> getContributor(String typeId) {
        // The name plays no part in the lookup because equality uses the id alone. A null id
        // returns null instead of reaching hashCode.
        return typeId == null ? null : contributors.get(new PolicyType(typeId, null));
    }

    @Override
    public JsonCodec<PolicyEntry<?>> codec(PolicyType type) {
        return codecs.get(type);
    }
}
