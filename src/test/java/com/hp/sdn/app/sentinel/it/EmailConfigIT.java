/*
 * Checks the email configuration: the SMTP account and the recipients under /emailconfig. A
 * GreenMail SMTP server on a free local port receives the test notification. newRecipient creates
 * an active recipient and checks that its Location ends with the returned id. The first test sets
 * the account, sends one test mail and checks the failure answers; the second adds, changes and
 * removes recipients.
 */
package com.hp.sdn.app.sentinel.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.util.UUID;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class EmailConfigIT {

    private static String account(int port) {
        // useTls is false because GreenMail is started below with plain SMTP.
        return "{\"server\":\"127.0.0.1\",\"port\":" + port + ",\"username\":\"np\",\"password\":\"smtp-pw\","
                + "\"fromAddress\":\"np@example.com\",\"useTls\":false}";
    }

    private static String newRecipient(String address) throws Exception {
        Host.Reply r = Host.call("POST", "/emailconfig/address", "{\"address\":\"" + address + "\",\"active\":true}");
        assertEquals(r.body, 201, r.status);
        String id = r.json().path("id").asText();
        assertTrue(r.location, r.location.endsWith("/emailconfig/address/" + id));
        return id;
    }

    @Test
    public void testMailReachesTheSmtpServer() throws Exception {
        // Binding port 0 yields a free port, and the socket is closed so GreenMail can bind it.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.setUser("np@example.com", "np", "smtp-pw"); // the account must log in with its password
        smtp.start();
        String id;
        try {
            // Setting the account answers 202, and reading it back must not show the password.
            assertEquals(202, Host.call("PUT", "/emailconfig", account(port)).status);
            JsonNode cfg = Host.call("GET", "/emailconfig", null).json();
            assertEquals(port, cfg.path("port").asInt());
            assertFalse(cfg.toString(), cfg.toString().contains("smtp-pw"));
            String to = "ops-" + UUID.randomUUID() + "@example.com";
            id = newRecipient(to);

            // Posting to a recipient's id sends a test mail to that address; waitForIncomingEmail
            // waits up to ten seconds for one message.
            assertEquals(200, Host.call("POST", "/emailconfig/" + id, null).status);
            assertTrue(smtp.waitForIncomingEmail(10000, 1));
            MimeMessage msg = smtp.getReceivedMessages()[0];
            assertEquals(to, msg.getAllRecipients()[0].toString());
            assertEquals("np@example.com", msg.getFrom()[0].toString());
            assertEquals("Sample Product Notification Test", msg.getSubject());
            assertTrue(GreenMailUtil.getBody(msg).contains("Notification ID: " + id));

            // An unknown recipient answers 500 rather than 404.
            assertEquals(500, Host.call("POST", "/emailconfig/no-such-recipient", null).status);
        } finally {
            smtp.stop();
        }
        // nobody listens on the account's server any more
        assertEquals(500, Host.call("POST", "/emailconfig/" + id, null).status);
        // Port 99999 is above 65535 and is refused, as is an account body without username,
        // password and fromAddress.
        assertEquals(400, Host.call("PUT", "/emailconfig", account(99999)).status);
        assertEquals(400, Host.call("PUT", "/emailconfig", "{\"server\":\"127.0.0.1\",\"port\":25}").status);
    }

    @Test
    public void recipientsAreAddedChangedAndRemoved() throws Exception {
        String address = "sec-" + UUID.randomUUID() + "@example.com";
        String id = newRecipient(address);
        // A second recipient with the same address is refused even with a different active flag.
        assertEquals(400, Host.call("POST", "/emailconfig/address", "{\"address\":\"" + address
                + "\",\"active\":false}").status);
        // A recipient without an address is refused.
        assertEquals(400, Host.call("POST", "/emailconfig/address", "{\"active\":true}").status);
        // active may be left out
        Host.Reply plain = Host.call("POST", "/emailconfig/address", "{\"address\":\"plain-" + address + "\"}");
        assertEquals(plain.body, 201, plain.status);
        // When active is left out, the new recipient is inactive.
        assertFalse(plain.json().path("active").asBoolean());

        String changed = "new-" + address;
        String body = "{\"id\":\"" + id + "\",\"address\":\"" + changed + "\",\"active\":false}";
        assertEquals(200, Host.call("PUT", "/emailconfig/address/" + id, body).status);
        // Updating with a path id that does not exist answers 400, not 404.
        assertEquals(400, Host.call("PUT", "/emailconfig/address/no-such-id", body).status);
        String list = Host.call("GET", "/emailconfig", null).json().path("recipients").toString();
        // The listing shows the recipient exactly as updated, with fields in the order id,
        // address, active.
        assertTrue(list, list.contains("{\"id\":\"" + id + "\",\"address\":\"" + changed + "\",\"active\":false}"));

        assertEquals(204, Host.call("DELETE", "/emailconfig/address/" + id, null).status);
        assertFalse(Host.call("GET", "/emailconfig", null).body.contains(id));
    }
}
