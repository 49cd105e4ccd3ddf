// Stand-in for the SDN controller SDK: com.hp.sdn.adm.rsdoc.SelfRegisteringRSDocProvider.
package com.hp.sdn.adm.rsdoc;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;

/**
 * Provider of an application's REST documentation that registers itself with the
 * {@link RSDocRegistry} once that service is bound. The subclass is an SCR component whose
 * descriptor references RSDocRegistry with bind method {@code bindRegistry} and unbind method
 * {@code unbindRegistry}: the SCR annotations below reach the subclass's generated descriptor
 * through the scr plugin's inheritance.
 */
@Component(componentAbstract = true)
@Reference(name = "registry", referenceInterface = RSDocRegistry.class, bind = "bindRegistry",
        unbind = "unbindRegistry")
public abstract class SelfRegisteringRSDocProvider {

    private final String name;
    private final String rsdocPath;
    private final ClassLoader classLoader;
    private volatile RSDocRegistry registry;

    /**
     * @param name the name the documentation is served under
     * @param rsdocPath the resource path of the documentation inside the loader
     * @param classLoader the loader holding the documentation resources
     */
    protected SelfRegisteringRSDocProvider(String name, String rsdocPath, ClassLoader classLoader) {
        this.name = name;
        this.rsdocPath = rsdocPath;
        this.classLoader = classLoader;
    }

    public String getName() {
        return name;
    }

    public String getRsdocPath() {
        return rsdocPath;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public void bindRegistry(RSDocRegistry registry) {
        this.registry = registry;
        registry.register(this);
    }

    public void unbindRegistry(RSDocRegistry registry) {
        if (this.registry == registry) {
            this.registry = null;
        }
        registry.unregister(this);
    }
}
