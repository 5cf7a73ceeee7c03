// Stand-in for the engine's native download proxy (libpuffin's DownloadProxy) and the remote
// browser server behind it; see the class comment.
package standin;

import com.fenvoro.lemonade.DownloadProxy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * Stand-in for the engine's native download proxy (libpuffin's DownloadProxy) and the remote
 * browser server behind it: a Robolectric shadow (listed in robolectric.properties) whose server is
 * a small HTTP server on 127.0.0.1. nativeBuildRequestToProxyWithUrl answers with that server's
 * URL for the file; the server fetches the file from its origin, on loopback only (any other host
 * gets 502), passing the request's Range, If-Range, Cookie, Referer and User-Agent on, and sends
 * the origin's status, type, ETag, range and bytes back as they arrive.
 */
@Implements(DownloadProxy.class)
public class ShadowDownloadProxy {
    private static final String LOGTAG = ShadowDownloadProxy.class.getCanonicalName();
    private static final String[] REQUEST_HEADERS = {"Range", "If-Range", "Cookie", "Referer", "User-Agent"};
    private static final String[] RESPONSE_HEADERS = {"Content-Type", "ETag", "Content-Range", "Content-Disposition"};
    private static HttpServer server;
    private boolean shutdown;

    @Implementation
    protected String nativeBuildRequestToProxyWithUrl(String url) {
        if (shutdown) {
            return "";
        }
        return "http://127.0.0.1:" + server().getAddress().getPort() + "/fetch?url="
                + URLEncoder.encode(url, StandardCharsets.UTF_8);
    }

    @Implementation
    protected void nativeShutdown() {
        shutdown = true;
    }

    private static synchronized HttpServer server() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/fetch", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    relay(exchange);
                }
            });
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "download-proxy-standin");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        return server;
    }

    private static void relay(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        URL origin = new URL(URLDecoder.decode(query.substring(query.indexOf('=') + 1), StandardCharsets.UTF_8));
        if (!DownloadStandIn.isLoopback(origin.getHost())) {
            exchange.sendResponseHeaders(502, -1);
            exchange.close();
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) origin.openConnection(Proxy.NO_PROXY);
        for (String name : REQUEST_HEADERS) {
            String value = exchange.getRequestHeaders().getFirst(name);
            if (value != null) {
                connection.setRequestProperty(name, value);
            }
        }
        int code = connection.getResponseCode();
        for (String name : RESPONSE_HEADERS) {
            String value = connection.getHeaderField(name);
            if (value != null) {
                exchange.getResponseHeaders().set(name, value);
            }
        }
        long length = connection.getContentLengthLong();
        // 0 asks the server for chunked transfer (length unknown); -1 means no body at all.
        exchange.sendResponseHeaders(code, length < 0 ? 0 : length == 0 ? -1 : length);
        try (InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
             OutputStream out = exchange.getResponseBody()) {
            byte[] buffer = new byte[8192];
            int n;
            while (in != null && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } finally {
            exchange.close();
        }
    }
}
