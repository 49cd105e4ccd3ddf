package com.hp.sdn.app.sentinel.resolver;

import java.util.UUID;

/**
 * An exception address (e.g. a DNS proxy) whose requests are never blocked.
 */
public class ExceptionEntry {

    public final String id;
    public final String proxy;

    /** Creates a new entry with a new random id. */
    public ExceptionEntry(String proxy) {
        this(UUID.randomUUID().toString(), proxy);
    }

    public ExceptionEntry(String id, String proxy) {
        this.id = id;
        this.proxy = proxy;
    }

    @Override
    public String toString() {
        return "ExceptionEntry[id=" + id + ", exception=" + proxy + "]";
    }
}
