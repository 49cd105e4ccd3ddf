package com.hp.sdn.app.sentinel.tp;

import com.hp.sdn.app.sentinel.tp.api.TPDBService;
import com.hp.sdn.app.sentinel.tp.protocol.TPDatabase;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * Holds the reputation database last downloaded by {@link TippingPointServiceImpl}, in memory.
 */
@Component(immediate = true)
@Service(TPDBService.class)
public class TPDBServiceImpl implements TPDBService {

    private volatile TPDatabase database;

    @Override
    public boolean isAvailable() {
        return database != null;
    }

    @Override
    public TPDatabase getDatabase() {
        return database;
    }

    /** Replaces the database with a newly downloaded one. */
    void setDatabase(TPDatabase database) {
        this.database = database;
    }
}
