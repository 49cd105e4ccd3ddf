/*
 * Looks up services through the context of the bundle that loaded this class.
 */
package com.hp.sdn.app.sentinel.utils;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Finds services in the OSGi service registry, through this bundle's context.
 */
public class OsgiServiceFinder implements ServiceFinder {

    @Override
    public <T> T lookup(Class<T> serviceClass) {
        // getBundle gives null when the class was not loaded by an OSGi bundle, and a bundle that
        // is not started has no context; both cases return null.
        Bundle bundle = FrameworkUtil.getBundle(OsgiServiceFinder.class);
        BundleContext ctx = bundle == null ? null : bundle.getBundleContext();
        if (ctx == null) {
            return null;
        }
        // When several services are registered, the framework picks the highest-ranked reference.
        ServiceReference<T> ref = ctx.getServiceReference(serviceClass);
        return ref == null ? null : ctx.getService(ref);
    }
}
