// Stand-in for the SDN controller that hosts the application: starts Apache Felix with Felix SCR,
// installs and starts the application bundle, registers the controller's service stand-ins and
// serves the bundle in Jetty the way the controller's web container does.
package com.hp.sdn.host;

import com.google.inject.servlet.GuiceFilter;

import java.io.File;
import java.util.EnumSet;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.framework.Felix;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.wiring.BundleWiring;
import org.slf4j.LoggerFactory;

public final class Launcher {

    public static final String CONTEXT_PATH = "/sdn/networkprotector/v1.1";
    /** Packages (with their subpackages) the bundle takes from this class path instead of importing them. */
    private static final String[] BOOT_DELEGATION = {"javax", "com.sun", "sun", "com.google", "com.fasterxml",
        "com.hp", "org.slf4j", "ch.qos.logback", "org.apache.http", "org.apache.commons", "org.joda.time",
        "net.sf.jasperreports", "org.eclipse.jetty", "org.glassfish", "edu.umd.cs.findbugs", "org.w3c", "org.xml",
        "org.apache.pdfbox", "org.apache.fontbox", "org.openpdf", "com.lowagie", "org.jfree", "org.eclipse.jdt"};

    private Launcher() {
    }

    static String setting(String name, String def) {
        return System.getProperty(name, def);
    }

    public static void main(String[] args) {
        try {
            start();
        } catch (Exception e) {
            LoggerFactory.getLogger(Launcher.class).error("Start failed", e);
            System.exit(1);
        }
    }

    private static void start() throws Exception {
        File dataDir = new File(setting("sentinel.data.dir", "target/sentinel-data")).getAbsoluteFile();
        dataDir.mkdirs();
        // The absolute path is written back because registerOsgi, called later, reads this
        // property for the log and install-id directories.
        System.setProperty("sentinel.data.dir", dataDir.getPath());
        int port = Integer.parseInt(setting("sentinel.http.port", "8080"));

        IdentityServer identity = new IdentityServer(setting("sentinel.admin.name", "admin"),
                setting("sentinel.admin.password", "adminpass"), setting("sentinel.admin.domain", "sdn"),
                setting("sentinel.admin.role", "admin"));
        identity.start(Integer.parseInt(setting("sentinel.identity.port", "5000")));
        String identityUrl = "http://127.0.0.1:" + identity.port() + "/v2.0";
        System.setProperty("sentinel.identity.url", identityUrl);
        HostServices.registerLocators(identityUrl);
        String feedKey = setting("sentinel.feed.key", "stand-in-feed-key");
        FeedServer feed = new FeedServer(new File(setting("sentinel.feed.file", new File(dataDir, "feed.json").getPath())), feedKey);
        feed.start(Integer.parseInt(setting("sentinel.feed.port", "5080")));
        // the application's default feed settings point at this stand-in
        System.setProperty("sentinel.feed.url", "http://127.0.0.1:" + feed.port() + FeedServer.BASE);
        System.setProperty("sentinel.feed.key", feedKey);

        Felix felix = startFelix(dataDir);
        BundleContext ctx = felix.getBundleContext();
        HostServices.registerOsgi(ctx);
        Bundle app = ctx.installBundle(new File(setting("sentinel.bundle",
                "bundle/target/sentinel-rs-1.0.0-SNAPSHOT.jar")).toURI().toString());
        app.start();

        Server server = new Server(port);
        ServletContextHandler web = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        web.setContextPath(CONTEXT_PATH);
        // as in the controller's web container, the bundle's class loader is the context's loader
        web.setClassLoader(app.adapt(BundleWiring.class).getClassLoader());
        web.addEventListener((EventListener) app.loadClass(
                "com.hp.sdn.app.sentinel.rs.config.GuiceServletConfig").getDeclaredConstructor().newInstance());
        web.addFilter(GuiceFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        // GuiceFilter passes on requests that no Guice binding serves, and this servlet answers
        // them with 404.
        web.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(javax.servlet.http.HttpServletRequest req, HttpServletResponse resp) {
                resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            }
        }), "/");
        server.setHandler(new ContextHandlerCollection(web, RsDocUi.context(ctx, app, port, dataDir)));
        server.start();
        System.out.println("Network Protector REST API ready at http://127.0.0.1:" + port + CONTEXT_PATH
                + " (identity server " + identityUrl + ")");
        server.join();
    }

    private static Felix startFelix(File dataDir) throws Exception {
        Map<String, Object> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, new File(dataDir, "felix-cache").getPath());
        // The cache is flushed when the framework is first initialized in this process, so each
        // launch installs the bundle jar afresh instead of reusing a cached copy.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // OSGi matches an entry like javax.* only against subpackages, so each name is listed both
        // bare and with .* to cover the package itself too.
        config.put(Constants.FRAMEWORK_BOOTDELEGATION, String.join(",", BOOT_DELEGATION) + ","
                + String.join(".*,", BOOT_DELEGATION) + ".*");
        // Boot-delegated packages are loaded through the loader that loaded Felix, which is this
        // class path, rather than the JVM boot loader.
        config.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_FRAMEWORK);
        Felix felix = new Felix(config);
        felix.start();
        // Felix SCR and the OSGi utility bundles it needs come from this class path as jars.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            String name = new File(entry).getName();
            if (name.startsWith("org.apache.felix.scr-") || name.startsWith("org.osgi.util.")) {
                felix.getBundleContext().installBundle(new File(entry).toURI().toString());
            }
        }
        for (Bundle b : felix.getBundleContext().getBundles()) {
            // Fragments cannot be started; calling start on one throws a BundleException.
            if (b.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
                b.start();
            }
        }
        LoggerFactory.getLogger(Launcher.class).info("Felix started with {} bundles", felix.getBundleContext().getBundles().length);
        return felix;
    }
}
