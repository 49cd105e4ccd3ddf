/*
 * Exercises the custom-list resource through Host.call, which sends each request as the
 * administrator. Each test makes its list names unique with System.nanoTime, so runs against the
 * same launcher do not collide, and it deletes what it created. The first test takes one list
 * through create, read, update and delete, then checks the rules for the built-in whitelist. The
 * second test checks validation of names, types and entries, and the per-type limits.
 */
package com.hp.sdn.app.sentinel.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CustomListIT {

    /**
     * Returns the text after the last slash of the Location header, so ".../customlist/abc" yields
     * "abc"; a reply without a Location has a null location and makes this throw.
     */
    static String id(Host.Reply r) {
        return r.location.substring(r.location.lastIndexOf('/') + 1);
    }

    /**
     * Builds the JSON by plain concatenation with no escaping, so names and domains must not
     * contain quotes or backslashes. With no domains the entries array is empty, e.g.
     * list("x","blacklist") ends in "entries":[]}.
     */
    static String list(String name, String type, String... domains) {
        StringBuilder b = new StringBuilder("{\"name\":\"" + name + "\",\"type\":\"" + type
                + "\",\"desc\":\"d\",\"entries\":[");
        for (int i = 0; i < domains.length; i++) {
            // The comma is prepended only from the second entry on, so two domains give two
            // objects joined by one comma.
            b.append(i > 0 ? "," : "").append("{\"domain\":\"").append(domains[i]).append("\",\"active\":true}");
        }
        return b.append("]}").toString();
    }

    @Test
    public void listsAreCreatedReadUpdatedAndDeleted() throws Exception {
        String name = "bl " + System.nanoTime();
        Host.Reply r = Host.call("POST", "/customlist", list(name, "blacklist", "a.com", "*.b.org"));
        // The reply body is passed as the assertion message, so a failure shows the server's
        // reason.
        assertEquals(r.body, 201, r.status);
        String id = id(r);
        JsonNode all = Host.call("GET", "/customlist", null).json();
        assertTrue(all.toString(), all.get("blacklists").toString().contains(id));
        // The first entry under whitelists must be the built-in list, whatever lists earlier runs
        // left behind.
        assertEquals("default-whitelist-id", all.get("whitelists").get(0).get("id").asText());
        assertTrue(Host.call("GET", "/customlist/full", null).body.contains(name));

        // An update also answers 201. The read that follows shows that PUT replaces the whole
        // entry list in the order sent: a.com is dropped and a CIDR block is accepted.
        r = Host.call("PUT", "/customlist/" + id, list(name, "blacklist", "*.b.org", "10.0.0.0/8"));
        assertEquals(r.body, 201, r.status);
        assertEquals("[{\"domain\":\"*.b.org\",\"active\":true},{\"domain\":\"10.0.0.0/8\",\"active\":true}]",
                Host.call("GET", "/customlist/" + id, null).json().get("entries").toString());
        // Changing this blacklist to greylist is refused, although greylist is accepted on create
        // in the second test.
        assertEquals(400, Host.call("PUT", "/customlist/" + id, list(name, "greylist")).status);
        // entries may be left out
        String bare = "{\"name\":\"" + name + "\",\"type\":\"blacklist\",\"desc\":\"d\"}";
        // A body without entries empties the list rather than keeping the previous entries.
        assertEquals(201, Host.call("PUT", "/customlist/" + id, bare).status);
        assertEquals("[]", Host.call("GET", "/customlist/" + id, null).json().get("entries").toString());
        // Reuses the bare body for a second list. The "e" suffix keeps its name distinct, and the
        // type becomes prioritywhitelist; name itself never contains "blacklist", so only the type
        // is replaced.
        r = Host.call("POST", "/customlist", bare.replace(name, name + "e").replace("blacklist", "prioritywhitelist"));
        assertEquals(r.body, 201, r.status);
        assertEquals(204, Host.call("DELETE", "/customlist/" + id(r), null).status);
        assertEquals(404, Host.call("GET", "/customlist/no-such-list", null).status);

        assertEquals(204, Host.call("DELETE", "/customlist/" + id, null).status);
        assertEquals(404, Host.call("GET", "/customlist/" + id, null).status);

        // the built-in whitelist: editable, type fixed, never deleted
        assertEquals(201, Host.call("PUT", "/customlist/default-whitelist-id",
                list("Default Whitelist", "whitelist", "good.com")).status);
        // The built-in whitelist accepts new entries, but a change of its type is refused.
        assertEquals(400, Host.call("PUT", "/customlist/default-whitelist-id",
                list("Default Whitelist", "blacklist")).status);
        // Deleting the built-in list answers 400, not 404, and the list can still be read
        // afterwards.
        assertEquals(400, Host.call("DELETE", "/customlist/default-whitelist-id", null).status);
        assertEquals(200, Host.call("GET", "/customlist/default-whitelist-id", null).status);
    }

    @Test
    public void nameTypeAndLimitRules() throws Exception {
        String name = "gl " + System.nanoTime();
        assertEquals(201, Host.call("POST", "/customlist", list(name, "greylist")).status);
        // A copy of an existing name that differs only in case is refused.
        assertEquals(400, Host.call("POST", "/customlist", list(name.toUpperCase(), "blacklist")).status);
        // A two-character name and a name containing a semicolon are refused. So are the whitelist
        // type on create, an unknown type and an entry that is not a domain.
        assertEquals(400, Host.call("POST", "/customlist", list("ab", "blacklist")).status);
        assertEquals(400, Host.call("POST", "/customlist", list("bad;name", "blacklist")).status);
        assertEquals(400, Host.call("POST", "/customlist", list(name + "w", "whitelist")).status);
        assertEquals(400, Host.call("POST", "/customlist", list(name + "x", "redlist")).status);
        assertEquals(400, Host.call("POST", "/customlist", list(name + "y", "blacklist", "not a domain")).status);

        // Eleven domains are one more than a priority whitelist may hold; the first ten alone are
        // accepted below.
        String[] eleven = new String[11];
        for (int i = 0; i < eleven.length; i++) {
            eleven[i] = "d" + i + ".com";
        }
        Host.Reply r = Host.call("POST", "/customlist", list(name + "p", "prioritywhitelist", eleven));
        assertEquals(400, r.status);
        assertTrue(r.body, r.body.contains("entries per Priority Whitelist"));
        List<String> created = new ArrayList<>();
        r = Host.call("POST", "/customlist", list(name + "p", "prioritywhitelist",
                java.util.Arrays.copyOf(eleven, 10)));
        assertEquals(r.body, 201, r.status);
        created.add(id(r));
        // Keeps creating empty priority whitelists until one is refused. With none beforehand, the
        // ten-entry list plus 19 loop lists make 20, and the twentieth loop attempt gets the 400.
        // If no attempt were refused, the last status would be 201 and the assertion would fail.
        for (int i = 0; i < 20 && r.status == 201; i++) {
            r = Host.call("POST", "/customlist", list(name + "p" + i, "prioritywhitelist"));
            if (r.status == 201) {
                created.add(id(r));
            }
        }
        assertEquals(400, r.status);
        assertTrue(r.body, r.body.contains("limit of 20"));
        assertEquals(20, Host.call("GET", "/customlist", null).json().get("prioritywhitelists").size());
        // Removes every list this test created, so the limit of 20 does not block later runs.
        for (String id : created) {
            assertEquals(204, Host.call("DELETE", "/customlist/" + id, null).status);
        }
    }
}
