package com.hp.sdn.app.sentinel.service;

import com.hp.sdn.app.sentinel.lic.LicensingService;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.app.sentinel.svcs.codec.json.JsonCodecRegistry;
import com.hp.sdn.app.sentinel.tp.api.TPDBService;
import com.hp.sdn.app.sentinel.tp.api.TPFiltersService;
import com.hp.sdn.app.sentinel.tp.api.TippingPointService;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;

/**
 * Active while the services the REST resources look up are registered: SCR activates this
 * component once all its references are bound and deactivates it when one goes away.
 */
@Component(immediate = true)
public class SentinelServiceManager {

    private static volatile boolean active;

    @Reference
    private JsonCodecRegistry codecRegistry;
    @Reference
    private ApplicationContext applicationContext;
    @Reference
    private TippingPointService tippingPointService;
    @Reference
    private TPDBService tpDbService;
    @Reference
    private TPFiltersService tpFiltersService;
    @Reference
    private LicensingService licensingService;

    /** Tells whether all the services the application needs are bound. */
    public static boolean isActive() {
        return active;
    }

    @Activate
    protected void activate() {
        active = true;
    }

    @Deactivate
    protected void deactivate() {
        active = false;
    }
}
