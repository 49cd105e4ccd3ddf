package com.hp.sdn.app.sentinel.model;

import java.util.UUID;

/**
 * Name, type and description of a custom domain list; an empty id gets a new random id.
 */
public class CustomListMetaData {

    /** Kinds of custom list. */
    public enum ListType {
        Blacklist, Whitelist, Greylist, PriorityWhiteList
    }

    private final String id;
    private final String listName;
    private final ListType type;
    private final String listDesc;

    public CustomListMetaData(String id, String listName, ListType type, String listDesc) {
        this.id = (id == null || id.isEmpty()) ? UUID.randomUUID().toString() : id;
        this.listName = listName;
        this.type = type;
        this.listDesc = listDesc;
    }

    public String getId() {
        return id;
    }

    public String getListName() {
        return listName;
    }

    public String getListDesc() {
        return listDesc;
    }

    /** @return the type name, e.g. "PriorityWhiteList" */
    public String getListType() {
        return type.name();
    }

    public ListType type() {
        return type;
    }

    @Override
    public String toString() {
        return "CustomList[id=" + id + ", name=" + listName + ", type=" + type +
               ", desc=" + listDesc + "]";
    }
}
