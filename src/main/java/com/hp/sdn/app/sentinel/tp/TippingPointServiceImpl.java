/*
 * Keeps the in-memory reputation database current. A single background thread wakes every 30
 * seconds and calls check when the configured interval has passed since the last attempt, and
 * getFullUpdate queues a forced check on the same thread. check builds the request settings from
 * ConfigProperties, fetches the versions, metadata and data documents, parses them and replaces
 * the database held by TPDBServiceImpl, recording check times and whether the key was accepted.
 * The lookup methods read the current database through a filter chosen by id, including the two
 * built-in ids.
 */
package com.hp.sdn.app.sentinel.tp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.app.sentinel.collections.FuncIterator;
import com.hp.sdn.app.sentinel.config.ConfigProperties;
import com.hp.sdn.app.sentinel.model.TippingPointConfig;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.app.sentinel.tp.api.TPDBService;
import com.hp.sdn.app.sentinel.tp.api.TPFiltersService;
import com.hp.sdn.app.sentinel.tp.api.TippingPointService;
import com.hp.sdn.app.sentinel.tp.filter.MetaDataCodec;
import com.hp.sdn.app.sentinel.tp.filter.TPFilter;
import com.hp.sdn.app.sentinel.tp.protocol.MetaData;
import com.hp.sdn.app.sentinel.tp.protocol.TPDatabase;
import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.StreamSupport;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads the reputation feed over HTTP(S) from the configured address, with the key in the
 * X-Feed-Key header: {@code <address>/versions} for a check, {@code /metadata} and {@code /data}
 * for an update. A check runs at start and then once per check interval, and downloads the feed
 * when its versions changed; a full update downloads it in any case. Downloads run one at a time
 * in the background. The settings live in {@link ConfigProperties} under the names below.
 */
@Component(immediate = true)
@Service(TippingPointService.class)
public class TippingPointServiceImpl implements TippingPointService {

    private static final Logger LOG = LoggerFactory.getLogger(TippingPointServiceImpl.class);
    /**
     * One mapper serves every download; Jackson mappers may be shared between threads once
     * configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    static final String ADDRESS = "tpAddress";
    static final String KEY = "tpKey";
    static final String CHECK_INTERVAL = "tpCheckInterval";
    static final String PROXY_ENABLED = "tpProxyEnabled";
    static final String PROXY_SERVER = "tpProxyServer";
    static final String PROXY_PORT = "tpProxyPort";

    static final long DEFAULT_CHECK_INTERVAL = 2 * 60 * 60 * 1000;
    static final String DEFAULT_FILTER_ID = "tp-default-filter-id";
    static final String MAXIMAL_FILTER_ID = "tp-maximal-filter-id";
    /** Selects every entry; the unfiltered database is read through it. */
    static final TPFilter MAXIMAL_FILTER = new TPFilter(MAXIMAL_FILTER_ID, "Maximal", Set.of(),
                                                        Set.of(), 0, null);
    static final String KEY_HEADER = "X-Feed-Key";
    /**
     * The scheduler only wakes at this pace, so a check starts up to 30 seconds after its interval
     * has run out: with the default interval and a check at time t, the next one starts at the
     * first tick at or after t + 7,200,000.
     */
    private static final long TICK_MS = 30 * 1000;
    /**
     * Applied separately to connecting and to reading, for each of the three requests.
     */
    private static final int TIMEOUT_MS = 15 * 1000;

    /** The feed server refused the key. */
    private static class KeyRefusedException extends IOException {
        private static final long serialVersionUID = 1L;

        KeyRefusedException(String message) {
            super(message);
        }
    }

    @Reference
    private ApplicationContext appContext;
    @Reference
    private TPDBService tpDb;
    @Reference
    private TPFiltersService tpFilters;

    /**
     * Single thread: scheduled checks and forced updates run one after another and never overlap.
     */
    private ScheduledExecutorService executor;
    /**
     * Set only when a download replaced the database.
     */
    private volatile long lastUpdate;
    /**
     * Set after every attempt, failed or not; the scheduler measures the interval from it.
     */
    private volatile long lastCheck;
    private volatile long lastSuccessfulCheck;
    /**
     * keyValidity holds the last verdict and keyChecked the key it was reached with; isKeyValid
     * reports the verdict only while that key is still configured.
     */
    private volatile String keyValidity;
    private volatile String keyChecked;

    @Activate
    protected void activate() {
        // A daemon thread does not keep the JVM alive at shutdown.
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "tp-feed");
            t.setDaemon(true);
            return t;
        });
        executor.scheduleWithFixedDelay(() -> {
            try {
                // lastCheck is 0 only before the first attempt, and the initial delay of 0 runs
                // that first tick at once.
                if (lastCheck == 0 || System.currentTimeMillis() - lastCheck >= getUpdateInterval()) {
                    check(false);
                }
            } catch (RuntimeException e) {
                LOG.warn("Reputation feed check not run: {}", e.toString());
            }
        }, 0, TICK_MS, TimeUnit.MILLISECONDS);
    }

    @Deactivate
    protected void deactivate() {
        // shutdownNow interrupts the worker thread and discards any queued forced update.
        executor.shutdownNow();
    }

    private ConfigProperties config() {
        return appContext.config();
    }

    @Override
    public boolean isAvailable() {
        return tpDb.isAvailable();
    }

    @Override
    public MetaData getMetaData() {
        TPDatabase db = tpDb.getDatabase();
        return db == null ? null : db.metaData;
    }

    @Override
    public long getLastUpdateTime() {
        return lastUpdate;
    }

    @Override
    public long getLastCheckTime() {
        return lastCheck;
    }

    @Override
    public long getLastSuccessfullCheckTime() {
        return lastSuccessfulCheck;
    }

    @Override
    public long getUpdateInterval() {
        return config().getAs(CHECK_INTERVAL, Long.class, DEFAULT_CHECK_INTERVAL);
    }

    @Override
    public boolean getProxyEnabled() {
        return config().getAs(PROXY_ENABLED, Boolean.class, Boolean.FALSE);
    }

    @Override
    public String getProxyAddress() {
        return config().getAs(PROXY_SERVER, String.class, "");
    }

    @Override
    public int getProxyPort() {
        return config().getAs(PROXY_PORT, Integer.class, 0);
    }

    /** By default the feed stand-in the host names in system property sentinel.feed.url. */
    @Override
    public String getBaseURL() {
        return config().getAs(ADDRESS, String.class,
                              System.getProperty("sentinel.feed.url", "http://127.0.0.1:5080/feed"));
    }

    /** The key is stored encrypted; by default the key the host names in system property sentinel.feed.key. */
    @Override
    public String getKey() {
        return config().getEncryptedString(KEY, System.getProperty("sentinel.feed.key", ""));
    }

    @Override
    public String isKeyValid() {
        // After the key is changed, this returns null until a check has run with the new key.
        return Objects.equals(keyChecked, getKey()) ? keyValidity : null;
    }

    @Override
    public void setTpConfig(TippingPointConfig tpConfig) {
        // All settings are committed together and nothing is checked here; the next tick reads the
        // new interval, and the next check the new address, key and proxy.
        ConfigProperties cfg = config();
        cfg.setProperty(CHECK_INTERVAL, tpConfig.getCheckInterval());
        cfg.setProperty(PROXY_ENABLED, tpConfig.isProxyEnabled());
        cfg.setProperty(PROXY_SERVER, tpConfig.getProxyServer());
        cfg.setProperty(PROXY_PORT, tpConfig.getProxyPort());
        cfg.setProperty(ADDRESS, tpConfig.getBaseUrl());
        cfg.setEncryptedProperty(KEY, tpConfig.getKey());
        cfg.commit();
    }

    @Override
    public void getFullUpdate() {
        // Queued behind any check already running on the executor thread; the call returns at
        // once.
        executor.execute(() -> check(true));
    }

    /**
     * Checks the feed's versions and downloads it when they changed, when nothing is loaded yet,
     * or when full. The last successful check time is set before the last check time, so a
     * reader never sees a newer check without its success.
     */
    private void check(boolean full) {
        // Read once, so the validity recorded at the end belongs to the key actually sent, even if
        // the settings change meanwhile.
        String key = getKey();
        try {
            String base = getBaseURL();
            // An address without a scheme is taken as HTTPS.
            if (!base.contains("://")) {
                base = "https://" + base;
            }
            Proxy proxy = getProxyEnabled()
                    ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress(getProxyAddress(), getProxyPort()))
                    : Proxy.NO_PROXY;
            TPDatabase current = tpDb.getDatabase();
            // With nothing loaded, or for a full update, the versions request is skipped.
            boolean download = full || current == null;
            if (!download) {
                JsonNode versions = fetch(base, "versions", key, proxy);
                // A change in either version downloads both documents again.
                download = !versions.path("metadata").asText().equals(current.metaData.version)
                        || !versions.path("data").asText().equals(current.data.version);
            }
            if (download) {
                JsonNode meta = fetch(base, "metadata", key, proxy);
                // Checked before the cast to ObjectNode, so an array or text answer fails as an
                // IOException.
                if (!meta.isObject()) {
                    throw new IOException("Feed metadata is not a JSON object");
                }
                MetaData metaData = new MetaDataCodec(null).decode((ObjectNode) meta);
                // The database is swapped only after both documents are fetched and parsed; any
                // failure before that keeps the previous database.
                TPDatabase.Data data = parseData(fetch(base, "data", key, proxy));
                ((TPDBServiceImpl) tpDb).setDatabase(new TPDatabase(data, metaData));
                lastUpdate = System.currentTimeMillis();
                LOG.info("Reputation feed loaded: data version {}, metadata version {}",
                         data.version, metaData.version);
            }
            // Any completed check marks the key valid, whether or not it downloaded.
            setKeyValidity(key, "valid");
            long now = System.currentTimeMillis();
            lastSuccessfulCheck = now;
            lastCheck = now;
        } catch (KeyRefusedException e) {
            // Only a 401 or 403 answer marks the key invalid.
            LOG.warn("Reputation feed check failed: {}", e.getMessage());
            setKeyValidity(key, "invalid");
            lastCheck = System.currentTimeMillis();
        } catch (IOException | RuntimeException e) {
            // Other failures leave the key verdict as it was and still set lastCheck, so the next
            // try waits a full interval.
            LOG.warn("Reputation feed check failed: {}", e.toString());
            lastCheck = System.currentTimeMillis();
        }
    }

    private void setKeyValidity(String key, String validity) {
        keyValidity = validity;
        keyChecked = key;
    }

    private static JsonNode fetch(String base, String what, String key, Proxy proxy) throws IOException {
        // Exactly one slash joins base and name: a base ending in feed or in feed/ both give
        // feed/versions.
        URL url = new URL(base + (base.endsWith("/") ? "" : "/") + what);
        HttpURLConnection c = (HttpURLConnection) url.openConnection(proxy);
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(TIMEOUT_MS);
        c.setRequestProperty(KEY_HEADER, key);
        try {
            // Sends the request; the status decides before any body is read.
            int status = c.getResponseCode();
            // KeyRefusedException is an IOException, and check catches it before the general
            // IOException handler.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new KeyRefusedException("Feed server refused the key (" + status + ")");
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Feed server answered " + status + " for " + url);
            }
            try (InputStream in = c.getInputStream()) {
                return MAPPER.readTree(in);
            }
        } finally {
            c.disconnect();
        }
    }

    /**
     * Reads {"version": "...", "entries": [{"domain"|"ipv4"|"ipv6": "...", "score": 90,
     * "threatType": "...", "country": "US", "source": "..."}]}.
     */
    static TPDatabase.Data parseData(JsonNode node) throws IOException {
        // path gives a missing node rather than null, so an absent field reaches the isArray test.
        JsonNode entries = node.path("entries");
        if (!entries.isArray()) {
            throw new IOException("Feed data has no entries array");
        }
        List<TPEntry> list = new ArrayList<>();
        for (JsonNode e : entries) {
            // A missing score becomes 0, and a missing text field becomes null.
            int score = e.path("score").asInt();
            String type = e.path("threatType").asText(null);
            String country = e.path("country").asText(null);
            String source = e.path("source").asText(null);
            // domain wins over ipv4, and ipv4 over ipv6, when an entry carries more than one.
            if (e.hasNonNull("domain")) {
                list.add(new TPEntry.FQDN(normalize(e.get("domain").asText()), score, type, country, source));
            } else if (e.hasNonNull("ipv4")) {
                list.add(new TPEntry.IPv4(e.get("ipv4").asText(), score, type, country, source));
            } else if (e.hasNonNull("ipv6")) {
                list.add(new TPEntry.IPv6(e.get("ipv6").asText(), score, type, country, source));
            } else {
                // A bad entry is logged and skipped; the rest of the feed still loads.
                LOG.warn("Feed entry without domain, ipv4 or ipv6 skipped: {}", e);
            }
        }
        // The version is null when the field is absent.
        return new TPDatabase.Data(node.path("version").asText(null), list);
    }

    private static String normalize(String domain) {
        // Stored entries and lookups share this form, e.g. A.B. becomes a.b; only one trailing dot
        // is removed.
        String d = domain.trim().toLowerCase();
        return d.endsWith(".") ? d.substring(0, d.length() - 1) : d;
    }

    /** The stored filter, the built-in default or maximal filter for their ids, or null. */
    private TPFilter filter(String filterId) {
        // The maximal id never reaches the stored filters.
        if (MAXIMAL_FILTER_ID.equals(filterId)) {
            return MAXIMAL_FILTER;
        }
        TPFilter f = tpFilters.findFilter(filterId);
        // A stored filter with the default id overrides the built-in one; any other unknown id
        // gives null.
        return f == null && DEFAULT_FILTER_ID.equals(filterId) ? TPFiltersService.defaultFilter : f;
    }

    @Override
    public FuncIterator<TPResolvableActionEntry<TPEntry>> getAllFilteredEntries(String filterId) {
        TPDatabase db = tpDb.getDatabase();
        TPFilter f = filter(filterId);
        // A missing database or an unknown filter gives an empty iterator, not an error.
        if (db == null || f == null) {
            return new FuncIterator<>(Collections.emptyIterator());
        }
        // The stream is lazy: entries pass through the filter as the caller iterates, over the
        // database read at call time even if a download replaces it meanwhile; entries the filter
        // maps to null are dropped.
        return new FuncIterator<>(StreamSupport.stream(db.iterator().spliterator(), false)
                .map(e -> f.<TPEntry>apply(e)).filter(Objects::nonNull).iterator());
    }

    @Override
    public TPResolvableActionEntry<TPEntry.FQDN> findByFQDN(String domainName, String filterId) {
        TPDatabase db = tpDb.getDatabase();
        TPFilter f = filter(filterId);
        if (db == null || f == null || domainName == null) {
            return null;
        }
        String name = normalize(domainName);
        // Linear scan; the first FQDN entry with the name decides, and if the filter maps it to
        // null the result is null without looking further.
        for (TPEntry e : db.iterator()) {
            if (e.isFQDN() && e.fqdn().dName.equals(name)) {
                return f.apply(e.fqdn());
            }
        }
        return null;
    }
}
