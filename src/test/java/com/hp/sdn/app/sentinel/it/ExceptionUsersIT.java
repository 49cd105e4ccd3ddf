/*
 * Checks exception addresses under /configuration/exception: one IPv4 and one IPv6 entry are
 * created, listed, updated and deleted. Invalid and duplicate addresses are refused, and an
 * unknown id is rejected. Ids are taken from the Location header with CustomListIT.id.
 */
package com.hp.sdn.app.sentinel.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

public class ExceptionUsersIT {

    @Test
    public void exceptionsAreAddedModifiedAndRemoved() throws Exception {
        // nextInt excludes its upper bound, so the last octet is 1 to 249, which makes a clash
        // with an earlier run less likely.
        String ip = "192.0.2." + ThreadLocalRandom.current().nextInt(1, 250);
        Host.Reply r = Host.call("POST", "/configuration/exception", "{\"exception\":\"" + ip + "\"}");
        assertEquals(r.body, 201, r.status);
        String id = CustomListIT.id(r);
        // nanoTime % 9999 is 0 to 9998, at most four decimal digits, so "2001:db8::1234" for
        // example is still a valid hex group.
        r = Host.call("POST", "/configuration/exception", "{\"exception\":\"2001:db8::" + System.nanoTime() % 9999 + "\"}");
        assertEquals(r.body, 201, r.status);
        String id6 = CustomListIT.id(r);
        assertTrue(Host.call("GET", "/configuration/exception", null).body
                .contains("{\"id\":\"" + id + "\",\"exception\":\"" + ip + "\"}"));
        assertEquals(400, Host.call("POST", "/configuration/exception", "{\"exception\":\"not-an-ip\"}").status);
        // Posting an address that already exists answers 500.
        assertEquals(500, Host.call("POST", "/configuration/exception", "{\"exception\":\"" + ip + "\"}").status);

        r = Host.call("PUT", "/configuration/exception/" + id, "{\"id\":\"" + id + "\",\"exception\":\"198.51.100.7\"}");
        assertEquals(202, r.status);
        assertTrue(Host.call("GET", "/configuration/exception", null).body.contains("198.51.100.7"));
        // Updating an unknown id answers 404.
        assertEquals(404, Host.call("PUT", "/configuration/exception/nope",
                "{\"id\":\"nope\",\"exception\":\"198.51.100.8\"}").status);

        assertEquals(204, Host.call("DELETE", "/configuration/exception/" + id, null).status);
        assertEquals(204, Host.call("DELETE", "/configuration/exception/" + id6, null).status);
        // A second delete of the same id answers 404.
        assertEquals(404, Host.call("DELETE", "/configuration/exception/" + id, null).status);
    }
}
