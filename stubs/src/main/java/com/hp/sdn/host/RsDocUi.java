// Stand-in for the controller's UI web application, as far as the RS documentation goes: it serves the
// RS-doc registry's API, deploys the bundle's RSdocServlet (loaded through the bundle, with its init
// parameters pointing at that API and at a cache folder) and serves the cached documents under /api/rsdoc/.
package com.hp.sdn.host;

import com.hp.sdn.adm.rsdoc.RSDocRegistry;

import java.io.File;

import javax.servlet.Servlet;

import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

final class RsDocUi {
    /** The RS-doc API of the registry. */
    static final String API_PATH = "/sdn/ui/rsdoc-api";
    /** The servlet that lists the providers (GET, ?refresh reloads them). */
    static final String SERVLET_PATH = "/sdn/ui/app/rsdoc";
    /** Where the servlet's cache is served. */
    static final String CACHE_PATH = "/api/rsdoc";

    private RsDocUi() {
    }

    static ServletContextHandler context(BundleContext ctx, Bundle app, int port, File dataDir) throws Exception {
        ServletContextHandler ui = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        ui.setContextPath("/");
        RSDocRegistry registry = ctx.getService(ctx.getServiceReference(RSDocRegistry.class));
        ui.addServlet(new ServletHolder((Servlet) registry), API_PATH + "/*");

        File cache = new File(dataDir, "rsdoc-cache");
        cache.mkdirs();
        Class<?> constants = app.loadClass("com.hp.util.rsdoc.ui.RSdocConstants");
        ServletHolder rsdoc = new ServletHolder((Servlet) app.loadClass("com.hp.util.rsdoc.ui.RSdocServlet")
                .getDeclaredConstructor().newInstance());
        rsdoc.setInitParameter(constant(constants, "RSDOC_API_URL"), "http://localhost:" + port + API_PATH);
        rsdoc.setInitParameter(constant(constants, "CACHE"), cache.getPath());
        rsdoc.setInitParameter(constant(constants, "HTTP_TIMEOUT"), "10000");
        ui.addServlet(rsdoc, SERVLET_PATH);

        ServletHolder files = new ServletHolder(new DefaultServlet());
        files.setInitParameter("resourceBase", cache.getPath());
        files.setInitParameter("pathInfoOnly", "true");
        files.setInitParameter("dirAllowed", "false");
        ui.addServlet(files, CACHE_PATH + "/*");
        return ui;
    }

    private static String constant(Class<?> constants, String name) throws ReflectiveOperationException {
        return (String) constants.getField(name).get(null);
    }
}
