/*
 * Runs the VLAN group REST resource end to end through Host.call: creates a group, lists it, reads
 * it, updates its VLANs and deletes it, checking the status codes along the way. Every later step
 * uses the id taken from the create reply, so the steps must run in this order.
 */
package com.hp.sdn.app.sentinel.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

public class VlanGroupsIT {

    @Test
    public void groupsAreCreatedReadUpdatedAndDeleted() throws Exception {
        // nanoTime makes the name differ on each run, so repeated runs against the same host do
        // not collide on it.
        String name = "g" + System.nanoTime();
        Host.Reply r = Host.call("POST", "/vlangroups", "{\"name\":\"" + name + "\",\"vlans\":[30,10]}");
        assertEquals(r.body, 201, r.status);
        String id = CustomListIT.id(r);
        JsonNode all = Host.call("GET", "/vlangroups", null).json();
        assertTrue(all.get("discoveredVlans").isArray());
        assertTrue(all.get("vlangroups").toString().contains(id));
        JsonNode one = Host.call("GET", "/vlangroups/" + id, null).json().get("vlangroup");
        assertEquals(name, one.get("name").asText());
        // The group was posted with VLANs 30 then 10, so expecting 10 first means a read returns
        // them in ascending order.
        assertEquals(10, one.get("vlans").get(0).get("id").asInt());
        // An unknown id gives 400 here, not 404; the same holds after deletion.
        assertEquals(400, Host.call("GET", "/vlangroups/no-such-group", null).status);
        // 5000 lies outside the 802.1Q VLAN id range, so creation is refused.
        assertEquals(400, Host.call("POST", "/vlangroups", "{\"name\":\"x\",\"vlans\":[5000]}").status);

        // The PUT replaces the whole VLAN list, so the next read sees only 40.
        r = Host.call("PUT", "/vlangroups/" + id, "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"vlans\":[40]}");
        assertEquals(202, r.status);
        assertEquals(40, Host.call("GET", "/vlangroups/" + id, null).json()
                .get("vlangroup").get("vlans").get(0).get("id").asInt());

        assertEquals(202, Host.call("DELETE", "/vlangroups/" + id, null).status);
        assertEquals(400, Host.call("GET", "/vlangroups/" + id, null).status);
    }
}
