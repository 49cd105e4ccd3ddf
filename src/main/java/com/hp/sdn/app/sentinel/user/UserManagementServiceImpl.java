/*
 * Turns application user operations into REST calls on the identity server's users resource. Each
 * public method builds its URL from usersUrl(), maps an account type to a role name through role()
 * where needed, and hands the request to send(), which opens a new HTTP client per call and maps
 * the response status. Request bodies wrap the user object in a "user" field, and an added user
 * gets the sentinel domain.
 */
package com.hp.sdn.app.sentinel.user;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.app.sentinel.api.user.UserManagementService;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;

import java.io.IOException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Manages the application's users in the identity server (Keystone v2.0 user API): each user
 * lives in the sentinel domain, and its account type admin or user maps to a role.
 */
@Component(immediate = true)
@Service(UserManagementService.class)
public class UserManagementServiceImpl implements UserManagementService {

    static final String URL_PROPERTY = "identity.url";
    static final String DOMAIN = "sentinel";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Reference
    private ApplicationContext appCtx;

    /**
     * The base URL comes from the identity.url application setting; when that is unset, the
     * sentinel.identity.url system property and then a built-in local address serve as the
     * default. It is read on each call, so a changed setting applies to the next request.
     */
    private String usersUrl() {
        String def = System.getProperty("sentinel.identity.url", "http://127.0.0.1:5000/v2.0");
        return appCtx.config().getAs(URL_PROPERTY, String.class, def) + "/users";
    }

    /** Maps an account type (admin or user, possibly JSON quoted) to the application's role. */
    static String role(String accountType) {
        // Quotes are stripped so that the quoted JSON form of "admin" is accepted. The check is
        // case-sensitive, so "Admin" fails. Example: "user" gives nwprotector-user.
        String type = accountType.replace("\"", "").trim();
        if (!type.equals("admin") && !type.equals("user")) {
            throw new IllegalArgumentException("Parameter accountType is invalid: " + type);
        }
        return "nwprotector-" + type;
    }

    /** Sends the request; returns the body, or null for 404; other failures throw. */
    private String send(HttpRequestBase request, JsonNode body) throws IOException {
        // Only POST and PUT carry a body; the cast to an entity-enclosing request would fail for
        // GET or DELETE, so those callers pass null.
        if (body != null) {
            ((org.apache.http.client.methods.HttpEntityEnclosingRequestBase) request).setEntity(
                    new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        }
        // try-with-resources closes the client, and with it the connection, once the body has been
        // read.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpResponse response = client.execute(request);
            int status = response.getStatusLine().getStatusCode();
            // The body is read for every status, so the entity is consumed even on errors. A
            // response without an entity counts as empty text.
            String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
            if (status == 404) {
                return null;
            }
            // Any 3xx, any 4xx other than 404, and any 5xx becomes an IOException; a 2xx answer
            // returns the body.
            if (status >= 300) {
                throw new IOException("Identity server answered " + status);
            }
            return text;
        }
    }

    @Override
    public String listUsers() throws IOException {
        // Only the users array of the reply is returned, as JSON text.
        return MAPPER.readTree(send(new HttpGet(usersUrl()), null)).path("users").toString();
    }

    @Override
    public String getUser(String userId) throws IOException {
        return send(new HttpGet(usersUrl() + "/" + userId), null);
    }

    @Override
    public String addUser(String userJson, String role) throws IOException {
        ObjectNode user = (ObjectNode) MAPPER.readTree(userJson);
        user.put("domain", DOMAIN);
        // putArray replaces any roles the caller sent with just the mapped role.
        user.putArray("roles").add(role(role));
        String created = send(new HttpPost(usersUrl()), MAPPER.createObjectNode().set("user", user));
        // The new user's id is read from the user object in the server's reply.
        return MAPPER.readTree(created).path("user").path("id").asText();
    }

    @Override
    public void deleteUser(String userId) throws IOException {
        // A 404 makes send return null, which is discarded, so deleting an unknown user does not
        // throw.
        send(new HttpDelete(usersUrl() + "/" + userId), null);
    }

    @Override
    public void patchUser(String userId, String userJson) throws IOException {
        ObjectNode user = (ObjectNode) MAPPER.readTree(userJson);
        // The account type moves from the role field into a one-element roles array; without a
        // role field, the roles are left as sent.
        JsonNode role = user.remove("role");
        if (role != null) {
            user.putArray("roles").add(role(role.asText()));
        }
        send(new HttpPut(usersUrl() + "/" + userId), MAPPER.createObjectNode().set("user", user));
    }
}
