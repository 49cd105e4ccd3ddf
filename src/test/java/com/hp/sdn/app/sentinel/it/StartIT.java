/*
 * Checks that the NIC listing answers 200 with a JSON object or array for the token Host.call
 * sends, and 401 with no token or a wrong one.
 */
package com.hp.sdn.app.sentinel.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartIT {

    @Test
    public void nicsNeedAValidToken() throws Exception {
        Host.Reply r = Host.call("GET", "/system/nics", null);
        assertEquals(r.body, 200, r.status);
        assertTrue(r.body, r.json().isContainerNode());
        assertEquals(401, Host.send("GET", Host.url("/system/nics"), null, null, null).status);
        assertEquals(401, Host.send("GET", Host.url("/system/nics"), null, "wrong", null).status);
    }
}
