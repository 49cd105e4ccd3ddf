package com.hp.sdn.app.sentinel.service;

import com.google.inject.Guice;
import com.google.inject.Injector;

/**
 * Holds the application injector; the REST servlet module is a child of it.
 */
public final class SentinelGuice {

    private static Injector injector;

    private SentinelGuice() {
    }

    public static synchronized Injector getInjector() {
        if (injector == null) {
            injector = Guice.createInjector();
        }
        return injector;
    }
}
