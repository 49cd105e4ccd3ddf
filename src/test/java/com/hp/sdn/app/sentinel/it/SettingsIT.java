/*
 * Runs the settings endpoints through Host: the setup step, internal properties kept in
 * sentinel.properties in the data directory, the logging configuration, UTC log timestamps, zipped
 * support logs, the DNS inspection switch with its audit entries, and the redirect page. Tests
 * that change shared state put it back at the end. The logging and time-zone tests do this in
 * finally blocks, and the inspection test ends by switching inspection back on.
 */
package com.hp.sdn.app.sentinel.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

/** Setup state, internal properties, logging level, inspection switch, redirect page, support logs. */
public class SettingsIT {

    /**
     * Content type for the property form posts, whose body is "value=..." with an optional
     * "&encrypted=true".
     */
    private static final String FORM = "application/x-www-form-urlencoded";

    @Test
    public void setupStepIsKeptAndMalformedBodiesRefused() throws Exception {
        // A random step value means a value left by an earlier run cannot pass the check.
        String step = "step-" + UUID.randomUUID();
        assertEquals(202, Host.call("PUT", "/setup", "{\"setup\":\"" + step + "\"}").status);
        Host.Reply r = Host.call("GET", "/setup", null);
        assertEquals(r.body, 200, r.status);
        assertEquals(step, r.json().path("setup").asText());
        // Non-JSON and a non-string setup value are both refused, and the GET that follows shows
        // the stored step is unchanged.
        assertEquals(400, Host.call("PUT", "/setup", "not json").status);
        assertEquals(400, Host.call("PUT", "/setup", "{\"setup\":5}").status);
        assertEquals(step, Host.call("GET", "/setup", null).json().path("setup").asText());
    }

    @Test
    public void internalPropertiesAreStoredInTheDataDirectory() throws Exception {
        // Listing the properties is answered with a 303 redirect to the raw file.
        Host.Reply r = Host.call("GET", "/internal/properties", null);
        assertEquals(303, r.status);
        assertTrue(r.location, r.location.endsWith("/internal/configs/sentinel.properties"));

        String name = "it.plain." + UUID.randomUUID();
        String secret = "it.secret." + UUID.randomUUID();
        // The form body is URL-encoded, so "hello+world" reads back as "hello world".
        assertEquals(201, form("POST", name, "value=hello+world").status);
        assertEquals(201, form("POST", secret, "value=s3cret-value&encrypted=true").status);
        assertEquals("hello world", Host.call("GET", "/internal/properties/" + name, null).body);
        assertEquals("s3cret-value", Host.call("GET", "/internal/properties/" + secret + "?encrypted=true", null).body);
        // Without ?encrypted=true the value comes back in its stored form, which must not hold the
        // plain secret.
        String stored = Host.call("GET", "/internal/properties/" + secret, null).body;
        assertFalse(stored, stored.contains("s3cret-value"));
        // the redirect answers the file as stored
        String file = Host.send("GET", r.location, null, Host.adminToken(), null).body;
        assertEquals(new String(Files.readAllBytes(new File(Host.dataDir, "sentinel.properties").toPath()),
                StandardCharsets.ISO_8859_1), file);
        assertTrue(file.contains(name) && file.contains(secret) && !file.contains("s3cret-value"));
        // The key file next to it exists in the data directory but is not served.
        assertEquals(404, Host.call("GET", "/internal/configs/sentinel.key", null).status);
        assertTrue(new File(Host.dataDir, "sentinel.key").isFile());

        assertEquals(204, Host.call("DELETE", "/internal/properties/" + name, null).status);
        // After a delete, reading the property gives 204 rather than 404.
        assertEquals(204, Host.call("GET", "/internal/properties/" + name, null).status);
    }

    /**
     * Sends a raw form body for one property with the admin token and the form content type, so it
     * goes through Host.send instead of Host.call.
     */
    private static Host.Reply form(String method, String name, String body) throws Exception {
        return Host.send(method, Host.url("/internal/properties/" + name), body, Host.adminToken(), FORM);
    }

    @Test
    public void loggingLevelChangesTheRunningLogger() throws Exception {
        // The finally block resets the logger to information with debug off, so a failed assertion
        // does not leave debug logging on for other tests.
        try {
            assertEquals(201, Host.call("PUT", "/configuration/logging",
                    "{\"severity\":\"debug\",\"debugEnabled\":true}").status);
            JsonNode cfg = Host.call("GET", "/configuration/logging", null).json();
            assertEquals("debug", cfg.path("severity").asText());
            assertTrue(cfg.path("debugEnabled").asBoolean());
            // The paths are compared in canonical form, so a relative or linked spelling of the
            // data directory still matches.
            assertEquals(new File(Host.dataDir, "logs/sentinel.log").getCanonicalPath(),
                    new File(cfg.path("location").asText()).getCanonicalPath());
            // the resources log their URL at DEBUG: it now reaches the log
            Host.call("GET", "/setup", null);
            assertTrue(hasEntry("DEBUG", "URL: /setup"));

            // An unknown severity is refused with error_code invalid_parameter, and so is
            // non-JSON. The GET afterwards confirms neither request changed the level.
            Host.Reply bad = Host.call("PUT", "/configuration/logging", "{\"severity\":\"loud\",\"debugEnabled\":true}");
            assertEquals(400, bad.status);
            assertEquals("invalid_parameter", bad.json().path("error_code").asText());
            assertEquals(400, Host.call("PUT", "/configuration/logging", "not json").status);
            assertEquals("debug", Host.call("GET", "/configuration/logging", null).json().path("severity").asText());
        } finally {
            assertEquals(201, Host.call("PUT", "/configuration/logging",
                    "{\"severity\":\"information\",\"debugEnabled\":false}").status);
        }
        JsonNode cfg = Host.call("GET", "/configuration/logging", null).json();
        assertEquals("information", cfg.path("severity").asText());
        assertFalse(cfg.path("debugEnabled").asBoolean());
    }

    /**
     * Returns true when any entry's level equals the given level and its msg starts with msgStart.
     * It returns false on an empty or missing list, because path gives a node with nothing to
     * iterate.
     */
    private static boolean hasEntry(String level, String msgStart) throws Exception {
        Host.Reply r = Host.call("GET", "/logs/entries", null);
        assertEquals(200, r.status);
        for (JsonNode e : r.json().path("logEntries")) {
            if (level.equals(e.path("level").asText()) && e.path("msg").asText().startsWith(msgStart)) return true;
        }
        return false;
    }

    @Test
    public void logEntryTimesAreInUtc() throws Exception {
        // Restarts the program with a Tokyo JVM time zone. The finally block restarts it with the
        // defaults, so later tests see the usual process.
        Host.restart("-Duser.timezone=Asia/Tokyo");
        try {
            // the entries are those of this start, seconds ago
            JsonNode entries = Host.call("GET", "/logs/entries", null).json().path("logEntries");
            // Takes the newest entry's ts. If the entry held Tokyo local time marked as UTC, it
            // would be about nine hours away from now and fail the 120-second check.
            Instant last = Instant.parse(entries.get(entries.size() - 1).path("ts").asText());
            assertTrue(last.toString(), Math.abs(Duration.between(last, Instant.now()).getSeconds()) < 120);
        } finally {
            Host.restart();
        }
    }

    @Test
    public void supportLogsAreZippedAndPickedUp() throws Exception {
        // GET /logs builds the archive and returns a pickup name, which is then used as the path
        // of the download.
        Host.Reply r = Host.call("GET", "/logs", null);
        assertEquals(r.body, 200, r.status);
        String ticket = r.json().path("pickup").asText();
        Host.Reply zip = Host.call("GET", "/logs/pickup/" + ticket, null);
        assertEquals(200, zip.status);
        assertTrue(zip.contentType, zip.contentType.startsWith("application/zip"));
        boolean found = false;
        // Walks every zip entry. found becomes true only for logs/sentinel.log with non-empty
        // content, and readAllBytes reads just the current entry.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.bytes))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                found |= e.getName().equals("logs/sentinel.log") && in.readAllBytes().length > 0;
            }
        }
        assertTrue(found);
        // An unknown pickup name gives 404.
        assertEquals(404, Host.call("GET", "/logs/pickup/no-such-" + UUID.randomUUID() + ".zip", null).status);
    }

    private static boolean inspectionActive() throws Exception {
        // Reads dnsInspection.active from the system summary. A missing field gives false.
        return Host.call("GET", "/system", null).json().path("dnsInspection").path("active").asBoolean();
    }

    @Test
    public void inspectionSwitchKeepsTheStatus() throws Exception {
        String msg = "DNS inspection status set to false";
        assertEquals(200, Host.call("POST", "/system/action", "{\"dnsInspection\": false}").status);
        assertFalse(inspectionActive());
        // The string "true" is refused with 400 and an unknown key with 409, and neither changes
        // the switch.
        assertEquals(400, Host.call("POST", "/system/action", "{\"dnsInspection\": \"true\"}").status);
        assertEquals(409, Host.call("POST", "/system/action", "{\"other\": true}").status);
        assertFalse(inspectionActive());
        assertEquals(200, Host.call("POST", "/system/action", "{\"dnsInspection\": true}").status);
        assertTrue(inspectionActive());
        // The audit log is listed newest first: with maxReturn=2, the enable comes before the
        // earlier disable.
        JsonNode logs = Host.call("GET", "/auditlog?action=updated&maxReturn=2", null).json().path("logs");
        assertEquals("DNS inspection status set to true", logs.path(0).path("message").asText());
        assertEquals(msg, logs.path(1).path("message").asText());
    }

    @Test
    public void redirectPageIsWrittenAndRead() throws Exception {
        // the installation step of the README's start
        new File("/opt/networkprotector/webserver/config").mkdirs();
        // A random page body, including its newlines, must come back unchanged in the message
        // field.
        String page = "<html>\n<body>Blocked " + UUID.randomUUID() + "</body>\n</html>\n";
        assertEquals(200, Host.call("PUT", "/webserver", page).status);
        assertEquals(page, Host.call("GET", "/webserver", null).json().path("message").asText());
        // A blank page is refused and the earlier page is kept.
        assertEquals(400, Host.call("PUT", "/webserver", "   ").status);
        assertEquals(page, Host.call("GET", "/webserver", null).json().path("message").asText());
    }
}
