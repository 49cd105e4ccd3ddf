/*
 * Keeps one type's policies in an insertion-ordered map keyed by entry id, with add, update,
 * delete, lookup and search guarded by the instance lock. Entries passed in must be Policy
 * objects, because the methods cast them.
 */
package com.hp.sdn.app.sentinel.policy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The policies of one type, in memory. Policies added or updated are first checked by the
 * validator (the objects they refer to must exist); an update keeps the enabled state.
 */
public class PolicyContributorImpl implements PolicyContributor<PolicyType> {

    private final PolicyType type;
    private final Consumer<Policy> validator;
    private final Map<String, Policy> policies = new LinkedHashMap<>();

    public PolicyContributorImpl(PolicyType type, Consumer<Policy> validator) {
        this.type = type;
        this.validator = validator;
    }

    @Override
    public PolicyType type() {
        return type;
    }

    @Override
    public synchronized List<PolicyEntry<PolicyType>> loadAll() {
        return new ArrayList<>(policies.values());
    }

    @Override
    public synchronized PolicyEntry<PolicyType> getPolicyEntry(String entryId) {
        return policies.get(entryId);
    }

    @Override
    public synchronized String addEntry(PolicyEntry<PolicyType> entry) {
        Policy p = (Policy) entry;
        // The duplicate check comes before validation, and an exception from the validator leaves
        // the map untouched.
        if (policies.containsKey(p.entryId())) {
            throw new IllegalArgumentException("Parameter id: a policy with id " + p.entryId()
                    + " exists");
        }
        validator.accept(p);
        policies.put(p.entryId(), p);
        return p.entryId();
    }

    @Override
    public synchronized void updateEntry(PolicyEntry<PolicyType> entry) {
        Policy p = (Policy) entry;
        Policy old = policies.get(p.entryId());
        if (old == null) {
            throw new IllegalArgumentException("Parameter id: no policy with id " + p.entryId());
        }
        validator.accept(p);
        // The stored enabled flag wins over the incoming one, so an update cannot switch a policy
        // on or off; only markEnabled and markDisabled do that.
        p.setEnabled(old.isEnabled());
        policies.put(p.entryId(), p);
    }

    @Override
    public synchronized void deleteEntry(PolicyEntry<PolicyType> entry) {
        // Removing an unknown id does nothing.
        policies.remove(entry.entryId());
    }

    /**
     * Sets the flag on the given object itself. It changes the stored policy only when that object
     * is the one held in the map, such as one returned by getPolicyEntry.
     */
    @Override
    public void markEnabled(PolicyEntry<PolicyType> entry) {
        ((Policy) entry).setEnabled(true);
    }

    @Override
    public void markDisabled(PolicyEntry<PolicyType> entry) {
        ((Policy) entry).setEnabled(false);
    }

    @Override
    public synchronized List<String> usesArtifact(String id, PolicyArtifact artifact) {
        // Each matching policy adds its name, and an empty list means the artifact is unused.
        List<String> names = new ArrayList<>();
        for (Policy p : policies.values()) {
            if (p.uses(id, artifact)) {
                names.add(p.name());
            }
        }
        return names;
    }
}
