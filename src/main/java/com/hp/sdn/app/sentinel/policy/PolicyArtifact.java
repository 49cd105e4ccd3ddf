package com.hp.sdn.app.sentinel.policy;

/**
 * Kinds of configured object a policy can refer to.
 */
public enum PolicyArtifact {
    BLACKLIST, GRAYLIST, PRIORITY_WHITELIST, SCHEDULE, VLAN_GROUP, THREATDV_FILTER
}
