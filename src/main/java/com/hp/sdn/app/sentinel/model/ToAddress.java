/*
 * Holds one recipient's id, address and active flag. The id is fixed, while the address and flag
 * can be changed in place. A null or empty id becomes a random UUID string.
 */
package com.hp.sdn.app.sentinel.model;

import java.util.UUID;

/**
 * A notification recipient; an empty id gets a new random id.
 */
public class ToAddress {

    private final String id;
    private String address;
    private Boolean active;

    public ToAddress(String id, String address, Boolean active) {
        // Both null and "" lead to a new id; NotificationConfigImpl relies on this for stored
        // entries without an id.
        this.id = (id == null || id.isEmpty()) ? UUID.randomUUID().toString() : id;
        this.address = address;
        this.active = active;
    }

    public String getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * May return null; when stored by NotificationConfigImpl, a null flag is written as JSON null
     * and read back as false.
     */
    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    @Override
    public String toString() {
        return "ToAddress[id=" + id + ", address=" + address + ", active=" + active + "]";
    }
}
