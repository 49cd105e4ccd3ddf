// Stand-in for the SDN controller SDK: com.hp.sdn.rs.misc.ServiceLocator.
package com.hp.sdn.rs.misc;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.LoggerFactory;

/**
 * Process-wide registry of service instances by interface, for code that has no OSGi context
 * (servlet and Jersey filters). Thread-safe.
 */
public enum ServiceLocator {
    INSTANCE;

    private final Map<Class<?>, CopyOnWriteArrayList<Object>> services = new ConcurrentHashMap<>();

    /** Registers an instance of the service; the properties are accepted for the host's API only. */
    public <T> void register(Class<T> type, T service, Map<String, Object> properties) {
        services.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).addIfAbsent(service);
        LoggerFactory.getLogger(ServiceLocator.class).info("Registered {} as {}", service, type.getName());
    }

    public <T> void unregister(Class<T> type, T service) {
        List<Object> list = services.get(type);
        if (list != null) {
            list.remove(service);
        }
    }

    /** Returns the earliest registered instance still present, or null if there is none. */
    public <T> T get(Class<T> type) {
        List<Object> list = services.get(type);
        Iterator<Object> it = list == null ? null : list.iterator();
        return it != null && it.hasNext() ? type.cast(it.next()) : null;
    }
}
