package com.hp.sdn.app.sentinel.utils;

/**
 * Finds the service that implements a given interface.
 */
public interface ServiceFinder {

    /** Returns the service registered for the class, or null if there is none. */
    <T> T lookup(Class<T> serviceClass);
}
