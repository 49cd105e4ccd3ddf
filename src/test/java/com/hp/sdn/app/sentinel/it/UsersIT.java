/*
 * Runs the /user endpoints: create, list, change, delete, validation, failures of the identity
 * server, and what a normal user may do. Accounts are made through create with the password
 * secret123, and replies are checked for that password not showing. Tests that reach their end
 * delete the users they made with the admin token.
 */
package com.hp.sdn.app.sentinel.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

public class UsersIT {

    /**
     * Requires 201 and returns the text after the last slash of Location, for example "abc" from
     * ".../user/abc".
     */
    private static String create(String login, String type) throws Exception {
        Host.Reply r = Host.call("POST", "/user", "{\"name\":\"Some One\",\"password\":\"secret123\",\"username\":\""
                + login + "\",\"accountType\":\"" + type + "\"}");
        assertEquals(r.body, 201, r.status);
        assertFalse(r.body.contains("secret123"));
        return r.location.substring(r.location.lastIndexOf('/') + 1);
    }

    @Test
    public void usersAreListedCreatedChangedAndDeleted() throws Exception {
        String id = create("crud@example.com", "admin");
        JsonNode users = Host.call("GET", "/user", null).json().path("users");
        assertTrue(users.toString().contains(id));
        assertFalse(users.toString().contains("secret123"));
        // Changing the account type to user shows up as the role nwprotector-user, with domain
        // sentinel.
        assertEquals(202, Host.call("PUT", "/user/" + id, "{\"name\":\"New Name\",\"accountType\":\"user\"}").status);
        JsonNode user = Host.call("GET", "/user/" + id, null).json();
        assertEquals("nwprotector-user", user.path("roles").get(0).asText());
        assertEquals("sentinel", user.path("domain").asText());
        assertEquals(204, Host.call("DELETE", "/user/" + id, null).status);
        assertEquals(404, Host.call("GET", "/user/" + id, null).status);
    }

    @Test
    public void badUsersAreRefused() throws Exception {
        // Refused bodies: a short password, a missing username, an unknown field x, and a name
        // that is a number. None of the replies may echo the password.
        String tooShort = "{\"name\":\"a\",\"password\":\"short\",\"username\":\"b@example.com\",\"accountType\":\"user\"}";
        String missing = "{\"name\":\"a\",\"password\":\"secret123\",\"accountType\":\"user\"}";
        String extra = "{\"name\":\"a\",\"password\":\"secret123\",\"username\":\"b@example.com\",\"accountType\":\"user\",\"x\":1}";
        String notString = "{\"name\":1,\"password\":\"secret123\",\"username\":\"b@example.com\",\"accountType\":\"user\"}";
        for (String body : new String[] {tooShort, missing, extra, notString}) {
            Host.Reply r = Host.call("POST", "/user", body);
            assertEquals(body, 400, r.status);
            assertFalse(r.body.contains("secret123"));
        }
        String id = create("other@example.com", "user");
        // another user's change needs the account type
        assertEquals(400, Host.call("PUT", "/user/" + id, "{\"name\":\"x\"}").status);
        // A body that is not JSON is refused as well.
        assertEquals(400, Host.call("PUT", "/user/" + id, "not json").status);
    }

    @Test
    public void valuesHoldingTheKeyNamesAreKept() throws Exception {
        // The values contain the words username and surname, and they must be kept apart from the
        // keys of those names.
        Host.Reply r = Host.call("POST", "/user", "{\"name\":\"Jo username\",\"password\":\"surname123\","
                + "\"username\":\"names@example.com\",\"accountType\":\"user\"}");
        assertEquals(r.body, 201, r.status);
        String id = r.location.substring(r.location.lastIndexOf('/') + 1);
        // The user's name field reads back as the login.
        assertEquals("names@example.com", Host.call("GET", "/user/" + id, null).json().path("name").asText());
        // A token can be had with the posted password, so the password was stored as sent.
        assertTrue(Host.token("names@example.com", "surname123") != null);
        assertEquals(204, Host.call("DELETE", "/user/" + id, null).status);
    }

    @Test
    public void identityServerFailuresAreNotShownAsSuccess() throws Exception {
        String id = create("kept@example.com", "user");
        String form = "application/x-www-form-urlencoded";
        String setting = Host.url("/internal/properties/identity.url");
        // Binding to port 0 and closing again gives a port with no listener. identity.url is
        // pointed there, so calls to the identity server fail and create and change answer 500
        // instead of success.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            closed.close();
            assertEquals(201, Host.send("POST", setting, "value=http://127.0.0.1:" + closed.getLocalPort() + "/v2.0",
                    Host.adminToken(), form).status);
            assertEquals(500, Host.call("POST", "/user", "{\"name\":\"n\",\"password\":\"secret123\","
                    + "\"username\":\"lost@example.com\",\"accountType\":\"user\"}").status);
            assertEquals(500, Host.call("PUT", "/user/" + id, "{\"name\":\"x\",\"accountType\":\"user\"}").status);
        } finally {
            // Deleting the property in finally puts the identity URL back for the tests that
            // follow.
            assertEquals(204, Host.send("DELETE", setting, null, Host.adminToken(), null).status);
        }
        // The failed create leaves no audit entry naming its login.
        assertFalse(Host.call("GET", "/auditlog", null).body.contains("lost@example.com"));
        assertEquals(204, Host.call("DELETE", "/user/" + id, null).status);
    }

    @Test
    public void normalUserMayReadAndChangeHimselfOnly() throws Exception {
        String id = create("normal@example.com", "user");
        String token = Host.token("normal@example.com", "secret123");
        // With a normal user's token: listing is allowed, creating and deleting are forbidden, and
        // changing one's own name and password is accepted.
        assertEquals(200, Host.send("GET", Host.url("/user"), null, token, null).status);
        assertEquals(403, Host.send("POST", Host.url("/user"), "{}", token, null).status);
        assertEquals(403, Host.send("DELETE", Host.url("/user/" + id), null, token, null).status);
        assertEquals(202, Host.send("PUT", Host.url("/user/" + id), "{\"name\":\"Me\",\"password\":\"changed123\"}",
                token, null).status);
        // The same token also works when sent only as the X-AUTH-TOKEN cookie. getResponseCode
        // sends the request.
        HttpURLConnection c = (HttpURLConnection) new URL(Host.url("/user")).openConnection();
        c.setRequestProperty("Cookie", "X-AUTH-TOKEN=" + token);
        assertEquals(200, c.getResponseCode());
        assertEquals(204, Host.call("DELETE", "/user/" + id, null).status);
    }
}
