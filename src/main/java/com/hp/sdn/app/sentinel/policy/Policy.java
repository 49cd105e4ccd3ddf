package com.hp.sdn.app.sentinel.policy;

import com.hp.sdn.app.sentinel.resolver.Entry;

import java.util.UUID;

/**
 * A policy: in one VLAN group, during one schedule, it applies a custom list or a reputation
 * filter (its artifact) with an action. An empty id gets a new random id.
 */
public class Policy implements PolicyEntry<PolicyType> {

    private final String id;
    private final String name;
    private final PolicyType type;
    private final PolicyArtifact artifact;
    private final String artifactId;
    private final String vlanGroupId;
    private final String scheduleId;
    private final Entry.Action action;
    private volatile boolean enabled;

    public Policy(String id, String name, PolicyType type, PolicyArtifact artifact,
                  String artifactId, String vlanGroupId, String scheduleId, Entry.Action action,
                  boolean enabled) {
        this.id = (id == null || id.isEmpty()) ? UUID.randomUUID().toString() : id;
        this.name = name;
        this.type = type;
        this.artifact = artifact;
        this.artifactId = artifactId;
        this.vlanGroupId = vlanGroupId;
        this.scheduleId = scheduleId;
        this.action = action;
        this.enabled = enabled;
    }

    @Override
    public String entryId() {
        return id;
    }

    @Override
    public String name() {
        return name;
    }

    public PolicyType type() {
        return type;
    }

    /** @return the kind of object the policy applies: a kind of list or a reputation filter */
    public PolicyArtifact artifact() {
        return artifact;
    }

    /** @return the id of the list or reputation filter the policy applies */
    public String artifactId() {
        return artifactId;
    }

    public String vlanGroupId() {
        return vlanGroupId;
    }

    public String scheduleId() {
        return scheduleId;
    }

    public Entry.Action action() {
        return action;
    }

    public boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** @return whether the policy refers to the artifact with this id */
    public boolean uses(String id, PolicyArtifact kind) {
        switch (kind) {
        case SCHEDULE:
            return scheduleId.equals(id);
        case VLAN_GROUP:
            return vlanGroupId.equals(id);
        default:
            return kind == artifact && artifactId.equals(id);
        }
    }

    @Override
    public String toString() {
        return "Policy[id=" + id + ", name=" + name + ", type=" + type.id() + ", " + artifact + "="
               + artifactId + ", vlanGroup=" + vlanGroupId + ", schedule=" + scheduleId
               + ", action=" + action + ", enabled=" + enabled + "]";
    }
}
