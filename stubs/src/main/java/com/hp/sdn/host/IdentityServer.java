// Stand-in for the controller's identity server (Keystone v2.0 style): a small HTTP server on
// loopback that signs users in with password credentials, issues tokens, answers who a token
// belongs to, and keeps a user list (with domain and roles) in memory.
package com.hp.sdn.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class IdentityServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String USERS = "/v2.0/users";
    private static final String TOKENS = "/v2.0/tokens";

    /** Users by id; each is {"id","name","email","password","domain","roles":[...],"enabled"}. */
    private final Map<String, ObjectNode> users = new ConcurrentHashMap<>();
    /** Token id to user id. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private HttpServer server;

    public IdentityServer(String adminName, String adminPassword, String domain, String role) {
        ObjectNode admin = MAPPER.createObjectNode();
        admin.put("name", adminName).put("password", adminPassword).put("domain", domain);
        admin.putArray("roles").add(role);
        addUser(admin);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v2.0", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private ObjectNode addUser(JsonNode user) {
        ObjectNode u = user.deepCopy();
        String id = UUID.randomUUID().toString().replace("-", "");
        u.put("id", id);
        if (!u.has("enabled")) u.put("enabled", true);
        if (!u.has("roles")) u.putArray("roles");
        users.put(id, u);
        return u;
    }

    private static ObjectNode publicView(ObjectNode user) {
        ObjectNode u = user.deepCopy();
        u.remove("password");
        return u;
    }

    /**
     * No request here is checked for an X-Auth-Token header, unlike Keystone v2.0, where
     * validating a token or listing, creating, changing or deleting users needs a valid admin
     * token.
     */
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            JsonNode body = "POST".equals(method) || "PUT".equals(method)
                    ? MAPPER.readTree(ex.getRequestBody()) : null;
            if (path.equals(TOKENS) && "POST".equals(method)) {
                signIn(ex, body);
            } else if (path.startsWith(TOKENS + "/") && "GET".equals(method)) {
                String userId = tokens.get(path.substring(TOKENS.length() + 1));
                ObjectNode user = userId == null ? null : users.get(userId);
                if (user == null) reply(ex, 404, null);
                else reply(ex, 200, access(path.substring(TOKENS.length() + 1), user));
            } else if (path.startsWith(USERS)) {
                users(ex, method, path, body);
            } else {
                reply(ex, 401, null);
            }
        } catch (IOException | RuntimeException e) {
            reply(ex, 400, null);
        }
    }

    private void signIn(HttpExchange ex, JsonNode body) throws IOException {
        JsonNode cred = body.path("auth").path("passwordCredentials");
        for (ObjectNode user : users.values()) {
            if (user.path("name").asText().equals(cred.path("username").asText())
                    && user.path("password").asText().equals(cred.path("password").asText())
                    && user.path("enabled").asBoolean(true)) {
                // Tokens issued here carry no expiry and stay valid until their user is deleted,
                // even if the user is disabled later, unlike Keystone v2.0 tokens, which expire.
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, user.get("id").asText());
                reply(ex, 200, access(token, user));
                return;
            }
        }
        reply(ex, 401, null);
    }

    /**
     * The answer holds only the token id, a tenant name and the user's id, name and roles;
     * Keystone v2.0 also returns the token's expiry, a tenant id and a service catalog.
     */
    private static ObjectNode access(String token, ObjectNode user) {
        ObjectNode root = MAPPER.createObjectNode();
        ObjectNode access = root.putObject("access");
        ObjectNode tok = access.putObject("token");
        tok.put("id", token);
        tok.putObject("tenant").put("name", user.path("domain").asText());
        ObjectNode u = access.putObject("user");
        u.put("id", user.get("id").asText()).put("name", user.path("name").asText());
        ArrayNode roles = u.putArray("roles");
        user.path("roles").forEach(r -> roles.addObject().put("name", r.asText()));
        return root;
    }

    private void users(HttpExchange ex, String method, String path, JsonNode body) throws IOException {
        String id = path.length() > USERS.length() + 1 ? path.substring(USERS.length() + 1) : null;
        ObjectNode user = id == null ? null : users.get(id);
        if (id == null && "GET".equals(method)) {
            ObjectNode root = MAPPER.createObjectNode();
            ArrayNode list = root.putArray("users");
            users.values().forEach(u -> list.add(publicView(u)));
            reply(ex, 200, root);
        } else if (id == null && "POST".equals(method)) {
            ObjectNode created = addUser(body.path("user"));
            reply(ex, 200, MAPPER.createObjectNode().set("user", publicView(created)));
        } else if (user == null) {
            reply(ex, 404, null);
        } else if ("GET".equals(method)) {
            reply(ex, 200, MAPPER.createObjectNode().set("user", publicView(user)));
        } else if ("PUT".equals(method)) {
            body.path("user").fields().forEachRemaining(f -> {
                if (!f.getKey().equals("id")) user.set(f.getKey(), f.getValue());
            });
            reply(ex, 200, MAPPER.createObjectNode().set("user", publicView(user)));
        } else if ("DELETE".equals(method)) {
            users.remove(id);
            tokens.values().removeIf(id::equals);
            reply(ex, 204, null);
        } else {
            reply(ex, 405, null);
        }
    }

    private static void reply(HttpExchange ex, int status, JsonNode body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : MAPPER.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
