/*
 * Checks the /system summary against a records file written with the StatisticsIT helpers: the
 * current incoming DNS rate, the maximum rate, and the last blocked request. It then resets the
 * maximum and checks how it climbs again. writeRecords is called with the whole growing list each
 * time, so the second write keeps the earlier records.
 */
package com.hp.sdn.app.sentinel.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SystemSummaryIT {

    /**
     * Fails with the reply body as the message on any status other than 200, and returns the
     * parsed summary.
     */
    private static JsonNode summary() throws Exception {
        Host.Reply r = Host.call("GET", "/system", null);
        assertEquals(r.body, 200, r.status);
        return r.json();
    }

    @Test
    public void summaryRatesAndReset() throws Exception {
        long now = System.currentTimeMillis();
        String mac = "00:cc:00:00:00:01";
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 600; i++) { // 600 in one minute an hour ago: 10 per second
            lines.add(StatisticsIT.rec(now - 3_600_000L + i, "127.0.0.1", 5, "10.3.0.1", mac, "-", "a.example"));
        }
        for (int i = 0; i < 119; i++) { // 120 in the last minute: 2 per second
            lines.add(StatisticsIT.rec(now - 5_000L + i, "127.0.0.1", 5, "10.3.0.1", mac, "-", "a.example"));
        }
        // With the 119 records above this makes 120 in the last minute, giving 2 per second. Being
        // the newest blocked record, it is reported as lastBlocked of type domainName.
        lines.add(StatisticsIT.rec(now - 4_000L, "127.0.0.1", 5, "10.3.0.1", mac, "-", "last.example", "botnet", "block"));
        StatisticsIT.writeRecords(lines);

        JsonNode s = summary();
        assertTrue(s.path("dnsInspection").path("active").isBoolean());
        assertEquals("last.example", s.path("lastBlocked").get(0).path("address").asText());
        assertEquals("domainName", s.path("lastBlocked").get(0).path("type").asText());
        assertEquals(2, s.path("incomingDnsRate").asLong());
        assertEquals(10, s.path("maxDnsRate").asLong());
        assertEquals(100, s.path("maxDnsGaugeValue").asLong());

        // after a reset the maximum starts again, never below the current rate
        assertEquals(204, Host.call("DELETE", "/system/dns_rate", null).status);
        // Right after the reset, the maximum equals the current rate of 2.
        assertEquals(2, summary().path("maxDnsRate").asLong());
        // 180 more records in the last minute make 120 + 180 = 300 in 60 seconds, giving 5 per
        // second, and the maximum rises to that.
        for (int i = 0; i < 180; i++) {
            lines.add(StatisticsIT.rec(now - 3_000L + i, "127.0.0.1", 5, "10.3.0.1", mac, "-", "a.example"));
        }
        StatisticsIT.writeRecords(lines);
        s = summary();
        assertEquals(5, s.path("incomingDnsRate").asLong());
        assertEquals(5, s.path("maxDnsRate").asLong());
    }
}
