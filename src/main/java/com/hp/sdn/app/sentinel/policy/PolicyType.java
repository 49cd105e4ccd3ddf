/*
 * Names a policy type whose identity is its id alone. Equals and hashCode ignore the name, so a
 * PolicyType built from just an id finds the registered one in a map.
 */
package com.hp.sdn.app.sentinel.policy;

/**
 * A type of policy, identified by its id.
 */
public class PolicyType {

    private final String id;
    private final String name;

    public PolicyType(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PolicyType && ((PolicyType) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "PolicyType[id=" + id + ", name=" + name + "]";
    }
}
