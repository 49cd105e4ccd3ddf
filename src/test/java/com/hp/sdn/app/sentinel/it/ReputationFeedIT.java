/*
 * Tests the reputation feed path. writeFeed puts a feed document into Host.dataDir, a POST of full
 * to /database/action starts an update and returns a status path, and finalStatus polls that path
 * until the update leaves the in-progress state. On top of a loaded feed the tests check the
 * database summary, the threat filters and their validation, and the filtered and unfiltered entry
 * listings with paging and address lookup. They also check the licence resources, which report no
 * licence. The feed's two domains, one IPv4 range and one IPv6 range fix the counts the tests
 * expect.
 */
package com.hp.sdn.app.sentinel.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** The reputation feed, its filters, entries and the licence, against the feed stand-in. */
public class ReputationFeedIT {

    /**
     * A String.format template: the first placeholder is the delay in milliseconds, which the
     * tests use to keep an update in progress, and the second is the data version, so each test
     * can tell its own load. The entries score 95, 60, 85 and 40.
     */
    private static final String FEED = "{\"delayMs\": %d,"
            + "\"metadata\": {\"version\": \"it-meta\", \"allThreatTypes\": [\"Botnet\", \"Phishing\"],"
            + " \"allCountries\": [{\"code\": \"US\", \"name\": \"United States\"}, {\"code\": \"RU\", \"name\": \"Russia\"}]},"
            + "\"data\": {\"version\": \"%s\", \"entries\": ["
            + " {\"domain\": \"bot.it.example\", \"score\": 95, \"threatType\": \"Botnet\", \"country\": \"RU\", \"source\": \"s1\"},"
            + " {\"domain\": \"phish.it.example\", \"score\": 60, \"threatType\": \"Phishing\", \"country\": \"US\", \"source\": \"s1\"},"
            + " {\"ipv4\": \"192.0.2.0/24\", \"score\": 85, \"threatType\": \"Botnet\", \"country\": \"US\", \"source\": \"s2\"},"
            + " {\"ipv6\": \"2001:db8::/32\", \"score\": 40, \"threatType\": \"Phishing\", \"country\": \"RU\", \"source\": \"s2\"}]}}";

    /**
     * Host.start is called before Host.dataDir is used, and the file is written as UTF-8.
     */
    private static void writeFeed(String version, long delayMs) throws Exception {
        Host.start();
        Files.write(new File(Host.dataDir, "feed.json").toPath(),
                String.format(FEED, delayMs, version).getBytes(StandardCharsets.UTF_8));
    }

    /** Starts a full update and returns its status path. */
    private static String fullUpdate() throws Exception {
        // The body is the bare word full; the reply must be 202, with a Location ending in
        // /database/ and a number.
        Host.Reply r = Host.call("POST", "/database/action", "full");
        assertEquals(r.body, 202, r.status);
        assertTrue(r.location, r.location.matches(".*/database/\\d+"));
        // Keeps the path from /database/ onward, so it has the same form as the other paths passed
        // to Host.call.
        return r.location.substring(r.location.indexOf("/database/"));
    }

    /**
     * Polls up to 100 times at 100 ms intervals, about ten seconds, and returns the first status
     * other than the in-progress text; if that never comes, the test fails.
     */
    private static String finalStatus(String path) throws Exception {
        for (int i = 0; i < 100; i++) {
            String status = Host.call("GET", path, null).json().path("status").asText();
            if (!status.equals("Update under progress")) return status;
            Thread.sleep(100);
        }
        throw new AssertionError("update still in progress");
    }

    /**
     * A zero delay plus a wait for success means each test that calls this starts from a fully
     * loaded feed carrying its own version.
     */
    private static void loadFeed(String version) throws Exception {
        writeFeed(version, 0);
        assertEquals("Completed Succesfully", finalStatus(fullUpdate()));
    }

    @Test
    public void fullUpdateStatusMovesFromProgressToCompletedOrFailed() throws Exception {
        // With a 1500 ms delay the first read still sees the update in progress, and polling then
        // sees it finish.
        writeFeed("it-slow", 1500);
        String path = fullUpdate();
        assertEquals("Update under progress", Host.call("GET", path, null).json().path("status").asText());
        assertEquals("Completed Succesfully", finalStatus(path));

        // Without the feed file the update fails; writing the file back lets the next update
        // succeed again.
        Files.delete(new File(Host.dataDir, "feed.json").toPath());
        assertEquals("Failed", finalStatus(fullUpdate()));
        writeFeed("it-status", 0);
        assertEquals("Completed Succesfully", finalStatus(fullUpdate()));

        // Only full is accepted as an action, and an unknown update number gives 400.
        assertEquals(400, Host.call("POST", "/database/action", "partial").status);
        assertEquals(400, Host.call("GET", "/database/12345", null).status);
    }

    @Test
    public void fullUpdateBeforeTheFirstCheckEndsIsInProgress() throws Exception {
        // A separate temporary file, passed through the feed file property, so the 3000 ms delay
        // applies to the check made when the host starts.
        File slow = File.createTempFile("slow-feed", ".json");
        Files.write(slow.toPath(), String.format(FEED, 3000, "it-first").getBytes(StandardCharsets.UTF_8));
        // the check at start takes seconds, so no check has ended yet
        Host.restart("-Dsentinel.feed.file=" + slow);
        try {
            String path = fullUpdate();
            assertEquals("Update under progress", Host.call("GET", path, null).json().path("status").asText());
        } finally {
            // Restarts with default options so the slow file no longer applies.
            Host.restart();
        }
    }

    @Test
    public void databaseShowsVersionsTimesAndFeedSettings() throws Exception {
        loadFeed("it-info");
        JsonNode db = Host.call("GET", "/database", null).json();
        assertEquals("it-info", db.path("databaseVersion").asText());
        assertEquals("it-meta", db.path("metaDataVersion").asText());
        // lastUpdate must be an ISO timestamp to the minute, ending in Z.
        assertTrue(db.toString(), db.path("lastUpdate").asText().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\dZ"));
        // After a successful check, the last check and the last successful check are the same.
        assertEquals(db.path("lastCheck"), db.path("lastSuccessfulCheck"));
        // The feed address must point at the loopback address.
        assertTrue(db.path("tippingpointAddress").asText().startsWith("http://127.0.0.1:"));
        assertEquals("stand-in-feed-key", db.path("tippingpointKey").asText());
        assertEquals("valid", db.path("tippingpointKeyValid").asText());
        // The count stays -1 if no database is named unfilteredTippingPoint, and the check below
        // then fails; the expected 2 matches the feed's two domain entries.
        int unfiltered = -1;
        for (JsonNode d : db.path("databases")) {
            if (d.path("name").asText().equals("unfilteredTippingPoint")) unfiltered = d.path("entries").asInt();
        }
        assertEquals("domain entries", 2, unfiltered);
    }

    @Test
    public void databaseSettingsNeedALicence() throws Exception {
        // Without a licence every PUT, even an empty object, gives 400 with Not Licensed in the
        // body.
        Host.Reply r = Host.call("PUT", "/database", "{\"checkInterval\": 60000, \"proxyEnabled\": false}");
        assertEquals(400, r.status);
        assertTrue(r.body, r.body.contains("Not Licensed"));
        r = Host.call("PUT", "/database", "{}");
        assertEquals(400, r.status);
        assertTrue(r.body, r.body.contains("Not Licensed"));
    }

    @Test
    public void filtersAreKeptWithUniqueNames() throws Exception {
        loadFeed("it-filters");
        JsonNode def = Host.call("GET", "/threatdvfilters/defaults", null).json();
        // The default filter's minimum score is 80, and the threat types and countries follow the
        // feed metadata in its order.
        assertEquals(80, def.path("minScore").asInt());
        assertEquals("[\"Botnet\",\"Phishing\"]", def.path("allThreatTypes").toString());
        assertEquals("RU", def.path("allCountries").get(1).path("code").asText());

        String name = "it-filter-" + System.nanoTime();
        String body = "{\"name\": \"" + name + "\", \"threatTypes\": [\"Botnet\"], \"minScore\": 50, \"action\": \"block\"}";
        Host.Reply r = Host.call("POST", "/threatdvfilters", body);
        assertEquals(r.body, 201, r.status);
        String id = r.location.substring(r.location.lastIndexOf('/') + 1);
        // Posting the same body again fails on the duplicate name. The next two use fresh names,
        // so only a score above 100 or an unknown action can be at fault.
        assertEquals(400, Host.call("POST", "/threatdvfilters", body).status);
        assertEquals(400, Host.call("POST", "/threatdvfilters", "{\"name\": \"x" + name + "\", \"minScore\": 101, \"action\": \"block\"}").status);
        assertEquals(400, Host.call("POST", "/threatdvfilters", "{\"name\": \"x" + name + "\", \"minScore\": 1, \"action\": \"drop\"}").status);
        assertTrue(Host.call("GET", "/threatdvfilters", null).body.contains(name));

        r = Host.call("PUT", "/threatdvfilters/" + id, "{\"id\": \"" + id + "\", \"name\": \"" + name
                + "\", \"countries\": [\"US\"], \"minScore\": 70, \"action\": \"monitor\"}");
        assertEquals(r.body, 202, r.status);
        JsonNode f = Host.call("GET", "/threatdvfilters/" + id, null).json();
        assertEquals("monitor", f.path("action").asText());
        assertEquals("[\"US\"]", f.path("countries").toString());
        // An id in the body that differs from the path is refused, and so is the name Default.
        assertEquals(400, Host.call("PUT", "/threatdvfilters/" + id, "{\"id\": \"other\", \"name\": \"n\", \"minScore\": 1, \"action\": \"block\"}").status);
        assertEquals(400, Host.call("PUT", "/threatdvfilters/" + id, "{\"id\": \"" + id
                + "\", \"name\": \"Default\", \"minScore\": 1, \"action\": \"block\"}").status);

        assertEquals(204, Host.call("DELETE", "/threatdvfilters/" + id, null).status);
        // A deleted filter reads back as 400, not 404.
        assertEquals(400, Host.call("GET", "/threatdvfilters/" + id, null).status);
    }

    @Test
    public void entriesThroughDefaultAndMaximalFilterPagedAndByAddress() throws Exception {
        loadFeed("it-entries");
        // Six entries come back. First are the two that pass the default score of 80 (bot at 95
        // and the IPv4 range at 85) from the filtered database. Then come all four from the
        // unfiltered database, whose details carry no action.
        JsonNode e = Host.call("GET", "/database/entry?database=filteredTippingPoint,unfilteredTippingPoint", null)
                .json().path("entries");
        assertEquals(e.toString(), 6, e.size());
        assertEquals("bot.it.example", e.get(0).path("address").asText());
        assertEquals("block", e.get(0).path("details").path("action").asText());
        assertEquals("192.0.2.0/24", e.get(1).path("address").asText());
        assertEquals("unfilteredTippingPoint", e.get(2).path("database").asText());
        assertFalse(e.get(2).path("details").has("action"));

        // startIndex counts from zero, so index 1 skips bot.it.example and the page of two starts
        // at phish.it.example.
        e = Host.call("GET", "/database/entry?database=unfilteredTippingPoint&startIndex=1&maxReturn=2", null)
                .json().path("entries");
        assertEquals(2, e.size());
        assertEquals("phish.it.example", e.get(0).path("address").asText());
        assertEquals(60, e.get(0).path("details").path("reputationScore").asInt());

        // phish.it.example scores 60, below the default 80, so only the unfiltered database holds
        // it.
        e = Host.call("GET", "/database/entry?database=filteredTippingPoint,unfilteredTippingPoint&address=phish.it.example", null)
                .json().path("entries");
        assertEquals("below the default score: unfiltered only", 1, e.size());
        assertEquals("unfilteredTippingPoint", e.get(0).path("database").asText());
        assertEquals(400, Host.call("GET", "/database/entry?database=nope", null).status);
    }

    @Test
    public void licenceIsUnknownToTheController() throws Exception {
        // With no licence the install id is still returned and the licensed quantity is 0. The
        // compliance status must then be compliant exactly when the concurrent user count is 0.
        Host.Reply r = Host.call("GET", "/license/installid", null);
        assertEquals(200, r.status);
        assertFalse(r.body.isBlank());
        assertEquals("false", Host.call("GET", "/license/islicensed", null).body);
        assertEquals("0", Host.call("GET", "/license/licensedqty", null).body);
        JsonNode c = Host.call("GET", "/license/complianceinfo", null).json();
        assertEquals("0", c.path("licensedqty").asText());
        assertNotNull(c.get("concurrentusercount"));
        assertEquals(c.path("concurrentusercount").asInt() == 0 ? "compliant" : "noncompliant",
                c.path("compliancestatus").asText());
    }
}
