package com.hp.sdn.app.sentinel.policy;

import com.hp.util.json.JsonCodec;

import java.util.Set;

/**
 * The policy types contributed to the application, their contributors and codecs.
 */
public interface PolicyCatalogService {

    Set<PolicyType> getContributedTypes();

    /** @return the contributor of the type, null if none */
    PolicyContributor<? extends PolicyType> getContributor(PolicyType type);

    /** @return the contributor of the type with this id, null if none */
    PolicyContributor<? extends PolicyType> getContributor(String typeId);

    /** @return the codec for the type's entries, null if none */
    JsonCodec<PolicyEntry<?>> codec(PolicyType type);
}
