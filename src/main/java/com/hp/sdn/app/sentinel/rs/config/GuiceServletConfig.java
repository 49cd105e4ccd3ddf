/*
 * Wires the REST layer into the servlet container: at startup the listener builds a Guice child
 * injector whose servlet module puts three filters on every path and sends all requests to a
 * Jersey container. The module binds those filters, a fixed set of exception mappers and each
 * loadable root resource or provider class found in the OSGi bundle, so Jersey obtains them
 * through Guice. Jersey is configured with JSON POJO mapping, AccessFilter on requests, and
 * cross-domain and audit filters on responses.
 */
package com.hp.sdn.app.sentinel.rs.config;

import com.google.common.collect.ImmutableList;
import com.google.inject.Injector;
import com.google.inject.Scopes;
import com.google.inject.servlet.GuiceServletContextListener;
import com.hp.sdn.app.sentinel.rs.filters.AccessFilter;
import com.hp.sdn.app.sentinel.rs.filters.AuditFilter;
import com.hp.sdn.app.sentinel.service.SentinelGuice;
import com.hp.sdn.app.sentinel.utils.NPSecurityFilter;
import com.hp.sdn.rs.misc.AuthenticationHandler;
import com.hp.sdn.rs.misc.CrossDomainFilter;
import com.hp.sdn.rs.misc.DeleteErrorHandler;
import com.hp.sdn.rs.misc.DuplicateDataErrorHandler;
import com.hp.sdn.rs.misc.DuplicateIdErrorHandler;
import com.hp.sdn.rs.misc.IllegalStateHandler;
import com.hp.sdn.rs.misc.JsonCodecHandler;
import com.hp.sdn.rs.misc.NotFoundErrorHandler;
import com.hp.sdn.rs.misc.ServiceNotAvailableErrorHandler;
import com.hp.sdn.rs.misc.ServiceNotFoundErrorHandler;
import com.hp.sdn.rs.misc.TeamTransferErrorHandler;
import com.hp.sdn.rs.misc.TokenAuthFilter;
import com.hp.util.rs.SecurityFilter;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.core.reflection.ReflectionHelper;
import com.sun.jersey.guice.JerseyServletModule;
import com.sun.jersey.guice.spi.container.servlet.GuiceContainer;

import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebListener;
import javax.ws.rs.ext.ExceptionMapper;

import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.wiring.BundleWiring;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebListener
public class GuiceServletConfig extends GuiceServletContextListener
{

    public static final String USER_PATH = "/user";
    private static final Logger LOG = LoggerFactory.getLogger(GuiceServletConfig.class);
    /**
     * Matches relative paths whose first segment is auth, contact or rsdoc, e.g. "auth/token" or
     * "rsdoc".
     */
    private static final String EXCLUDE_REGEXP = "^(auth|contact|rsdoc)[/]*(.*)$";
    private static final String ALLOW_DOMAINS_PROPERTY = "com.hp.sdn.rs.AllowsDomains";

    private static Map<String, String> getConfiguration() {
        Map<String, String> config = new HashMap<>();

        // activate Jackson plugin for binding JSON objects
        config.put("com.sun.jersey.api.json.POJOMappingFeature", "true");

        config.put(ResourceConfig.PROPERTY_CONTAINER_REQUEST_FILTERS, AccessFilter.class.getCanonicalName());
        config.put("exclude-paths", EXCLUDE_REGEXP);
        // Several response filters share one value, separated by ';'.
        config.put(ResourceConfig.PROPERTY_CONTAINER_RESPONSE_FILTERS, CrossDomainFilter.class.getCanonicalName() + ';' + AuditFilter.class.getCanonicalName());
        config.put(ALLOW_DOMAINS_PROPERTY, "*");
        return config;
    }
    
    private static final class SentinelJerseyServletModule extends JerseyServletModule
    {
        private void bindFlareExceptionMappers()
        {
            ImmutableList<Class<? extends ExceptionMapper<?>>> mappers = ImmutableList.of(
                    DuplicateIdErrorHandler.class,
                    NotFoundErrorHandler.class,
                    ServiceNotAvailableErrorHandler.class,
                    ServiceNotFoundErrorHandler.class,
                    JsonCodecHandler.class,
                    IllegalStateHandler.class,
                    AuthenticationHandler.class,
                    TeamTransferErrorHandler.class,
                    DuplicateDataErrorHandler.class,
                    DeleteErrorHandler.class
                    );
            for (Class<? extends ExceptionMapper<?>> mapper : mappers)
            {
                bind(mapper).in(Scopes.SINGLETON);
            }
        }

        @Override
        protected void configureServlets()
        {
            // Makes Guice fail on a dependency cycle instead of injecting a proxy.
            binder().disableCircularProxies();
            
            bind(GuiceContainer.class).in(Scopes.SINGLETON);
            
            bind(TokenAuthFilter.class).in(Scopes.SINGLETON);
            bind(SecurityFilter.class).in(Scopes.SINGLETON);
            bind(NPSecurityFilter.class).in(Scopes.SINGLETON);
            bind(AuditFilter.class).in(Scopes.SINGLETON);


            // GuiceContainer registers Jersey resources and providers from this injector's
            // bindings, which is why the mappers and bundle classes are bound here.
            bindFlareExceptionMappers();
            bindBundleClasses();

            // Guice servlet runs filters in declaration order, so token authentication runs first,
            // then both security filters, and the Jersey container last.
            filter("/*").through(TokenAuthFilter.class);
            filter("/*").through(SecurityFilter.class);
            filter("/*").through(NPSecurityFilter.class);
            serve("/*").with(GuiceContainer.class, getConfiguration());
        }
        
        /**
         * Scans the bundle holding this class recursively for .class entries, loads each through
         * the bundle's class loader and binds the ones Jersey recognizes.
         */
        private void bindBundleClasses() {
            BundleWiring bw = FrameworkUtil.getBundle(GuiceServletConfig.class).adapt(BundleWiring.class);
            Collection<URL> resources = bw.findEntries("/", "*.class", BundleWiring.FINDENTRIES_RECURSE);
            for (URL resource : resources) {
                // Strip the leading path prefix and the ".class" suffix to get the class name
                String path = resource.getPath();
                // Removes a fixed-length leading prefix and the six characters of ".class", then
                // turns slashes into dots, e.g. com/x/Foo becomes com.x.Foo; every entry must
                // share that prefix length.
                String className = path.substring(17, path.length()-6).replace('/', '.');
                Class<?> klass = ReflectionHelper.classForName(className, bw.getClassLoader());
                // An unloadable class is logged at debug level and skipped, so the scan continues.
                if (klass == null) {
                    LOG.debug("Cannot load class: {}", className);
                    continue;
                }
                if (ResourceConfig.isRootResourceClass(klass)) {
                    LOG.info("Binding Jersey root resource: {}", klass);
                    // Root resources stay unscoped, so Guice makes a new instance per injection;
                    // providers are singletons; other classes are ignored.
                    bind(klass);
                } else if (ResourceConfig.isProviderClass(klass)) {
                    LOG.info("Binding Jersey provider: {}", klass);
                    bind(klass).in(Scopes.SINGLETON);
                }
            }
        }
    }


    /**
     * A child of the application injector, so the module sees the application's bindings; the
     * listener base class calls this when the context starts.
     */
    @Override
    protected final Injector getInjector()
    {
        LOG.info("Creating Guice Servlet Injector");
        return SentinelGuice.getInjector().
                createChildInjector(new SentinelJerseyServletModule());
    }
}
