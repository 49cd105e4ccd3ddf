/*
 * Checks the paged listing and re-enabling of disabled end points, which the application derives
 * from statistics records written through StatisticsIT. One MAC is blocked at 25 addresses and
 * redirected at one more. It is also monitored at another address and seen without any action at a
 * last one. page asserts a 200 reply and returns its JSON; delete returns only the status.
 */
package com.hp.sdn.app.sentinel.it;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DisabledEndpointsIT {

    private static JsonNode page(String query) throws Exception {
        Host.Reply r = Host.call("GET", "/system/endpoint?status=disabled" + query, null);
        assertEquals(r.body, 200, r.status);
        return r.json();
    }

    private static int delete(String query) throws Exception {
        return Host.call("DELETE", "/system/endpoint" + query, null).status;
    }

    @Test
    public void quarantinedEndpointsArePagedAndReEnabled() throws Exception {
        // Records start ten minutes in the past, one second apart, so their order by time is
        // fixed.
        long t = System.currentTimeMillis() - 600_000L;
        String mac = "00:dd:00:00:00:01";
        List<String> lines = new ArrayList<>();
        for (int i = 1; i <= 25; i++) {
            lines.add(StatisticsIT.rec(t + i * 1000L, "127.0.0.1", 7, "10.4.0." + i, mac, "-", "bad.example", "malware", "block"));
        }
        lines.add(StatisticsIT.rec(t + 30_000L, "127.0.0.1", 7, "10.4.1.1", mac, "-", "bad.example", "malware", "redirect"));
        lines.add(StatisticsIT.rec(t + 31_000L, "127.0.0.1", 7, "10.4.1.2", mac, "-", "bad.example", "malware", "monitor"));
        lines.add(StatisticsIT.rec(t + 32_000L, "127.0.0.1", 7, "10.4.1.3", mac, "-", "good.example"));
        StatisticsIT.writeRecords(lines);

        // 26 is the 25 blocked addresses plus the one redirected; the monitored and plain records
        // are not counted. The newest record, the redirect at +30 s, comes first, then the blocks
        // from newest to oldest.
        JsonNode p = page("&startIndex=0&maxReturn=10");
        assertEquals(26, p.path("totalCount").asInt());
        assertEquals(10, p.path("endpoints").size());
        JsonNode first = p.path("endpoints").get(0);
        assertEquals("10.4.1.1", first.path("ipAddress").asText());
        assertEquals(mac, first.path("macAddress").asText());
        assertEquals("Redirected", first.path("actionTaken").asText());
        assertEquals("Blocked", p.path("endpoints").get(1).path("actionTaken").asText());
        assertEquals("/sdn/networkprotector/v1.1/system/endpoint?status=disabled&startIndex=10&maxReturn=10",
                p.path("links").get(0).path("href").asText());
        p = page("&startIndex=20&maxReturn=10");
        assertEquals(6, p.path("endpoints").size());
        assertEquals("10.4.0.1", p.path("endpoints").get(5).path("ipAddress").asText());
        assertEquals(1, p.path("links").size());
        // The status query is required, and only the value disabled is accepted.
        assertEquals(400, Host.call("GET", "/system/endpoint", null).status);
        assertEquals(400, Host.call("GET", "/system/endpoint?status=enabled", null).status);

        // one end point, then all
        assertEquals(400, delete("?ipAddress=10.4.0.3"));
        assertEquals(400, delete("?macAddress=" + mac));
        assertEquals(404, delete("?ipAddress=10.4.1.2&macAddress=" + mac));
        assertEquals(204, delete("?ipAddress=10.4.0.3&macAddress=" + mac));
        assertEquals(404, delete("?ipAddress=10.4.0.3&macAddress=" + mac));
        assertEquals(25, page("").path("totalCount").asInt());
        // DELETE with no query re-enables all remaining end points.
        assertEquals(204, delete(""));
        assertEquals(0, page("").path("totalCount").asInt());

        // a later quarantine disables it again
        lines.add(StatisticsIT.rec(t + 40_000L, "127.0.0.1", 7, "10.4.0.3", mac, "-", "bad.example", "malware", "block"));
        StatisticsIT.writeRecords(lines);
        p = page("");
        assertEquals(1, p.path("totalCount").asInt());
        assertEquals("10.4.0.3", p.path("endpoints").get(0).path("ipAddress").asText());
    }
}
