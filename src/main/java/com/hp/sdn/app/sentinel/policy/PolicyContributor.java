package com.hp.sdn.app.sentinel.policy;

import java.util.List;

/**
 * Stores the policies of one type.
 *
 * @param <T> the policy type
 */
public interface PolicyContributor<T extends PolicyType> {

    T type();

    List<PolicyEntry<T>> loadAll();

    /** @return the entry, null if none has this id */
    PolicyEntry<T> getPolicyEntry(String entryId);

    /** @return the id of the added entry */
    String addEntry(PolicyEntry<T> entry);

    void updateEntry(PolicyEntry<T> entry);

    void deleteEntry(PolicyEntry<T> entry);

    void markEnabled(PolicyEntry<T> entry);

    void markDisabled(PolicyEntry<T> entry);

    /** @return the names of the policies that use the artifact with this id; empty if none */
    List<String> usesArtifact(String id, PolicyArtifact artifact);
}
