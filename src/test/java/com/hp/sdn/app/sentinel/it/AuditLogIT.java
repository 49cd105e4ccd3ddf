/*
 * Integration tests of the audit log query endpoint. Each test creates its own admin user directly
 * on the identity server, makes audited changes with that user's token, and queries the log
 * filtered by that user, so entries from other tests cannot shift counts or order. The first test
 * covers ordering, filters and rejected parameters; the second covers paging and its links.
 */
package com.hp.sdn.app.sentinel.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

/** Audited changes land in the audit log; its filters, order and paging. */
public class AuditLogIT {

    /**
     * The 20 ms sleeps on both sides keep the instant apart from the entries made just before and
     * just after, so a time filter at this instant separates them. Truncation keeps the text to
     * millisecond precision.
     */
    private static String now() throws InterruptedException {
        Thread.sleep(20);
        String t = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
        Thread.sleep(20);
        return t;
    }

    /**
     * Collects the message of each log entry in reply order, which the assertions compare against
     * newest-first lists.
     */
    private static List<String> messages(JsonNode reply) {
        List<String> out = new ArrayList<>();
        reply.path("logs").forEach(e -> out.add(e.path("message").asText()));
        return out;
    }

    private static String setupMsg(String step) {
        return "Application setup updated: " + step;
    }

    @Test
    public void auditedChangesAreFilteredSortedAndPaged() throws Exception {
        // a user of its own, so that other tests' entries stay out of the results
        String user = "auditor-" + UUID.randomUUID().toString().substring(0, 8);
        String admin = Host.adminToken();
        // The user is created with the admin role straight through the identity server's v2.0
        // users API, using the admin token.
        Host.Reply made = Host.send("POST", "http://127.0.0.1:" + Host.identityPort + "/v2.0/users",
                "{\"user\":{\"name\":\"" + user + "\",\"password\":\"pw\",\"domain\":\"sdn\",\"roles\":[\"admin\"]}}",
                admin, null);
        assertEquals(made.body, 200, made.status);
        String token = Host.token(user, "pw");

        // before precedes all four changes; middle falls after a and b but before c and the
        // logging change.
        String before = now();
        for (String step : new String[] {"a", "b"}) {
            assertEquals(202, Host.send("PUT", Host.url("/setup"), "{\"setup\":\"" + step + "\"}", token, null).status);
        }
        String middle = now();
        assertEquals(202, Host.send("PUT", Host.url("/setup"), "{\"setup\":\"c\"}", token, null).status);
        assertEquals(201, Host.send("PUT", Host.url("/configuration/logging"),
                "{\"severity\":\"information\",\"debugEnabled\":false}", token, null).status);
        // The logging change is the only created action; the setup changes are recorded as
        // updated.
        String logMsg = "Logging configuration set: {\"severity\":\"information\",\"debugEnabled\":false}";

        // newest first, each with its user and action
        JsonNode all = Host.call("GET", "/auditlog?user=" + user, null).json();
        // Four entries: setup a, b and c, then the logging change, listed newest first.
        assertEquals(4, all.path("totalCount").asInt());
        assertEquals(List.of(logMsg, setupMsg("c"), setupMsg("b"), setupMsg("a")), messages(all));
        assertEquals(user, all.path("logs").path(0).path("user").asText());
        assertEquals("created", all.path("logs").path(0).path("action").asText());
        assertEquals("updated", all.path("logs").path(1).path("action").asText());
        // Timestamps come back to the second, without the milliseconds the queries send.
        assertTrue(all.path("logs").path(0).path("timestamp").asText().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        // All four entries fit on one page, so there are no paging links.
        assertEquals(0, all.path("links").size());

        // filters: action, time window, unknown user
        JsonNode created = Host.call("GET", "/auditlog?action=created&user=" + user, null).json();
        assertEquals(List.of(logMsg), messages(created));
        // startTime alone keeps the entries after middle: c and the logging change.
        JsonNode late = Host.call("GET", "/auditlog?user=" + user + "&startTime=" + middle, null).json();
        assertEquals(List.of(logMsg, setupMsg("c")), messages(late));
        // The window from before to middle keeps only a and b.
        JsonNode early = Host.call("GET", "/auditlog?user=" + user + "&startTime=" + before + "&endTime=" + middle, null).json();
        assertEquals(List.of(setupMsg("b"), setupMsg("a")), messages(early));
        assertEquals(0, Host.call("GET", "/auditlog?user=nobody-" + UUID.randomUUID(), null).json().path("totalCount").asInt());
        // Action values are case-sensitive, so Updated is rejected, as are an unparsable time and
        // a window whose end precedes its start.
        assertEquals(400, Host.call("GET", "/auditlog?action=Updated", null).status);
        assertEquals(400, Host.call("GET", "/auditlog?startTime=yesterday", null).status);
        assertEquals(400, Host.call("GET", "/auditlog?startTime=" + middle + "&endTime=" + before, null).status);

        // the users seen and the actions
        JsonNode filters = Host.call("GET", "/auditlog/filters", null).json();
        assertTrue(filters.toString(), filters.path("auditUsers").toString().contains("\"" + user + "\""));
        // Three actions are offered, with created first.
        assertEquals(3, filters.path("auditActions").size());
        assertEquals("created", filters.path("auditActions").path(0).path("value").asText());
    }

    @Test
    public void pagesFollowStartIndexAndMaxReturn() throws Exception {
        String user = "pager-" + UUID.randomUUID().toString().substring(0, 8);
        String admin = Host.adminToken();
        Host.send("POST", "http://127.0.0.1:" + Host.identityPort + "/v2.0/users",
                "{\"user\":{\"name\":\"" + user + "\",\"password\":\"pw\",\"domain\":\"sdn\",\"roles\":[\"admin\"]}}",
                admin, null);
        String token = Host.token(user, "pw");
        // Newest first, the five entries sit at indexes 0 to 4 as p5, p4, p3, p2, p1.
        for (String step : new String[] {"p1", "p2", "p3", "p4", "p5"}) {
            assertEquals(202, Host.send("PUT", Host.url("/setup"), "{\"setup\":\"" + step + "\"}", token, null).status);
        }
        String q = "/auditlog?user=" + user;

        // aligned: the second page of two
        JsonNode p = Host.call("GET", q + "&startIndex=2&maxReturn=2", null).json();
        assertEquals(5, p.path("totalCount").asInt());
        assertEquals(List.of(setupMsg("p3"), setupMsg("p2")), messages(p));
        assertEquals("[{\"rel\":\"previous\",\"href\":\"/sdn/networkprotector/v1.1/auditlog?startIndex=0&maxReturn=2\"},"
                + "{\"rel\":\"next\",\"href\":\"/sdn/networkprotector/v1.1/auditlog?startIndex=4&maxReturn=1\"}]",
                p.path("links").toString());

        // start index below maxReturn and not a multiple of it: the entries from that index on
        p = Host.call("GET", q + "&startIndex=1&maxReturn=3", null).json();
        assertEquals(List.of(setupMsg("p4"), setupMsg("p3"), setupMsg("p2")), messages(p));
        assertEquals(2, p.path("links").size());
        // and at or above maxReturn
        p = Host.call("GET", q + "&startIndex=3&maxReturn=2", null).json();
        assertEquals(List.of(setupMsg("p2"), setupMsg("p1")), messages(p));

        // past the end, aligned or not: nothing, the count stays
        for (String window : new String[] {"&startIndex=10&maxReturn=5", "&startIndex=7&maxReturn=5"}) {
            p = Host.call("GET", q + window, null).json();
            assertEquals(0, p.path("logs").size());
            assertEquals(5, p.path("totalCount").asInt());
        }
        // first page, no previous link
        p = Host.call("GET", q + "&maxReturn=4", null).json();
        assertEquals(4, p.path("logs").size());
        assertEquals("next", p.path("links").path(0).path("rel").asText());
        assertEquals(1, p.path("links").size());
    }
}
