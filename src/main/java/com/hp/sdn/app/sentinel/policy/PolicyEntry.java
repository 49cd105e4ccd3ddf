package com.hp.sdn.app.sentinel.policy;

/**
 * A policy of a given type.
 *
 * @param <T> the policy type
 */
public interface PolicyEntry<T extends PolicyType> {

    String entryId();

    String name();
}
