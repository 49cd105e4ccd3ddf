/*
 * Holds a VLAN number and name. Equality and hashing use only vlanId, so two objects with the same
 * number and different names are equal.
 */
package com.hp.sdn.app.sentinel.model;

/**
 * A VLAN seen on a data path.
 */
public class Vlan {

    private final int vlanId;
    private final String vlanName;

    public Vlan(int vlanId, String vlanName) {
        this.vlanId = vlanId;
        this.vlanName = vlanName;
    }

    public int getVlanId() {
        return vlanId;
    }

    public String getVlanName() {
        return vlanName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vlan && ((Vlan) o).vlanId == vlanId;
    }

    @Override
    public int hashCode() {
        // The VLAN number itself is the hash, matching equals.
        return vlanId;
    }
}
