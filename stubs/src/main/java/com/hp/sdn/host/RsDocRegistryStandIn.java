// Stand-in for the controller's RS-doc registry service (com.hp.sdn.adm.rsdoc.RSDocRegistry): keeps
// the registered providers and serves their documents, read through each provider's class loader, as
// the RS-doc API: GET / lists the provider names, /{provider} its resource listing and
// /{provider}/{api} one API declaration.
package com.hp.sdn.host;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.hp.sdn.adm.rsdoc.RSDocRegistry;
import com.hp.sdn.adm.rsdoc.SelfRegisteringRSDocProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

final class RsDocRegistryStandIn extends HttpServlet implements RSDocRegistry {
    private static final long serialVersionUID = 1L;
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-]+");
    /** The resource listing of a provider, next to its API declarations ({api}.json). */
    static final String LISTING = "resources";

    private final transient Map<String, SelfRegisteringRSDocProvider> providers = new ConcurrentHashMap<>();

    @Override
    public void register(SelfRegisteringRSDocProvider provider) {
        providers.put(provider.getName(), provider);
    }

    @Override
    public void unregister(SelfRegisteringRSDocProvider provider) {
        providers.remove(provider.getName(), provider);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo() == null ? "" : req.getPathInfo().replaceAll("^/+|/+$", "");
        resp.setContentType("application/json");
        resp.setCharacterEncoding("utf-8");
        if (path.isEmpty()) {
            MAPPER.writeValue(resp.getOutputStream(), new TreeSet<>(providers.keySet()));
            return;
        }
        String[] parts = path.split("/");
        SelfRegisteringRSDocProvider provider = providers.get(parts[0]);
        String doc = parts.length == 1 ? LISTING : parts.length == 2 ? parts[1] : null;
        if (provider == null || doc == null || !NAME.matcher(doc).matches()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try (InputStream in = provider.getClassLoader().getResourceAsStream(
                provider.getRsdocPath() + "/" + doc + ".json")) {
            if (in == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            in.transferTo(resp.getOutputStream());
        }
    }
}
