/*
 * Tests the http channel's "request" method through an AndroidHost against local HTTP or HTTPS
 * servers on ephemeral ports. Each call carries a fixed X-Token header and pumps the host until a
 * reply arrives. The test then checks the returned map of status, body, date and error. The server
 * echoes what it receives, so the body shows which method, header and payload got through.
 */
package com.cyvonor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import console.AndroidHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

/** The http channel's request, outside the tunnel, against servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpChannelTest {

    static final String HTTP = "com.cyvonor.app/http";

    AndroidHost host;
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        // Port 0 lets the system choose a free port, read back in base(); backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Echoes the method, the X-Token header and the body; /gz answers gzipped, /missing 404. */
    void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        // Echo format is "METHOD token body"; with no body it ends in a space, as in "GET t1 ".
        byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Token") + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        if (path.equals("/gz")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            // The try block closes the gzip stream before toByteArray, which writes the gzip
            // trailer into the bytes sent.
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            // The /gz check passes only if the channel decompresses the reply before returning it
            // as text.
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        // The length is the final, possibly compressed, byte count; a 404 still carries the echo
        // body.
        exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    Map<?, ?> request(String url, String method, String body) throws InterruptedException {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("url", url);
        arguments.put("method", method);
        arguments.put("headers", Map.of("X-Token", "t1"));
        arguments.put("body", body);
        Reply reply = new Reply();
        host.call(HTTP, "request", arguments, reply);
        // Runs the host in steps of 10, at most 2000 times, until the reply is answered.
        for (int waited = 0; !reply.answered && waited < 20000; waited += 10) {
            host.run(10);
        }
        return (Map<?, ?>) reply.value;
    }

    String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void getAndPostReachTheServer() throws Exception {
        Map<?, ?> get = request(base() + "/", "GET", "ignored");
        assertEquals(String.valueOf(get), 200, get.get("status"));
        // The "ignored" body sent with GET never reaches the server: the echo ends after the
        // token.
        assertEquals("GET t1 ", get.get("body"));
        assertNotNull(get.get("date"));
        // Non-ASCII text checks that the body goes out and comes back as UTF-8.
        assertEquals("POST t1 hello 世界", request(base() + "/", "POST", "hello 世界").get("body"));
        Reply other = new Reply();
        // Any method other than request must be answered as not implemented.
        host.call(HTTP, "fetch", new HashMap<>(), other);
        assertTrue(other.notImplemented);
    }

    @Test
    public void gzipAndErrorResponsesAreRead() throws Exception {
        assertEquals("PUT t1 zipped", request(base() + "/gz", "PUT", "zipped").get("body"));
        Map<?, ?> missing = request(base() + "/missing", "GET", null);
        // A 404 comes back as its status with its body, not as a failure with status 0.
        assertEquals(404, missing.get("status"));
        assertEquals("GET t1 ", missing.get("body"));
    }

    @Test
    public void httpsToAnIpLiteralTrustsItsCertificate() throws Exception {
        File keys = new File(host.activity.getCacheDir(), "keys.p12");
        // The JDK's keytool makes a self-signed RSA key for CN=test, valid two days, in a PKCS12
        // store in the cache directory.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-alias", "server", "-dname", "CN=test", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Only the key managers matter here; null trust managers and random take the provider
        // defaults.
        context.init(factory.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/", this::handle);
        https.start();
        try {
            int port = https.getAddress().getPort();
            assertEquals("GET t1 ", request("https://127.0.0.1:" + port + "/", "GET", null).get("body"));
            Map<?, ?> named = request("https://localhost:" + port + "/", "GET", null);
            // The same server reached as localhost fails with status 0 and an error, so the
            // acceptance does not extend to host names.
            assertEquals(0, named.get("status"));
            assertNotNull(named.get("error"));
        } finally {
            https.stop(0);
        }
    }

    @Test
    public void failuresAnswerStatusZeroWithTheError() throws Exception {
        int closed;
        // Binds port 0 to learn a free port, then closes it at once, so the refused call most
        // likely finds no listener.
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        Map<?, ?> refused = request("http://127.0.0.1:" + closed + "/", "GET", null);
        assertEquals(0, refused.get("status"));
        assertEquals("", refused.get("body"));
        assertTrue(((String) refused.get("error")).contains("Connection refused"));
        ConnectivityManager cm = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With every network dropped from the shadow and activeNetwork cleared, the channel has no
        // network outside the VPN and answers with that error.
        shadowOf(cm).clearAllNetworks();
        host.activity.activeNetwork = null;
        assertEquals("no non-vpn network", request(base() + "/", "GET", null).get("error"));
        assertTrue(shadowOf(cm).getNetworkCallbacks().contains(host.activity.networkCallback));
        Network network = ShadowNetwork.newInstance(5);
        // Calling the registered callback's onAvailable stores the network as activeNetwork, so
        // the next request reaches the server with 200.
        host.activity.networkCallback.onAvailable(network);
        assertEquals(200, request(base() + "/", "GET", null).get("status"));
        // Losing the same network clears activeNetwork, since it equals the stored one.
        host.activity.networkCallback.onLost(network);
        assertNull(host.activity.activeNetwork);
    }
}
