/*
 * Tests the policy lifecycle end to end. It creates a blacklist custom list, a schedule and a VLAN
 * group, then binds them in a blacklist policy. It checks the entries the policy compiles into the
 * custom databases, lookup by domain and by CIDR address, disable and enable, and a change of
 * action. It also checks that referenced objects cannot be deleted until the policy is gone.
 * Helpers from CustomListIT and SchedulesIT build the bodies, and the nanoTime suffix keeps names
 * and domains new on each run.
 */
package com.hp.sdn.app.sentinel.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

public class PoliciesIT {

    /**
     * Queries all three custom databases at once, so query must be empty or start with &.
     * Asserting 200 here makes a caller fail with the reply body instead of on a missing
     * substring.
     */
    private static String entries(String query) throws Exception {
        Host.Reply r = Host.call("GET", "/database/entry?database=customBlacklist,customGraylist,customWhitelist" + query, null);
        assertEquals(r.body, 200, r.status);
        return r.body;
    }

    @Test
    public void policiesApplyListsAndKeepWhatTheyUse() throws Exception {
        String n = "" + System.nanoTime();
        String list = CustomListIT.id(Host.call("POST", "/customlist",
                CustomListIT.list("pol " + n, "blacklist", "*.evil" + n + ".net", "10.9.0.0/16")));
        String sched = CustomListIT.id(Host.call("POST", "/schedules",
                SchedulesIT.schedule(null, "ps" + n, SchedulesIT.randomStart(), "\"WEDNESDAY\"")));
        String group = CustomListIT.id(Host.call("POST", "/vlangroups", "{\"name\":\"pg" + n + "\",\"vlans\":[7]}"));

        assertTrue(Host.call("GET", "/policies/types", null).body.contains("{\"id\":\"blacklist\""));
        String pol = "{\"name\":\"p" + n + "\",\"list\":\"" + list + "\",\"schedule\":\"" + sched
                     + "\",\"vlanGroup\":\"" + group + "\"";
        // The list was created as a blacklist, so binding it under graylist must be refused.
        assertEquals(400, Host.call("POST", "/policies/graylist", pol + "}").status); // list of another type
        assertEquals(400, Host.call("POST", "/policies/nosuchtype", pol + "}").status);
        Host.Reply r = Host.call("POST", "/policies/blacklist", pol + "}");
        assertEquals(r.body, 201, r.status);
        String id = CustomListIT.id(r);
        assertTrue(Host.call("GET", "/policies", null).body.contains(id));
        JsonNode p = Host.call("GET", "/policies/blacklist/" + id, null).json();
        assertEquals("block", p.get("action").asText());
        // An unknown policy id gives 400, not 404.
        assertEquals(400, Host.call("GET", "/policies/blacklist/nosuchentry", null).status);

        // the compiled entries, found by domain or address
        assertTrue(entries("").contains("\"groupId\":\"" + list + "\""));
        // A host name under the wildcard domain should match the *.evil entry and carry the block
        // action.
        String found = entries("&address=www.evil" + n + ".net");
        assertTrue(found, found.contains("\"address\":\"*.evil" + n + ".net\"") && found.contains("\"action\":\"block\""));
        assertTrue(entries("&address=10.9.200.1").contains("\"address\":\"10.9.0.0/16\""));
        // The .org name does not match the *.evil….net pattern, so nothing from this list should
        // come back.
        assertTrue(!entries("&address=evil" + n + ".org").contains(list));

        // The action body is a bare word; disabling takes the list's entries out of the compiled
        // databases, and an unknown word such as pause gives 400.
        assertEquals(202, Host.call("POST", "/policies/blacklist/" + id + "/action", "disable").status);
        assertTrue(!entries("").contains(list));
        assertEquals(400, Host.call("POST", "/policies/blacklist/" + id + "/action", "pause").status);
        assertEquals(202, Host.call("POST", "/policies/blacklist/" + id + "/action", "enable").status);
        // The PUT body repeats the id and changes the action; the compiled entries then carry
        // redirect.
        assertEquals(202, Host.call("PUT", "/policies/blacklist/" + id,
                pol + ",\"id\":\"" + id + "\",\"action\":\"redirect\"}").status);
        assertTrue(entries("&address=10.9.0.1").contains("\"action\":\"redirect\""));
        Host.Reply db = Host.call("GET", "/database", null);
        assertEquals(db.body, 200, db.status);
        // The first database listed must count at least two entries, which the domain and CIDR
        // entries of this list can supply.
        assertTrue(db.body, db.json().get("databases").get(0).get("entries").asInt() >= 2);

        // what a policy uses cannot be deleted
        assertEquals(400, Host.call("DELETE", "/customlist/" + list, null).status);
        assertEquals(400, Host.call("DELETE", "/schedules/" + sched, null).status);
        assertEquals(400, Host.call("DELETE", "/vlangroups/" + group, null).status);
        // Deleting the policy releases what it uses. A second delete of the same id gives 400, and
        // after that the list, schedule and group all delete.
        assertEquals(204, Host.call("DELETE", "/policies/blacklist/" + id, null).status);
        assertEquals(400, Host.call("DELETE", "/policies/blacklist/" + id, null).status);
        assertEquals(204, Host.call("DELETE", "/customlist/" + list, null).status);
        assertEquals(204, Host.call("DELETE", "/schedules/" + sched, null).status);
        assertEquals(202, Host.call("DELETE", "/vlangroups/" + group, null).status);
    }
}
