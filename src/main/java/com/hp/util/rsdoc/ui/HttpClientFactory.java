/*
 * Holds one process-wide HTTP connection manager and timeout from which HttpClient instances are
 * made. build must run before newClient, because newClient reads the static manager and timeout
 * that build sets. The registered scheme is either https, with an SSL factory built from optional
 * key and trust stores, or plain http, on the given port. port and isSSL derive the arguments for
 * build from a URL.
 */
package com.hp.util.rsdoc.ui;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class HttpClientFactory {
    private static ClientConnectionManager connMgr;
    private static int timeout;

    private HttpClientFactory() { }
    
    public static synchronized void build(boolean ssl, int port, int timeout, boolean clientAuth, String keyStore, String keyPass, String trustStore, String trustPass) throws Exception {
        HttpClientFactory.timeout = timeout;
        
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        if (ssl) {
            SSLSocketFactory sslf = ssl(keyStore, keyPass, trustStore, trustPass, clientAuth);
            schemeRegistry.register(new Scheme("https", port, sslf));
        } else {
            schemeRegistry.register(new Scheme("http", port, PlainSocketFactory.getSocketFactory()));
        }    
        // BasicClientConnectionManager manages a single connection, so clients sharing it must not
        // send requests at the same time.
        connMgr = new BasicClientConnectionManager(schemeRegistry);
    }
    
    public static synchronized void shutdown() {
        if (connMgr != null) connMgr.shutdown();
    }
    
    public static HttpClient newClient() {
        HttpParams params = new BasicHttpParams();
        // The same value, in milliseconds, bounds both connecting and waiting for data.
        params.setParameter("http.socket.timeout", timeout);
        params.setParameter("http.connection.timeout" , timeout);

        return new DefaultHttpClient(connMgr, params);
    }

    public static int port(String urlStr) throws MalformedURLException {
        URL url = new URL(urlStr);
        int port = url.getPort();
        if (port < 0) {
            port = url.getProtocol().equalsIgnoreCase("http") ? 80:443;
        }
        return port;
    }
    
    public static boolean isSSL(String urlStr) { 
       // The prefix check is case-sensitive, so a URL starting with HTTPS counts as plain.
       return urlStr.startsWith("https"); 
    }
    
    private static SSLSocketFactory ssl(String keyStore, String keyPass, String trustStore, String trustPass, boolean clientAuth) throws Exception {

        // The key store is loaded only for client authentication. When neither store is loaded the
        // library's default SSL factory is used, and the key password is passed only together with
        // a key store.
        KeyStore keys = clientAuth ? loadKeyStore(keyStore, keyPass) : null;
        KeyStore trust = loadKeyStore(trustStore, trustPass);
        if (keys == null && trust == null) {
            return SSLSocketFactory.getSocketFactory();
        }
        return new SSLSocketFactory(keys, keys == null ? null : keyPass, trust);
    }

    private static KeyStore loadKeyStore(String path, String pass) throws Exception {
        // A null or empty path means no store, and a null password is passed on to load as null.
        if (path == null || path.isEmpty()) return null;
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, pass == null ? null : pass.toCharArray());
        }
        return ks;
    }
}
