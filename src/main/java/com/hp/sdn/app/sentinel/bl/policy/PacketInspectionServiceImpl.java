/*
 * Builds the black, gray and white entries afresh on every call. It walks all enabled policies in
 * the catalog, keeps those whose artifact matches the list kind, and expands the custom list each
 * one names with that policy's action and schedule. The counts and findEntries reuse these lists,
 * so every call reads the catalog, lists and schedules again, and nothing is cached. findEntries
 * then filters with matches(). vlanGroups walks the same enabled policies to gather the
 * THREATDV_FILTER artifact ids for each VLAN group.
 */
package com.hp.sdn.app.sentinel.bl.policy;

import com.hp.sdn.app.sentinel.bl.api.config.CustomListConfigService;
import com.hp.sdn.app.sentinel.bl.api.config.ScheduleConfigService;
import com.hp.sdn.app.sentinel.bl.api.config.VlanGroupService;
import com.hp.sdn.app.sentinel.bl.api.policy.BlackListEntry;
import com.hp.sdn.app.sentinel.bl.api.policy.CustomListEntry;
import com.hp.sdn.app.sentinel.bl.api.policy.GrayListEntry;
import com.hp.sdn.app.sentinel.bl.api.policy.PacketInspectionService;
import com.hp.sdn.app.sentinel.bl.api.policy.VlanGroupEntry;
import com.hp.sdn.app.sentinel.bl.api.policy.WhiteListEntry;
import com.hp.sdn.app.sentinel.model.ScheduleInfo;
import com.hp.sdn.app.sentinel.model.VlanGroup;
import com.hp.sdn.app.sentinel.policy.Policy;
import com.hp.sdn.app.sentinel.policy.PolicyArtifact;
import com.hp.sdn.app.sentinel.policy.PolicyCatalogService;
import com.hp.sdn.app.sentinel.policy.PolicyEntry;
import com.hp.sdn.app.sentinel.policy.PolicyType;
import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.util.tuple.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Compiles, on each call, the entries DNS requests are inspected against from the enabled
 * policies: each entry of the list a policy applies, with the policy's action and schedule. An
 * entry's id is the policy id and the entry's position in the list ("policyId_1").
 */
@Component(immediate = true)
@Service(PacketInspectionService.class)
public class PacketInspectionServiceImpl implements PacketInspectionService {

    private static final String IPV4 =
            "(25[0-5]|2[0-4]\\d|[01]?\\d\\d?)(\\.(25[0-5]|2[0-4]\\d|[01]?\\d\\d?)){3}";

    @Reference
    private PolicyCatalogService catalog;
    @Reference
    private CustomListConfigService lists;
    @Reference
    private ScheduleConfigService schedules;
    @Reference
    private VlanGroupService vlanGroups;

    private interface EntryMaker<T extends CustomListEntry> {
        T make(String entry, String entryId, String groupId, boolean isEnabled,
               Entry.Action action, ScheduleInfo schedule);
    }

    private List<Policy> enabledPolicies() {
        List<Policy> result = new ArrayList<>();
        for (PolicyType type : catalog.getContributedTypes()) {
            for (PolicyEntry<?> pe : catalog.getContributor(type).loadAll()) {
                // Each loaded entry is cast to Policy, so an entry of another class throws
                // ClassCastException here.
                Policy p = (Policy) pe;
                if (p.isEnabled()) {
                    result.add(p);
                }
            }
        }
        return result;
    }

    private <T extends CustomListEntry> List<T> compile(PolicyArtifact artifact, EntryMaker<T> maker) {
        List<T> result = new ArrayList<>();
        for (Policy p : enabledPolicies()) {
            if (p.artifact() != artifact) {
                continue;
            }
            // An unknown schedule id gives a null schedule; the policy is not skipped.
            ScheduleInfo schedule = schedules.findById(p.scheduleId());
            int i = 0;
            // Numbering restarts at 1 for each policy. Inactive domains are still included, and
            // they carry their active flag as isEnabled.
            for (Pair<String, Boolean> d : lists.getDomains(p.artifactId())) {
                result.add(maker.make(d.getFirst(), p.entryId() + "_" + (++i), p.artifactId(),
                        d.getSecond(), p.action(), schedule));
            }
        }
        return result;
    }

    @Override
    public int blackListEntryCount() {
        return blackListEntries().size();
    }

    @Override
    public int grayListEntryCount() {
        return grayListEntries().size();
    }

    @Override
    public int whiteListEntryCount() {
        return whiteListEntries().size();
    }

    @Override
    public List<BlackListEntry> blackListEntries() {
        return compile(PolicyArtifact.BLACKLIST, BlackListEntry::new);
    }

    @Override
    public List<GrayListEntry> grayListEntries() {
        return compile(PolicyArtifact.GRAYLIST, GrayListEntry::new);
    }

    @Override
    public List<WhiteListEntry> whiteListEntries() {
        return compile(PolicyArtifact.PRIORITY_WHITELIST, WhiteListEntry::new);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends CustomListEntry> List<T> findEntries(String address, Entry.DictionaryType type) {
        List<? extends CustomListEntry> all;
        // Only the three custom dictionary types are accepted; any other type throws
        // IllegalArgumentException.
        switch (type) {
        case CUSTOM_BLACKLIST:
            all = blackListEntries();
            break;
        case CUSTOM_GRAYLIST:
            all = grayListEntries();
            break;
        case CUSTOM_WHITELIST:
            all = whiteListEntries();
            break;
        default:
            throw new IllegalArgumentException("Parameter type is not a custom list: " + type);
        }
        List<T> found = new ArrayList<>();
        for (CustomListEntry e : all) {
            if (matches(e.entry, address)) {
                // This is an unchecked cast, so the caller must ask for the T that fits the type,
                // such as BlackListEntry for CUSTOM_BLACKLIST. Otherwise a ClassCastException
                // appears later, at the caller.
                found.add((T) e);
            }
        }
        return found;
    }

    /**
     * Tells whether a list entry covers an address: the same domain (ignoring case), a subdomain
     * of a "*." entry, or an IPv4 address inside a CIDR or "first last" range entry.
     */
    static boolean matches(String entry, String address) {
        // Both sides are trimmed and lower-cased with the root locale, so " Example.COM " matches
        // "example.com".
        String e = entry.trim().toLowerCase(Locale.ROOT);
        String a = address.trim().toLowerCase(Locale.ROOT);
        if (e.equals(a)) {
            return true;
        }
        if (e.startsWith("*.")) {
            // The leading dot is kept, so "*.a.com" matches "x.a.com" and "y.x.a.com" but not
            // "a.com" itself or "xa.com".
            return a.endsWith(e.substring(1));
        }
        // Past this point only IPv4 addresses can match, so a domain that is neither an exact nor
        // a wildcard match fails here.
        if (!a.matches(IPV4)) {
            return false;
        }
        long ip = ipv4(a);
        if (e.contains("/")) {
            String[] cidr = e.split("/");
            int bits = Integer.parseInt(cidr[1]);
            long mask = bits == 0 ? 0 : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
            return (ipv4(cidr[0]) & mask) == (ip & mask);
        }
        String[] range = e.split("\\s+");
        return range.length == 2 && range[0].matches(IPV4) && range[1].matches(IPV4)
               && ipv4(range[0]) <= ip && ip <= ipv4(range[1]);
    }

    private static long ipv4(String dotted) {
        long value = 0;
        for (String part : dotted.split("\\.")) {
            value = (value << 8) | Integer.parseInt(part);
        }
        return value;
    }

    /** Each VLAN group an enabled policy applies to, with the filters of its reputation policies. */
    @Override
    public List<VlanGroupEntry> vlanGroups() {
        Map<String, Set<String>> filters = new LinkedHashMap<>();
        for (Policy p : enabledPolicies()) {
            // Every enabled policy registers its VLAN group even when it carries no filter, so
            // groups with only list policies still appear with an empty filter set.
            Set<String> ids = filters.computeIfAbsent(p.vlanGroupId(), k -> new LinkedHashSet<>());
            if (p.artifact() == PolicyArtifact.THREATDV_FILTER) {
                ids.add(p.artifactId());
            }
        }
        List<VlanGroupEntry> result = new ArrayList<>();
        for (Map.Entry<String, Set<String>> f : filters.entrySet()) {
            // Groups that VlanGroupService does not know are dropped. The result follows the order
            // in which policies first name each group.
            VlanGroup group = vlanGroups.findById(f.getKey());
            if (group != null) {
                result.add(new VlanGroupEntry(group.getName(), f.getValue()));
            }
        }
        return result;
    }
}
