/*
 * Serves the list of documentation providers as a JSON array of name and url pairs, and keeps a
 * local file cache of each provider's documents fetched from a remote documentation API. init
 * reads the servlet parameters and builds the shared HTTP client. The first GET, or any GET with a
 * refresh parameter, downloads every provider's resource listing and API documents, rewrites their
 * basePath values to point at this server, and writes them under the cache directory. It then
 * starts a watchdog that repeats the check on a fixed period, and the providers map is swapped
 * whole after each download and read by doGet without locking.
 */
package com.hp.util.rsdoc.ui;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class RSdocServlet extends HttpServlet implements RSdocConstants  {
    private static final long serialVersionUID = 1785306662458620501L;
    private static final ObjectMapper mapper = new ObjectMapper();
    private transient HttpClient httpclient;
    
    private String apiHost;
    private transient String rsdocApiUrl;
    private transient String cacheDir;
    /**
     * Volatile and replaced as a whole by downloadProviders, so readers see either the old or the
     * new complete map; it stays empty until a download succeeds.
     */
    private transient volatile Map<String, String> providers;
    private transient ScheduledExecutorService scheduler;
    private transient int refreshPeriod;
    
    @Override
    public void init(ServletConfig config) throws ServletException {
        providers = new ConcurrentHashMap<String, String>();
        
        String s;
        rsdocApiUrl = config.getInitParameter(RSDOC_API_URL);
        cacheDir    = config.getInitParameter(CACHE);
        
        s = config.getInitParameter(HTTP_TIMEOUT);
        // Defaults are a 500 ms HTTP timeout and a 300 second refresh period; a non-numeric value
        // throws NumberFormatException out of init, since these lines are outside the try.
        int timeout = s == null? 500 : Integer.parseInt(s);
        boolean clientAuth = Boolean.parseBoolean(config.getInitParameter(HTTP_2WAY));
        String keyStore     = config.getInitParameter(KEYSTORE);
        String keyPass      = config.getInitParameter(KEYSTORE_PASS);
        String trustStore   = config.getInitParameter(TRUSTSTORE);
        String trustPass    = config.getInitParameter(TRUSTSTORE_PASS);
        
        s = config.getInitParameter(PROVIDER_REFRESH);
        refreshPeriod = s == null? 300 : Integer.parseInt(s);
        
        try {
            // Any failure here, including an absent API URL that leaves hostPath with null, is
            // wrapped in ServletException so the servlet does not start.
            apiHost = hostPath(rsdocApiUrl);
            HttpClientFactory.build(HttpClientFactory.isSSL(rsdocApiUrl), HttpClientFactory.port(rsdocApiUrl), timeout, clientAuth, keyStore, keyPass, trustStore, trustPass);
            httpclient = HttpClientFactory.newClient();
        } catch (Exception e) {
            throw new ServletException("Failed initializing", e);
        }        
    }

    @Override
    public void destroy() {
        if (scheduler != null) scheduler.shutdown();
        HttpClientFactory.shutdown();
    }
    
    @Override
    protected void doGet(final HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // we doubly check to ensure that rapid-fire refreshes don't cause concurrent refreshes to execute
        if (providers.isEmpty() || forceRefresh(req)) {
            synchronized(this) {
                // Rechecked under the lock, so requests queued behind a running refresh do not
                // start another one unless they carry refresh themselves.
                if (providers.isEmpty() || forceRefresh(req)) {
                    apiHost = hostPath(rsdocApiUrl);
                    apiHost = apiHost.replace("localhost", req.getLocalAddr());
                    String rsdocUiUrl = getRsdocUiUrl(req);
                    
                    // If this download fails, the IOException leaves doGet before the schedule is
                    // started and before any output is written.
                    downloadProviders(rsdocUiUrl);
                    scheduleDownload(rsdocUiUrl);
                }
            }
        }
        
        ArrayNode an = mapper.createArrayNode();
        for (Map.Entry<String, String> entry : providers.entrySet()) {
            final String name = entry.getKey();
            ObjectNode on = mapper.createObjectNode();

            on.put("name", name);
            on.put("url",  providers.get(name));
            an.add(on);
        }
        resp.setHeader("Content-Type", "application/json");
        resp.setHeader("Cache-Control", "no-cache");
        resp.setCharacterEncoding("utf-8");
        resp.getWriter().print(an.toString());
    }
    
    // the documents are cached for every client, so they name this server as it is configured and
    // as the address the request came in on, never as the Host header a client sends
    private String getRsdocUiUrl(HttpServletRequest req) {
        String rsdocUiUrl = apiHost + "/api/rsdoc/";
        return rsdocUiUrl;
    }
    
    // scheme, host and port part of the URL, skipping past the "https://" prefix
    private String hostPath(String url) {
        // When no slash follows the host part, indexOf returns -1 and substring throws.
        return url.substring(0, url.indexOf("/", 8));
    }
    
    private boolean forceRefresh(HttpServletRequest req) {
        String refresh = req.getParameter("refresh");
        // Any refresh parameter forces a reload, even one with an empty value.
        return refresh != null;
    }

    private void scheduleDownload(String rsdocUiUrl) {
        if (scheduler != null) scheduler.shutdown();
        
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // The first run comes one full period after scheduling, because a download has just been
        // done.
        scheduler.scheduleAtFixedRate(new ProviderWatchDog(rsdocUiUrl), refreshPeriod, refreshPeriod, TimeUnit.SECONDS);

    }
    
    // builds the new map aside, so a failed refresh keeps the old one and no reader sees it partial
    private synchronized void downloadProviders(String rsdocUiUrl) throws IOException {
        Map<String, String> downloaded = new ConcurrentHashMap<String, String>();
        JsonNode providerList = get(rsdocApiUrl);
        // The API root answers an array of provider name strings; each name is fetched as a
        // resource listing, and then each API that the listing names is fetched.
        for (Iterator<JsonNode> it = providerList.iterator(); it.hasNext(); ) {
            String providerName = it.next().textValue();
            
            JsonNode rl = cacheResourceListing(providerName, rsdocUiUrl);
            for (String apiName : apis(rl)) {
                JsonNode apiNode = get(rsdocApiUrl + "/" + providerName + "/" + apiName);
                cacheApi(providerName, apiNode, apiName);
            }
            downloaded.put(rl.get("apiName").textValue(), rl.get("basePath").textValue() + "/resources.json");
        }
        providers = downloaded;
    }

    
    private List<String> apis(JsonNode rl) {
        List<String> apis = new LinkedList<>();
        ArrayNode apisNode = (ArrayNode) rl.get("apis");
        for (String path : apisNode.findValuesAsText("path")) {
            // Turns a listing path into an API name: /nodes.{format} splits at the first dot to
            // /nodes and loses its slashes to nodes, which is both the remote path segment and the
            // cached file name.
            String api = path.split("\\.")[0].replace("/", "");
            apis.add(api);
        }
        return apis;
    }
    
    
    
    private class ProviderWatchDog implements Runnable {
        private String rsdocUiUrl;
        
        public ProviderWatchDog(String rsdocUiUrl) {
            this.rsdocUiUrl = rsdocUiUrl;
        }
        
        @Override
        public void run() {

            try {
                JsonNode providerList = get(rsdocApiUrl);
                // Only a change in the number of providers triggers a reload; a change that keeps
                // the same count is picked up only by a refresh request.
                if (providerList != null && providerList.size() != providers.size()) {
                    downloadProviders(rsdocUiUrl);
                } 
            } catch (IOException | RuntimeException e) {
                log("Failed to update provider list", e);
            }
        }
    }

    private void cacheApi(String providerName, JsonNode apiNode, String apiName)
            throws JsonGenerationException, JsonMappingException, IOException {
        
        injectApiUrl(apiNode);
        cache(providerName, apiNode, apiName + ".json");
    }

    private JsonNode cacheResourceListing(String providerName, String rsdocUiUrl) throws IOException {
        JsonNode rl = get(rsdocApiUrl + "/" + providerName);
        injectRsdocUiUrl(rl, providerName, rsdocUiUrl);
        cache(providerName, rl, "resources.json");
        return rl;
    }

    private void cache(String providerName, JsonNode node, String fileName)
            throws JsonGenerationException, JsonMappingException, IOException {
        // Every cached document must carry apiVersion, which picks the directory
        // cacheDir/provider/apiVersion; an existing file of the same name is overwritten.
        final String apiVersion = node.get("apiVersion").textValue();

        File providerDir = new File(cacheDir + "/" + providerName + "/" + apiVersion);
        if (!providerDir.exists() && !providerDir.mkdirs()) {
            throw new IOException("Failed to create dir for provider " + providerName);
        }
        mapper.writeValue(new File(providerDir, fileName), node);
    }

    private void injectApiUrl(JsonNode apiNode) throws MalformedURLException {
        String apiUrl = apiNode.get("basePath").textValue();
        String contextPath = apiUrl.startsWith("http") ? new URL(apiUrl).getPath() : apiUrl;
        ((ObjectNode)apiNode).put("basePath", apiHost + contextPath);
    }

    private void injectRsdocUiUrl(JsonNode rl, String providerName, String rsdocUiUrl) {
        final String basePath = rsdocUiUrl + providerName + "/" + rl.get("apiVersion").textValue();
        ((ObjectNode)rl).put("basePath", basePath);
    }

    /**
     * Synchronized on the servlet, like downloadProviders and the refresh block in doGet, so calls
     * from the watchdog and from requests never use the single shared connection at once.
     */
    private synchronized JsonNode get(String url) throws IOException {
        JsonNode content = null;
        HttpGet httpGet = new HttpGet(url);
        try {
            HttpResponse resp = httpclient.execute(httpGet);
            if (resp.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = resp.getEntity();
                if (entity != null) {
                    content = mapper.readTree(entity.getContent());
                }
                // Consuming the entity lets the connection be reused; a 200 answer without a body
                // returns null.
                EntityUtils.consume(entity);
            } else {
                // Any status other than 200, including other 2xx codes, becomes an IOException
                // naming the URL and the code.
                throw new IOException(url + " answered " + resp.getStatusLine().getStatusCode());
            }
        } finally {
            // Done in finally, so the connection is returned even when execute or parsing throws.
            httpGet.releaseConnection();
        }
        return content;
    }
    
}
