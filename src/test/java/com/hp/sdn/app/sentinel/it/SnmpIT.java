/*
 * Runs SNMP key create, read, update and delete through /configuration/snmp against two devices
 * written with Inventory. A key's ipAddress decides which of the two devices reports snmpAccess
 * true. The test also checks that passwords appear in no reply, no listing and not in the launcher
 * log, and that deleting the key takes access away again.
 */
package com.hp.sdn.app.sentinel.it;

import static com.hp.sdn.app.sentinel.it.Inventory.device;
import static com.hp.sdn.app.sentinel.it.Inventory.dp;
import static com.hp.sdn.app.sentinel.it.Inventory.get;
import static com.hp.sdn.app.sentinel.it.Inventory.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SnmpIT {

    static final String S = "/configuration/snmp";

    /**
     * Joins the snmpAccess values of sn:01 and sn:02 with a space, for example "true false" while
     * the key points at 10.6.0.1.
     */
    private static String access() throws Exception {
        return get("/devices/sn:01").get("snmpAccess") + " " + get("/devices/sn:02").get("snmpAccess");
    }

    /**
     * Finds a key by id in the listing and returns its JSON with double quotes changed to single
     * ones, so it can be compared with single-quoted literals. It returns null when no key has
     * that id.
     */
    private static String key(String id) throws Exception {
        for (JsonNode k : get(S)) {
            if (k.get("id").asText().equals(id)) return k.toString().replace('"', '\'');
        }
        return null;
    }

    @Test
    public void keysGiveSnmpAccessAndNeverShowPasswords() throws Exception {
        Inventory.write(device("sn-1", "10.6.0.1", "", dp("sn:01", "")), device("sn-2", "10.6.0.2", "", dp("sn:02", "")));
        assertEquals("false false", access());
        String body = "{'id':'sn-key','ipAddress':'10.6.0.1','userName':'ops','authProtocol':'SHA',"
                + "'authPassword':'Secret-1','privacyProtocol':'AES','privacyPassword':'Secret-2'}";
        Host.Reply r = Host.call("POST", S, body.replace('\'', '"'));
        assertEquals(r.body, 201, r.status);
        assertTrue(r.location.endsWith(S + "/sn-key"));
        assertFalse(r.body, r.body.contains("Secret"));
        // Posting the same id a second time is a conflict.
        assertEquals(409, status("POST", S, body));
        // The stored key is listed without its auth and privacy passwords.
        assertEquals("{'id':'sn-key','ipAddress':'10.6.0.1','userName':'ops','authProtocol':'SHA','privacyProtocol':'AES'}",
                key("sn-key"));
        assertEquals("true false", access());

        assertEquals(202, status("PUT", S + "/sn-key", "{'ipAddress':'10.6.0.2','userName':'ops2'}"));
        assertTrue(key("sn-key").contains("'userName':'ops2'"));
        assertEquals("false true", access());

        // The cases are a missing ipAddress, a missing userName, an invalid address, and JSON cut
        // off before its closing brace. Each gets 400, and no reply may echo a password.
        for (String bad : new String[] {"{'userName':'u'}", "{'ipAddress':'10.6.0.9'}", "{'ipAddress':'x','userName':'u'}",
                "{'ipAddress':'10.6.0.9','authPassword':'Secret-3'"}) {
            r = Host.call("POST", S, bad.replace('\'', '"'));
            assertEquals(bad, 400, r.status);
            assertFalse(r.body, r.body.contains("Secret"));
        }
        // An unknown key id is answered with 400, not 404, for both PUT and DELETE.
        assertEquals(400, status("PUT", S + "/sn-none", "{'ipAddress':'10.6.0.2','userName':'u'}"));
        assertEquals(400, status("DELETE", S + "/sn-none", null));

        assertEquals(204, status("DELETE", S + "/sn-key", null));
        assertEquals(null, key("sn-key"));
        assertEquals("false false", access());
        // After the key is deleted, the properties file still records setup.snmpstatus=true, and
        // the launcher log never held the first password.
        assertTrue(Files.readString(new File(Host.dataDir, "sentinel.properties").toPath()).contains("setup.snmpstatus=true"));
        assertFalse(Files.readString(new File("target/launcher-it.log").toPath()).contains("Secret-1"));
    }
}
