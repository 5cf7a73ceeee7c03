/*
 * Drives URLFetcher through the same native-callback methods the engine uses: set timeout, post
 * data and headers, call StartNativeCallback, then read the code, error message, timeout flag and
 * headers. Every test talks to a loopback HttpServer started in startOrigin with /echo, /slow and
 * /cut contexts. The proxy tests add a second HttpServer, make it the JVM-wide default
 * ProxySelector, and open the activity so a 407 can raise the credentials dialog, whose answer
 * BrowserClient keeps for the next fetch. stopServers undoes all of this shared state so one
 * test's proxy never reaches the next.
 */
package com.fenvoro.lemonade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvoro.app.LemonActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.ShadowBrowserClient;
import unnamed.AppResources;

/**
 * The engine's HTTP fetches (URLFetcher, called the way the engine calls it) against a local
 * origin server, and through a local proxy that asks for Basic or Digest credentials.
 */
@RunWith(RobolectricTestRunner.class)
public class URLFetcherTest {
    /**
     * Credentials the proxy accepts; the user types them into the dialog, and validBasic and
     * validDigest recompute against them.
     */
    private static final String USER = "tv";
    private static final String PASSWORD = "s3cret";
    /**
     * Sent in the proxy's challenge, and the dialog test expects it in the dialog's message.
     */
    private static final String REALM = "office";

    /**
     * Bound to port 0 so the system picks a free port; originUrl reads the port back.
     */
    private HttpServer origin;
    /**
     * Stays null unless startProxy ran, which is why stopServers checks it.
     */
    private HttpServer proxy;
    /**
     * The default selector is JVM-wide, so startProxy's replacement would outlive the test without
     * this copy.
     */
    private ProxySelector savedSelector;

    @Before
    public void startOrigin() throws IOException {
        // Captured before any test can replace the default, so the restore in stopServers puts
        // back the real one.
        savedSelector = ProxySelector.getDefault();
        origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Echoes the method, the body and one request header, as the engine's services answer.
        origin.createContext("/echo", exchange -> {
            // A GET sends no body, so this is empty and the echo reads "GET ".
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String test = exchange.getRequestHeaders().getFirst("X-Test");
            // "-" marks an absent header, so a missing X-Test is told apart from an empty one.
            exchange.getResponseHeaders().set("X-Echo", test == null ? "-" : test);
            // The answer is the method, a space and the body, for example "POST q=tv".
            reply(exchange, 200, exchange.getRequestMethod() + " " + body);
        });
        origin.createContext("/slow", exchange -> {
            try {
                // Sleeps longer than the 200 ms timeout set in the failure test, so the client
                // gives up first.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                // fall through to the answer
            }
            reply(exchange, 200, "late");
        });
        // Promises 100 bytes and closes after 10, as a dropped connection does.
        origin.createContext("/cut", exchange -> {
            // Declares a fixed length of 100 bytes, so the client expects 90 more after the 10
            // written.
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write(new byte[10]);
            exchange.getResponseBody().flush();
            // The exception ends the exchange before the declared length is met, so the client
            // sees a short body.
            throw new IOException("connection dropped");
        });
        origin.start();
    }

    @After
    public void stopServers() {
        ShadowBrowserClient.reset();
        origin.stop(0);
        if (proxy != null) {
            proxy.stop(0);
        }
        // Without this, later tests in the same JVM would route through a proxy that has already
        // stopped.
        ProxySelector.setDefault(savedSelector);
        // Proxy settings kept by LemonUtilities would otherwise carry over into the next test.
        LemonUtilities.getProxySettings().clear();
    }

    private String originUrl(String path) {
        // Uses the literal loopback address with the port the system assigned.
        return "http://127.0.0.1:" + origin.getAddress().getPort() + path;
    }

    @Test
    public void engineFetchAnswersBack() {
        URLFetcher fetcher = URLFetcher.getInstanceNativeCallback(originUrl("/echo"));
        fetcher.setTimeoutNativeCallback(3000);
        fetcher.setPostDataNativeCallback("q=tv");
        fetcher.addExtraHttpHeadersNativeCallback("X-Test", "engine");

        // Blocks until the exchange ends and returns the body as a string.
        String body = fetcher.StartNativeCallback();

        // Setting post data turns the request into a POST, and the origin echoes the body back.
        assertEquals("POST q=tv", body);
        assertEquals(200, fetcher.getResponseCodeNativeCallback());
        // A successful fetch leaves the message empty rather than null.
        assertEquals("", fetcher.getErrorMessageNativeCallback());
        // The origin copied the X-Test request header into X-Echo, which shows extra headers reach
        // the wire.
        assertEquals("engine", header(fetcher, "X-Echo"));

        // Empty post data still makes a POST, with an empty body.
        URLFetcher empty = URLFetcher.getInstanceNativeCallback(originUrl("/echo"));
        empty.setPostDataNativeCallback("");
        assertEquals("POST ", empty.StartNativeCallback());
    }

    @Test
    public void failuresReachTheEngineAsCodeZeroWithAMessage() throws IOException {
        // The socket is opened and closed only to learn a port with nothing listening on it, so
        // the connection is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        URLFetcher refused = URLFetcher.getInstanceNativeCallback("http://127.0.0.1:" + closedPort + "/x");
        // A failed fetch returns an empty body, not null.
        assertEquals("", refused.StartNativeCallback());
        assertEquals(0, refused.getResponseCodeNativeCallback());
        assertFalse(refused.getErrorMessageNativeCallback().isEmpty());
        // A refusal is not reported as a timeout; only the /slow case below sets the flag.
        assertFalse(refused.isTimeoutNativeCallback());
        // No headers arrive, so the list is null, not empty.
        assertNull(refused.getResponseHeadersNativeCallback());

        URLFetcher slow = URLFetcher.getInstanceNativeCallback(originUrl("/slow"));
        // 200 ms is well under the origin's 1500 ms sleep.
        slow.setTimeoutNativeCallback(200);
        slow.StartNativeCallback();
        assertEquals(0, slow.getResponseCodeNativeCallback());
        assertTrue(slow.isTimeoutNativeCallback());
    }

    @Test
    public void aBodyCutShortReachesTheEngineAsAFailure() throws InterruptedException {
        URLFetcher fetcher = URLFetcher.getInstanceNativeCallback(originUrl("/cut"));
        // Runs on its own thread so the join can bound it; if the fetch waited forever for the 90
        // missing bytes, the assertion after the join would fail instead of the run hanging.
        Thread engine = new Thread(fetcher::StartNativeCallback);
        engine.start();
        engine.join(10000);
        // The fetch finished within 10 seconds, so the short body was noticed rather than waited
        // on.
        assertFalse(engine.isAlive());
        assertEquals(0, fetcher.getResponseCodeNativeCallback());
        assertFalse(fetcher.getErrorMessageNativeCallback().isEmpty());
    }

    @Test
    public void hostnameCallbackTrustsTheShippedCertificates() {
        // Starting the activity puts the certificate file under the data directory, which these
        // callbacks read.
        LemonActivity activity = BrowserStart.start().get();
        // Port 1 is never contacted: no StartNativeCallback is made, only the hostname callbacks.
        URLFetcher fetcher = URLFetcher.getInstanceNativeCallback("https://127.0.0.1:1/");

        fetcher.setHostnameNativeCallback("engine.example");
        fetcher.addHostnamesNativeCallback(new String[]{"relay.example"});

        // An empty message means the callbacks loaded the certificates without error.
        assertEquals("", fetcher.getErrorMessageNativeCallback());
        // More than 100000 bytes shows the full file was written, not an empty one.
        assertTrue(new File(LemonUtilities.getDataDir(), "app_certificate/cacert.pem").length() > 100000);
        activity.finish();
    }

    @Test
    public void hostnameCallbackWithTheCertificateFileMissingReportsTheError() {
        LemonActivity activity = BrowserStart.start().get();
        // Deleted after start-up, so the file is missing when the callbacks run; the assertion
        // also proves it was there.
        assertTrue(new File(LemonUtilities.getDataDir(), "app_certificate/cacert.pem").delete());
        URLFetcher fetcher = URLFetcher.getInstanceNativeCallback("https://127.0.0.1:1/");

        fetcher.setHostnameNativeCallback("engine.example");
        fetcher.addHostnamesNativeCallback(new String[]{"relay.example"});

        // The error names the missing file.
        assertTrue(fetcher.getErrorMessageNativeCallback().contains("cacert.pem"));
        activity.finish();
    }

    @Test
    public void basicProxyGetsTheCredentialsFromTheDialog() throws IOException {
        // false picks the Basic challenge.
        startProxy(false);
        // Only the method reaches the origin through the proxy, so the echo is "GET " with an
        // empty body.
        assertEquals("GET ", fetchAfterDialog());
    }

    @Test
    public void digestProxyGetsTheCredentialsFromTheDialog() throws IOException {
        // true picks the Digest challenge, with nonce, qop and opaque.
        startProxy(true);
        assertEquals("GET ", fetchAfterDialog());
    }

    /**
     * The first fetch meets the proxy's 407 and brings up the proxy dialog; the user's answer goes
     * to the engine, and the engine's next fetch gets through.
     */
    private String fetchAfterDialog() {
        LemonActivity activity = BrowserStart.start().get();
        // A fresh fetcher; the proxy selector sends it to the proxy, which has no credentials yet.
        URLFetcher first = URLFetcher.getInstanceNativeCallback(originUrl("/echo"));
        first.StartNativeCallback();
        // The proxy's 407 comes through as the response code, unlike refused connections, which
        // report 0.
        assertEquals(407, first.getResponseCodeNativeCallback());

        // Runs the main looper so the dialog posted by the 407 is shown.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(AppResources.Id.auth_message);
        // The dialog names the proxy by host and port, the same form used for the stored key
        // below.
        assertTrue(message.getText().toString().contains("127.0.0.1:" + proxy.getAddress().getPort()));
        assertTrue(message.getText().toString().contains(REALM));
        ((EditText) dialog.findViewById(AppResources.Id.auth_username)).setText(USER);
        ((EditText) dialog.findViewById(AppResources.Id.auth_password)).setText(PASSWORD);
        // Accepting runs the dialog's handler, and the second idle lets what it posts complete.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Credentials are stored under host:port with ":U" for the user and ":P" for the password,
        // read back through lcd.
        String key = "127.0.0.1:" + proxy.getAddress().getPort();
        assertEquals(USER, BrowserClient.getInstance().lcd(key + ":U"));
        assertEquals(PASSWORD, BrowserClient.getInstance().lcd(key + ":P"));

        // A new fetcher with no credentials set on it still gets through, so they come from what
        // the dialog stored.
        URLFetcher second = URLFetcher.getInstanceNativeCallback(originUrl("/echo"));
        String body = second.StartNativeCallback();
        assertEquals(200, second.getResponseCodeNativeCallback());
        activity.finish();
        return body;
    }

    /**
     * A forwarding proxy on 127.0.0.1 that answers 407 until the request carries valid Basic or
     * Digest (RFC 2617, qop=auth) credentials, and is the system proxy for every URL.
     */
    private void startProxy(final boolean digest) throws IOException {
        proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The root context takes every path, since a proxied request carries the full target URL.
        proxy.createContext("/", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
            // Anything but valid credentials, including no header at all, gets the challenge.
            if (!(digest ? validDigest(exchange.getRequestMethod(), auth) : validBasic(auth))) {
                // The nonce and opaque are fixed so validDigest can recompute the expected
                // response.
                exchange.getResponseHeaders().set("Proxy-Authenticate", digest
                        ? "Digest realm=\"" + REALM + "\", nonce=\"n0nce\", qop=\"auth\", opaque=\"op\""
                        : "Basic realm=\"" + REALM + "\"");
                // An empty body makes reply send length -1, so the 407 carries no body.
                reply(exchange, 407, "");
                return;
            }
            // A proxied request line holds an absolute URI, so it converts straight to a URL;
            // NO_PROXY keeps the forward from going back through the default selector, which
            // points at this proxy.
            HttpURLConnection upstream = (HttpURLConnection) exchange.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
            // Only the method is copied upstream; headers and body are not, which is why the echo
            // shows an empty body.
            upstream.setRequestMethod(exchange.getRequestMethod());
            reply(exchange, upstream.getResponseCode(), new String(upstream.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        });
        proxy.start();
        final int port = proxy.getAddress().getPort();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI, https included, goes to this proxy; the unresolved address skips a
                // lookup.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("127.0.0.1", port)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    private static boolean validBasic(String auth) {
        // Basic credentials are "Basic " plus the Base64 of user:password in ISO-8859-1; a null
        // header never equals this string.
        return ("Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.ISO_8859_1))).equals(auth);
    }

    private static boolean validDigest(String method, String auth) {
        if (auth == null || !auth.startsWith("Digest ")) {
            return false;
        }
        Map<String, String> p = new HashMap<String, String>();
        // Strips the 7-character "Digest " prefix and collects key=value pairs, with or without
        // quotes; values cannot contain commas or quotes.
        Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(auth.substring(7));
        while (m.find()) {
            p.put(m.group(1), m.group(2));
        }
        // HA1 is MD5 of user:realm:password, HA2 is MD5 of method:uri, and the response is MD5 of
        // HA1:nonce:nc:cnonce:qop:HA2 with the fixed nonce and qop "auth".
        String ha1 = md5(USER + ":" + REALM + ":" + PASSWORD);
        String ha2 = md5(method + ":" + p.get("uri"));
        String expected = md5(ha1 + ":n0nce:" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2);
        // A missing field becomes the text "null" in the hash or fails the equals, so incomplete
        // headers are rejected.
        return USER.equals(p.get("username")) && "op".equals(p.get("opaque")) && expected.equals(p.get("response"));
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1));
            // The signum 1 keeps the value positive, and %032x pads leading zeros so the hash is
            // always 32 hex digits.
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            // Turns the checked exception into a test failure.
            throw new AssertionError(e);
        }
    }

    private static String header(URLFetcher fetcher, String name) {
        // Names are matched ignoring case and the first match wins; an absent header gives null.
        for (URLFetcher.HttpHeader h : fetcher.getResponseHeadersNativeCallback()) {
            if (h.key.equalsIgnoreCase(name)) {
                return h.value;
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // For this server, -1 means no body and 0 would mean a chunked body of any length, so an
        // empty reply must use -1.
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        // Closing the body stream ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
