package com.hp.sdn.app.sentinel.tp.api;

import com.hp.sdn.app.sentinel.tp.protocol.TPDatabase;

/**
 * Holds the downloaded TippingPoint reputation database.
 */
public interface TPDBService {

    /** Tells whether a database has been loaded. */
    boolean isAvailable();

    /** Returns the loaded database, or null when none is available. */
    TPDatabase getDatabase();
}
