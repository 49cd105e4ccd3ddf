/*
 * Runs /statistics reports over a records file. Each record line is a UTC instant followed by
 * node, VLAN, IP, MAC, user and domain, plus category and action for a blocked request.
 * writeRecords calls Host.start and then swaps in the new file by rename. rec formats one line,
 * stats fetches the report array, counts pulls out a report's count series, and window builds the
 * time query. Bases are whole hours in the past, so each record's hourly bucket is known in
 * advance.
 */
package com.hp.sdn.app.sentinel.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StatisticsIT {

    /**
     * One hour in milliseconds.
     */
    static final long HOUR = 3_600_000L;

    /** Replaces the records file of the running program. */
    static void writeRecords(List<String> lines) throws Exception {
        // The lines go to a temporary file that is then renamed over dns-records.txt, so the
        // records file is replaced in one step. renameTo returns false instead of throwing, hence
        // the assertTrue.
        Host.start();
        File tmp = new File(Host.dataDir, "dns-records.tmp");
        Files.write(tmp.toPath(), lines, StandardCharsets.UTF_8);
        assertTrue(tmp.renameTo(new File(Host.dataDir, "dns-records.txt")));
    }

    /** One record line; category and action only for a blocked request. */
    static String rec(long time, String node, int vlan, String ip, String mac, String user,
                      String domain, String... blocked) {
        // Instant.toString gives ISO-8601 UTC text ending in Z. For example, rec(0, "n", 1, "ip",
        // "mac", "u", "d") gives "1970-01-01T00:00:00Z n 1 ip mac u d", and with no blocked values
        // nothing follows the domain.
        return Instant.ofEpochMilli(time) + " " + node + " " + vlan + " " + ip + " " + mac + " "
                + user + " " + domain + (blocked.length == 0 ? "" : " " + String.join(" ", blocked));
    }

    static JsonNode stats(String query) throws Exception {
        Host.Reply r = Host.call("GET", "/statistics?" + query, null);
        assertEquals(r.body, 200, r.status);
        // Fails with the reply body as the message on any status other than 200. A reply without
        // "statistics" gives a missing node rather than null.
        return r.json().path("statistics");
    }

    static List<Long> counts(JsonNode report) {
        List<Long> res = new ArrayList<>();
        // Collects the counts in data order. A data item without count adds 0, because asLong on a
        // missing node returns 0.
        report.path("data").forEach(d -> res.add(d.path("count").asLong()));
        return res;
    }

    static String window(long start, long end) {
        // Both bounds are written as UTC instants. The tests pass an end one millisecond before an
        // hour boundary, so the window covers whole hours.
        return "&startTime=" + Instant.ofEpochMilli(start) + "&endTime=" + Instant.ofEpochMilli(end);
    }

    @Test
    public void systemReportsFillTimelinesAndFoldTheTopTen() throws Exception {
        // Start of the hour five hours ago, for example 07:00 UTC when it is 12:34 UTC. The window
        // from base to base + 3 hours - 1 then has three hourly buckets.
        long base = (System.currentTimeMillis() / HOUR - 5) * HOUR;
        String mac = "00:aa:00:00:00:01";
        List<String> lines = new ArrayList<>();
        // One millisecond before base, so this record falls outside every window used here.
        lines.add(rec(base - 1, "127.0.0.1", 10, "10.1.0.1", mac, "ann", "before.example"));
        lines.add(rec(base + 60_000, "127.0.0.1", 10, "10.1.0.1", mac, "ann", "a.example"));
        lines.add(rec(base + 120_000, "10.9.9.9", 10, "10.1.0.1", mac, "ann", "b.example"));
        // domain d01 is blocked 12 times ... d12 once: d11 and d12 fold into "others"
        for (int d = 1; d <= 12; d++) {
            // Domain dNN gets 13 - NN blocked records in the third hour, giving 12 + 11 + ... + 1
            // = 78 in all. Even-numbered domains are phishing and odd ones malware.
            for (int i = 0; i < 13 - d; i++) {
                lines.add(rec(base + 2 * HOUR + i, "127.0.0.1", 10, "10.1.0.1", mac, "ann",
                        String.format("d%02d.example", d), d % 2 == 0 ? "phishing" : "malware", "monitor"));
            }
        }
        writeRecords(lines);

        JsonNode s = stats("granularity=system&type=totalDns,blockedDns,topMaliciousDns,categories,teamDns"
                + window(base, base + 3 * HOUR - 1));
        assertEquals(5, s.size());
        assertEquals("totalDns", s.get(0).path("type").asText());
        // Buckets: first hour 2 (a and b), second hour empty but still present as 0, third hour
        // 78. The second bucket's timestamp is base + 1 hour.
        assertEquals(List.of(2L, 0L, 78L), counts(s.get(0)));
        assertEquals(Instant.ofEpochMilli(base + HOUR).toString(),
                s.get(0).path("data").get(1).path("timestamp").asText());
        assertEquals(List.of(0L, 0L, 78L), counts(s.get(1)));
        JsonNode top = s.get(2).path("data");
        assertEquals(11, top.size());
        assertEquals("d01.example", top.get(0).path("name").asText());
        assertEquals(12, top.get(0).path("count").asLong());
        assertEquals("others", top.get(10).path("name").asText());
        // others holds d11 with 2 and d12 with 1, so 3.
        assertEquals(3, top.get(10).path("count").asLong());
        assertEquals("malware", s.get(3).path("data").get(0).path("name").asText());
        // malware is the odd domains, 12 + 10 + 8 + 6 + 4 + 2 = 42, and phishing the even ones, 11
        // + 9 + 7 + 5 + 3 + 1 = 36.
        assertEquals(List.of(42L, 36L), counts(s.get(3)));
        assertEquals("127.0.0.1", s.get(4).path("name").asText());
        assertEquals(List.of(1L, 0L, 78L), counts(s.get(4)));

        // a day interval puts the window in one or two local days
        JsonNode day = stats("granularity=system&type=totalDns&timeInterval=day"
                + window(base, base + 3 * HOUR - 1)).get(0);
        // 2 + 78 = 80 records in the window, however the days split. before.example stays out.
        assertEquals(80L, counts(day).stream().mapToLong(Long::longValue).sum());

        // bad parameters
        assertEquals(404, Host.call("GET", "/statistics?type=totalDns", null).status);
        assertEquals(404, Host.call("GET", "/statistics?granularity=system&type=bogus", null).status);
        assertEquals(404, Host.call("GET", "/statistics?granularity=vlan&type=totalDns", null).status);
        assertEquals(400, Host.call("GET", "/statistics?granularity=system&type=totalDns&startTime=x", null).status);
        assertEquals(400, Host.call("GET", "/statistics?granularity=system&type=totalDns"
                + window(base, base - 1), null).status);
        assertEquals(400, Host.call("GET", "/statistics?granularity=vlan&id=x&type=totalDns", null).status);
    }

    @Test
    public void vlanGroupAndUserReports() throws Exception {
        // Start of the hour three hours ago. The window covers two hourly buckets.
        long base = (System.currentTimeMillis() / HOUR - 3) * HOUR;
        String mac1 = "00:bb:00:00:00:01";
        String mac2 = "00:bb:00:00:00:02";
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 3600; i++) { // one request a second for an hour on VLAN 3931
            lines.add(rec(base + i * 1000L, "127.0.0.1", 3931, "10.2.0.1", mac1, "bob", "ok.example"));
        }
        // In the second hour VLAN 3931 gets three blocked requests from two users. The last line
        // is on VLAN 3932, so only group totals include it.
        lines.add(rec(base + HOUR + 1, "127.0.0.1", 3931, "10.2.0.1", mac1, "bob", "x.example", "malware", "block"));
        lines.add(rec(base + HOUR + 2, "127.0.0.1", 3931, "10.2.0.2", mac2, "-", "y.example", "spam", "block"));
        lines.add(rec(base + HOUR + 3, "127.0.0.1", 3931, "10.2.0.1", mac1, "bob", "z.example", "malware", "block"));
        lines.add(rec(base + HOUR + 4, "127.0.0.1", 3932, "10.2.0.3", mac2, "-", "w.example", "spam", "block"));
        writeRecords(lines);
        String win = window(base, base + 2 * HOUR - 1);

        JsonNode v = stats("granularity=vlan&id=3931&type=totalDns,blockedDns,topMaliciousDns,categories,averageQueries" + win);
        // First hour 3600 requests, second hour the three blocked ones. The 3932 record stays out.
        assertEquals(List.of(3600L, 3L), counts(v.get(0)));
        assertEquals(List.of(0L, 3L), counts(v.get(1)));
        assertEquals("x.example", v.get(2).path("data").get(0).path("name").asText());
        // x, y and z are each blocked once.
        assertEquals(List.of(1L, 1L, 1L), counts(v.get(2)));
        // Categories: malware 2 (x and z), spam 1 (y).
        assertEquals(List.of(2L, 1L), counts(v.get(3)));
        // averageQueries is 1 for the first hour (3600 requests in 3600 seconds) and 0 for the
        // second, which has three requests.
        assertEquals(List.of(1L, 0L), counts(v.get(4)));

        JsonNode users = stats("granularity=user&type=blockedDns" + win).get(0).path("data");
        assertEquals("10.2.0.1_" + mac1, users.get(0).path("id").asText());
        assertEquals("bob:-", users.get(0).path("name").asText());
        assertEquals(2, users.get(0).path("count").asLong());
        assertEquals(3, users.size());
        // Without a window, a query for one user id returns that user's last blocked request,
        // z.example at base + 1 hour + 3 ms.
        JsonNode last = stats("granularity=user&type=blockedDns&id=10.2.0.1_" + mac1).get(0).path("data").get(0);
        assertEquals("z.example", last.path("name").asText());
        assertEquals(Instant.ofEpochMilli(base + HOUR + 3).toString(), last.path("timestamp").asText());
        // An id with no records gives a notAvailable entry rather than an error, while an id with
        // two underscores is refused.
        assertEquals("notAvailable", stats("granularity=user&type=blockedDns&id=10.2.0.9_" + mac1)
                .get(0).path("data").get(0).path("name").asText());
        assertEquals(400, Host.call("GET", "/statistics?granularity=user&type=blockedDns&id=a_b_c", null).status);

        // groups come from the VLAN-group service
        String name = "stats-it-" + System.nanoTime();
        Host.Reply added = Host.call("POST", "/vlangroups",
                "{\"name\":\"" + name + "\",\"description\":\"d\",\"vlans\":[3931,3932]}");
        assertEquals(added.body, 201, added.status);
        JsonNode mine = null;
        for (JsonNode g : stats("granularity=group&type=blockedDns" + win)) {
            if (name.equals(g.path("name").asText())) mine = g;
        }
        assertEquals(List.of(0L, 4L), counts(mine));
    }
}
