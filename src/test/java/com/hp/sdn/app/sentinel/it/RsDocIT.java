package com.hp.sdn.app.sentinel.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

public class RsDocIT {

    private static Host.Reply get(String path) throws Exception {
        Host.start();
        return Host.send("GET", "http://127.0.0.1:" + Host.port + path, null, null, null);
    }

    @Test
    public void servletListsTheProviderAndCachesItsDocuments() throws Exception {
        Host.Reply r = get("/sdn/ui/app/rsdoc");
        String host = "http://127.0.0.1:" + Host.port;
        assertEquals(r.body, 200, r.status);
        String url = null;
        // Looks for the provider named networkprotector; url stays null if none is listed, and the
        // next assertion then fails.
        for (JsonNode p : r.json()) {
            if (p.path("name").asText().equals("networkprotector")) url = p.path("url").asText();
        }
        assertEquals(r.body, host + "/api/rsdoc/networkprotector/v1.1/resources.json", url);

        // the cached listing names the bundle's resources, with its basePath rewritten to the cache
        JsonNode listing = get(url.substring(host.length())).json();
        assertEquals("networkprotector", listing.path("apiName").asText());
        assertEquals(host + "/api/rsdoc/networkprotector/v1.1", listing.path("basePath").asText());
        // findValuesAsText collects every path field under apis; the class marked to be ignored
        // must not be among them.
        String apis = listing.path("apis").findValuesAsText("path").toString();
        assertTrue(apis, apis.contains("/devices.{format}") && apis.contains("/customlist.{format}"));
        assertFalse("@RsDocIgnore class listed: " + apis, apis.contains("internalproperties"));

        // a cached declaration points at the REST API; the ignored method is left out
        JsonNode devices = get("/api/rsdoc/networkprotector/v1.1/devices.json").json();
        assertEquals(host + "/sdn/networkprotector/v1.1", devices.path("basePath").asText());
        String paths = devices.path("apis").findValuesAsText("path").toString();
        assertTrue(paths, paths.contains("/devices/{deviceId}/action"));
        // The whole declaration text is searched, so the ignored method's name can appear nowhere.
        assertFalse(paths, devices.toString().contains("getVlanInformation"));

        // ?refresh reloads; the documents name this server as reached, not as the client names it
        assertTrue(get("/sdn/ui/app/rsdoc?refresh").body.contains("networkprotector"));
        // A refresh made through localhost must not change the host written into the cached
        // documents, which still name 127.0.0.1.
        Host.send("GET", "http://localhost:" + Host.port + "/sdn/ui/app/rsdoc?refresh", null, null, null);
        assertEquals(host + "/sdn/networkprotector/v1.1",
                get("/api/rsdoc/networkprotector/v1.1/devices.json").json().path("basePath").asText());
    }
}
