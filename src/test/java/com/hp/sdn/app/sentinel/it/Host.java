/*
 * Runs the application launcher as a child JVM, waits until its output says it is ready, then
 * sends HTTP requests to it. The process, ports, data directory and cached admin token live in
 * static fields shared by all tests; start, restart and adminToken are synchronized over them.
 * call ensures the launcher runs, fetches the admin token from the identity port once, and then
 * calls send. restart kills the process, clears the token and starts afresh with new ports and an
 * empty data directory.
 */
package com.hp.sdn.app.sentinel.it;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the launcher once per test JVM as a child process (the bundle's classes must not be on
 * the launcher's class path) and sends requests to it.
 */
public final class Host {

    public static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Set on each start: dataDir is a new temporary directory, and both ports are newly chosen
     * free ports.
     */
    public static File dataDir;
    public static int port;
    public static int identityPort;
    /**
     * Stays null until the first start; the no-argument start uses it to launch only once.
     */
    private static Process process;
    /**
     * Cleared by restart so that the next call fetches a token from the new process.
     */
    private static String adminToken;

    private Host() {
    }

    /** One answer: status, body and the headers read by the tests. */
    public static final class Reply {
        /**
         * location and contentType are null when the reply lacks those headers; body is bytes
         * decoded as UTF-8.
         */
        public int status;
        public String body;
        public String location;
        public String contentType;
        public byte[] bytes;

        public JsonNode json() throws IOException {
            return MAPPER.readTree(body);
        }
    }

    private static int freePort() throws IOException {
        // Port 0 asks the system for a free port; the socket is closed on return, so the port is
        // only likely still free when the launcher binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static synchronized void start() throws Exception {
        if (process == null) {
            start(List.of());
        }
    }

    /** Stops the launcher, if it runs, and starts a new one with these extra JVM options. */
    public static synchronized void restart(String... options) throws Exception {
        // waitFor makes sure the old process has exited before the new one starts.
        if (process != null) {
            process.destroy();
            process.waitFor();
        }
        adminToken = null;
        start(List.of(options));
    }

    private static void start(List<String> options) throws Exception {
        dataDir = Files.createTempDirectory("sentinel-it").toFile();
        port = freePort();
        identityPort = freePort();
        // Relative paths resolve against the working directory, so tests must run from the module
        // directory. The stub classes and the jars listed in launcher.classpath form the class
        // path, and the bundle jar is passed only as a property.
        String cp = new File("../stubs/target/classes").getAbsolutePath() + File.pathSeparator
                + new String(Files.readAllBytes(new File("../stubs/target/launcher.classpath").toPath()),
                        StandardCharsets.UTF_8).trim();
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", cp,
                "-Dsentinel.data.dir=" + dataDir, "-Dsentinel.http.port=" + port,
                "-Dsentinel.identity.port=" + identityPort,
                "-Dsentinel.bundle=" + new File("target/sentinel-rs-1.0.0-SNAPSHOT.jar").getAbsolutePath()));
        // Extra options go after the system properties and before the main class, so the child JVM
        // reads them as its own options.
        cmd.addAll(options);
        cmd.add("com.hp.sdn.host.Launcher");
        // stderr is merged into stdout and piped, so the one reader thread drains all output; an
        // undrained pipe could stall the child once its buffer fills.
        process = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.PIPE).start();
        // The hook ends the launcher when the test JVM exits; each start adds one for its own
        // process.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        CountDownLatch ready = new CountDownLatch(1);
        File log = new File("target/launcher-it.log");
        // Copies every line to target/launcher-it.log, flushing each time, and releases the latch
        // on the first line containing "REST API ready". It keeps reading afterwards so the pipe
        // never fills.
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()));
                 OutputStream out = Files.newOutputStream(log.toPath())) {
                for (String line; (line = r.readLine()) != null;) {
                    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    if (line.contains("REST API ready")) ready.countDown();
                }
            } catch (IOException e) {
                // the process ended
            }
        });
        // As a daemon, the reader does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        if (!ready.await(120, TimeUnit.SECONDS)) {
            throw new IllegalStateException("launcher did not start, see " + log);
        }
    }

    /** A token from the identity stand-in for these credentials, or null when refused. */
    public static String token(String user, String password) throws IOException {
        // The credentials are concatenated without escaping, so they must not contain quotes.
        String body = "{\"auth\":{\"passwordCredentials\":{\"username\":\"" + user + "\",\"password\":\""
                + password + "\"}}}";
        Reply r = send("POST", "http://127.0.0.1:" + identityPort + "/v2.0/tokens", body, null, null);
        // Any status other than 200 yields null; otherwise the token is read from access.token.id.
        return r.status == 200 ? r.json().path("access").path("token").path("id").asText() : null;
    }

    public static synchronized String adminToken() throws Exception {
        // Ensures the launcher runs before the token is requested; the token is then reused until
        // restart.
        start();
        if (adminToken == null) adminToken = token("admin", "adminpass");
        return adminToken;
    }

    /** Sends a request to the application as the administrator. */
    public static Reply call(String method, String path, String body) throws Exception {
        String token = adminToken();
        return send(method, url(path), body, token, "application/json");
    }

    public static String url(String path) {
        return "http://127.0.0.1:" + port + "/sdn/networkprotector/v1.1" + path;
    }

    public static Reply send(String method, String url, String body, String token, String type) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // Redirects are not followed, so tests see the 3xx status and its Location.
        c.setInstanceFollowRedirects(false);
        if (token != null) c.setRequestProperty("X-Auth-Token", token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type == null ? "application/json" : type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Reply r = new Reply();
        r.status = c.getResponseCode();
        r.location = c.getHeaderField("Location");
        r.contentType = c.getContentType();
        // getInputStream throws for error statuses, so statuses of 400 and above read the error
        // stream instead. That stream can be null when there is no body, which gives empty bytes.
        InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
        r.bytes = in == null ? new byte[0] : in.readAllBytes();
        r.body = new String(r.bytes, StandardCharsets.UTF_8);
        return r;
    }
}
