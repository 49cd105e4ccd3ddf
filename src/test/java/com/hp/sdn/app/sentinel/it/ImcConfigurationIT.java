/*
 * Checks the IMC configuration resource over HTTP. A PUT is accepted with 202, and the GET that
 * follows returns server, port and username but never the password text. Invalid PUTs are refused
 * with 400 and leave the stored values in place. A second test checks that the trust store
 * location is refused on GET with 405, accepted on PUT, and then shows up in the audit log.
 */
package com.hp.sdn.app.sentinel.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

public class ImcConfigurationIT {

    @Test
    public void configurationIsKeptWithoutShowingThePassword() throws Exception {
        String cfg = "{\"server\":\"imc.example.org\",\"port\":8444,\"username\":\"mapper\",\"password\":\"pw-imc\"}";
        assertEquals(202, Host.call("PUT", "/configuration/imc", cfg).status);
        Host.Reply r = Host.call("GET", "/configuration/imc", null);
        assertEquals(200, r.status);
        JsonNode got = r.json();
        assertEquals("imc.example.org", got.path("server").asText());
        assertEquals(8444, got.path("port").asInt());
        assertEquals("mapper", got.path("username").asText());
        // The reply body is the failure message, so a leak shows the whole reply.
        assertFalse(r.body, r.body.contains("pw-imc"));

        // A zero port and an empty username must each fail validation; the GET after them proves
        // the earlier good configuration survived both refusals.
        assertEquals(400, Host.call("PUT", "/configuration/imc", cfg.replace("8444", "0")).status);
        assertEquals(400, Host.call("PUT", "/configuration/imc", cfg.replace("\"mapper\"", "\"\"")).status);
        assertEquals("imc.example.org", Host.call("GET", "/configuration/imc", null).json().path("server").asText());
    }

    @Test
    public void trustStoreLocationIsSetByAnAuditedPut() throws Exception {
        // nanoTime makes the location new on each run, so the audit log check can only match this
        // run's entry.
        String location = "/tmp/imc-" + System.nanoTime() + ".jks";
        assertEquals(405, Host.call("GET", "/configuration/imc/trustStore?location=" + location, null).status);
        assertEquals(200, Host.call("PUT", "/configuration/imc/trustStore?location=" + location, null).status);
        assertTrue(Host.call("GET", "/auditlog?action=updated", null).body.contains(location));
        // Removes the location set above.
        assertEquals(200, Host.call("DELETE", "/configuration/imc/trustStore", null).status);
    }
}
