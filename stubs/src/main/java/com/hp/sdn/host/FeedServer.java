// Stand-in for the TippingPoint reputation-feed server: a small HTTP server on loopback that
// serves the reputation database kept in a JSON file (read again on each request) to clients that
// send the right key in the X-Feed-Key header. GET <base>/versions, <base>/metadata, <base>/data;
// a wrong key gets 401, a missing file 503. File format: see the README.
package com.hp.sdn.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedServer {

    private static final Logger LOG = LoggerFactory.getLogger(FeedServer.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    public static final String BASE = "/feed";

    private final File file;
    private final String key;
    private HttpServer server;

    public FeedServer(File file, String key) {
        this.file = file;
        this.key = key;
    }

    /** Starts on the port; when it is taken, on a free one (see {@link #port()}). */
    public void start(int port) throws IOException {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            LOG.warn("Feed stand-in: port {} in use, taking a free one", port);
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        }
        server.createContext(BASE, this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "feed-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        LOG.info("Feed stand-in at http://127.0.0.1:{}{} serving {}", port(), BASE, file);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String what = ex.getRequestURI().getPath().substring(BASE.length());
            if (!"GET".equals(ex.getRequestMethod())) {
                reply(ex, 405, "method not allowed");
            } else if (!key.equals(ex.getRequestHeaders().getFirst("X-Feed-Key"))) {
                reply(ex, 401, "invalid key");
            } else if (!file.isFile()) {
                reply(ex, 503, "no reputation database");
            } else {
                JsonNode root = MAPPER.readTree(file);
                // a slow server, for runs that watch an update in progress
                Thread.sleep(root.path("delayMs").asLong(0));
                switch (what) {
                    case "/versions":
                        ObjectNode v = MAPPER.createObjectNode();
                        v.put("metadata", root.path("metadata").path("version").asText());
                        v.put("data", root.path("data").path("version").asText());
                        reply(ex, 200, v);
                        break;
                    case "/metadata":
                        reply(ex, 200, root.path("metadata"));
                        break;
                    case "/data":
                        reply(ex, 200, root.path("data"));
                        break;
                    default:
                        reply(ex, 404, "not found");
                }
            }
        } catch (IOException | RuntimeException | InterruptedException e) {
            reply(ex, 500, "cannot read " + file + ": " + e.getMessage());
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = (body instanceof JsonNode ? MAPPER.writeValueAsString(body)
                : MAPPER.createObjectNode().put("error", body.toString()).toString()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
