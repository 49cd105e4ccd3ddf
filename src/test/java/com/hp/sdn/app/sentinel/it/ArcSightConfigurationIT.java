/*
 * Integration test of the ArcSight forwarding settings against a running host. It binds a UDP
 * socket on the loopback interface, points the forwarding at it, and reads the audit events that
 * later configuration changes send there. The steps must run in order, because each depends on the
 * configuration the earlier ones left.
 */
package com.hp.sdn.app.sentinel.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ArcSightConfigurationIT {

    /** The next event line received that contains the text. */
    private static String receive(DatagramSocket udp, String text) throws Exception {
        // Each datagram is taken as one event line; text beyond 8192 bytes would be cut off.
        byte[] buf = new byte[8192];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            // Blocks until a packet arrives. The caller's socket timeout turns a missing event
            // into a SocketTimeoutException instead of a hang.
            udp.receive(p);
            String line = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
            if (line.contains(text)) {
                return line;
            }
        }
    }

    @Test
    public void configureActivateAndForwardAuditEntries() throws Exception {
        // Before any configuration exists, reading gives 204 and activating gives 400.
        assertEquals(204, Host.call("GET", "/configuration/arcsight", null).status);
        assertEquals(400, Host.call("POST", "/configuration/arcsight/action", "active").status);

        // Port 0 lets the system pick a free port, which the configuration then names.
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            udp.setSoTimeout(10000);
            String cfg = "{\"server\":\"127.0.0.1\",\"port\":" + udp.getLocalPort()
                    + ",\"connectionType\":\"udp\",\"active\":false}";
            Host.Reply r = Host.call("PUT", "/configuration/arcsight", cfg);
            assertEquals(201, r.status);
            assertEquals(cfg, r.body);
            assertTrue(r.location.endsWith("/configuration/arcsight"));
            JsonNode got = Host.call("GET", "/configuration/arcsight", null).json();
            // The connection type is stored in upper case, whatever case was sent.
            assertEquals("UDP", got.path("connectionType").asText());
            assertTrue("a first configuration starts enabled", got.path("active").asBoolean());
            // An unknown connection type is rejected with 400.
            assertEquals(400, Host.call("PUT", "/configuration/arcsight", cfg.replace("udp", "icmp")).status);

            String line = receive(udp, "ArcSight configuration set");
            assertTrue(line, line.contains("CEF:0|HP|Network Protector|1.1|created|created|3|"));
            assertTrue(line, line.contains("suser=admin"));

            // The IMC change is audited through the same forwarding, and its event must not carry
            // the password.
            assertEquals(202, Host.call("PUT", "/configuration/imc", "{\"server\":\"imc.example.com\","
                    + "\"port\":8443,\"username\":\"imcadmin\",\"password\":\"imc-s3cret\"}").status);
            line = receive(udp, "IMC configuration updated");
            assertFalse(line, line.contains("imc-s3cret"));

            assertEquals(201, Host.call("POST", "/configuration/arcsight/action", "inactive").status);
            assertEquals(400, Host.call("POST", "/configuration/arcsight/action", "sometimes").status);
            assertFalse(Host.call("GET", "/configuration/arcsight", null).json().path("active").asBoolean());
            // A repeated PUT with the same body still answers 201.
            assertEquals(201, Host.call("PUT", "/configuration/arcsight", cfg).status);
            assertFalse("PUT keeps the state",
                    Host.call("GET", "/configuration/arcsight", null).json().path("active").asBoolean());
        }
    }
}
