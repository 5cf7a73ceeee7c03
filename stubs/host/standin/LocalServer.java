// Stand-in for the app's remote HTTP services; see the class comment.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's remote HTTP services: one small server on 127.0.0.1 (a free port). It
 * answers the Jicama API that JicamaClient.JicamaService declares and the push pairing page, and
 * other stand-ins add their endpoints with {@link #handle}.
 *
 * <p>The app's hosts stay as written. {@link #routeHttp()} sets -Dhttp.proxyHost/-Dhttp.proxyPort
 * to this server, so the app's plain-http requests for those hosts come here; with the "server"
 * preference set, JicamaClient uses its http dev endpoint. A request is given to the handler whose
 * path is the end of the request's path, so the endpoint's base path does not matter.
 *
 * <p>Jicama API (JSON answers):
 * <ul>
 * <li>/push/api/getToken.php: a new token;</li>
 * <li>/push/api/getURLs.php?token=&amp;delete=0|1: the URLs pushed for the token, newest last;
 * delete=1 empties the list after answering;</li>
 * <li>/push/api/getCount.php?token=: how many URLs the list holds;</li>
 * <li>/push/api/deleteURL.php?token=&amp;url=: whether the URL was there and is gone;</li>
 * <li>/depot/api/get.php?brand=&amp;country=&amp;override=: {"recommendedsites": the entry of the
 * site-list file for the first key it has of override, "brand/country", country, brand,
 * "default"}; each entry is a list of {"category", "sites": [{"title","url","description",
 * "color"}]};</li>
 * <li>/og/api/fetch.php?url=&amp;key=: fetches the page (loopback addresses only) and answers its
 * Open Graph title, type, url, image and site_name (the title falls back to &lt;title&gt;).</li>
 * </ul>
 * The pairing page, /push/?token=T (dev link) or /T (the default link's form): a form where
 * another device sends a URL (POST url=...) that is then pushed for T.
 */
public final class LocalServer implements AutoCloseable {
    private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR = Pattern.compile("([\\w:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, HttpHandler> handlers = new LinkedHashMap<String, HttpHandler>();
    private final Map<String, List<String>> pushed = new HashMap<String, List<String>>();
    private final File siteListFile;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private final Map<String, String> savedProperties = new HashMap<String, String>();

    /** Starts the server; the site list is read from {@code siteListFile} at each request. */
    public LocalServer(File siteListFile) throws IOException {
        this.siteListFile = siteListFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Handlers may fetch from this same server (Open Graph of a local page), so each
        // exchange gets its own thread.
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
        handle("/push/api/getToken.php", exchange -> send(exchange, 200, json(newToken())));
        handle("/push/api/getURLs.php", this::getUrls);
        handle("/push/api/getCount.php", exchange -> send(exchange, 200, json(urls(query(exchange).get("token")).size())));
        handle("/push/api/deleteURL.php", this::deleteUrl);
        handle("/depot/api/get.php", this::siteList);
        handle("/og/api/fetch.php", this::openGraph);
        handle("/push/", this::pairingPage);
        server.start();
    }

    /** Adds (or replaces) the handler for request paths ending in {@code pathEnd}. */
    public synchronized LocalServer handle(String pathEnd, HttpHandler handler) {
        handlers.put(pathEnd, handler);
        return this;
    }

    public InetSocketAddress address() {
        return server.getAddress();
    }

    /** The base URL of this server, e.g. http://127.0.0.1:41234 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Sends the JVM's plain-http requests (not those for loopback) here; close() undoes it. */
    public void routeHttp() {
        for (String key : new String[] {"http.proxyHost", "http.proxyPort"}) {
            savedProperties.put(key, System.getProperty(key));
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** The URLs pushed for a token, oldest first (empty for a token never given out). */
    public synchronized List<String> urls(String token) {
        List<String> list = pushed.get(token);
        return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
    }

    @Override
    public void close() {
        for (Map.Entry<String, String> e : savedProperties.entrySet()) {
            if (e.getValue() == null) {
                System.clearProperty(e.getKey());
            } else {
                System.setProperty(e.getKey(), e.getValue());
            }
        }
        server.stop(0);
        executor.shutdownNow();
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        HttpHandler handler = null;
        synchronized (this) {
            for (Map.Entry<String, HttpHandler> e : handlers.entrySet()) {
                if (path.endsWith(e.getKey())) {
                    handler = e.getValue();
                }
            }
            // The default pairing link is http://host/TOKEN
            if (handler == null && pushed.containsKey(path.substring(1))) {
                handler = this::pairingPage;
            }
        }
        try {
            if (handler == null) {
                send(exchange, 404, "text/plain", "no handler for " + path);
            } else {
                handler.handle(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized String newToken() {
        String token;
        do {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                b.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(random.nextInt(32)));
            }
            token = b.toString();
        } while (pushed.containsKey(token));
        pushed.put(token, new ArrayList<String>());
        return token;
    }

    private void getUrls(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        List<String> answer;
        synchronized (this) {
            answer = urls(q.get("token"));
            if ("1".equals(q.get("delete")) && pushed.containsKey(q.get("token"))) {
                pushed.get(q.get("token")).clear();
            }
        }
        send(exchange, 200, json(answer));
    }

    private void deleteUrl(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        boolean removed;
        synchronized (this) {
            List<String> list = pushed.get(q.get("token"));
            removed = list != null && list.remove(q.get("url"));
        }
        send(exchange, 200, json(removed));
    }

    private void siteList(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        JsonObject all = new JsonParser().parse(
                new String(Files.readAllBytes(siteListFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        String brand = q.getOrDefault("brand", "");
        String country = q.getOrDefault("country", "");
        JsonElement entry = null;
        for (String key : new String[] {q.getOrDefault("override", ""), brand + "/" + country, country, brand, "default"}) {
            if (!key.isEmpty() && all.has(key)) {
                entry = all.get(key);
                break;
            }
        }
        if (entry == null) {
            send(exchange, 404, "text/plain", "no site list for " + brand + "/" + country);
            return;
        }
        JsonObject answer = new JsonObject();
        answer.add("recommendedsites", entry);
        send(exchange, 200, answer.toString());
    }

    private void openGraph(HttpExchange exchange) throws IOException {
        String pageUrl = query(exchange).get("url");
        URL url = new URL(pageUrl);
        // This stand-in reaches no address but the machine's own.
        if (!InetAddress.getByName(url.getHost()).isLoopbackAddress()) {
            send(exchange, 502, "text/plain", "only loopback pages can be fetched here");
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        if (connection.getResponseCode() / 100 != 2) {
            send(exchange, 502, "text/plain", "page answered " + connection.getResponseCode());
            return;
        }
        String html;
        try (InputStream in = connection.getInputStream()) {
            html = new String(readAll(in), StandardCharsets.UTF_8);
        }
        Map<String, String> og = new HashMap<String, String>();
        Matcher meta = META.matcher(html);
        while (meta.find()) {
            Map<String, String> attrs = new HashMap<String, String>();
            Matcher attr = ATTR.matcher(meta.group());
            while (attr.find()) {
                attrs.put(attr.group(1).toLowerCase(), attr.group(3) != null ? attr.group(3) : attr.group(4));
            }
            String name = attrs.containsKey("property") ? attrs.get("property") : attrs.get("name");
            if (name != null && name.startsWith("og:") && attrs.containsKey("content")) {
                og.putIfAbsent(name.substring(3), unescape(attrs.get("content")));
            }
        }
        Matcher title = TITLE.matcher(html);
        if (!og.containsKey("title") && title.find()) {
            og.put("title", unescape(title.group(1).trim()));
        }
        if (og.containsKey("image")) {
            og.put("image", new URL(url, og.get("image")).toString());
        }
        JsonObject answer = new JsonObject();
        for (String key : new String[] {"title", "type", "url", "image", "site_name"}) {
            answer.addProperty(key, og.get(key));
        }
        send(exchange, 200, answer.toString());
    }

    /** GET shows the form; POST url=... pushes that URL for the page's token. */
    private void pairingPage(HttpExchange exchange) throws IOException {
        String token = query(exchange).get("token");
        if (token == null) {
            token = exchange.getRequestURI().getPath().substring(1);
        }
        synchronized (this) {
            if (!pushed.containsKey(token)) {
                send(exchange, 404, "text/html", "<html><body>This link has expired.</body></html>");
                return;
            }
        }
        String sent = "";
        if ("POST".equals(exchange.getRequestMethod())) {
            String url = parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).get("url");
            if (url != null && !url.trim().isEmpty()) {
                synchronized (this) {
                    List<String> list = pushed.get(token);
                    list.remove(url.trim());
                    list.add(url.trim());
                }
                sent = "<p>Sent to your TV: " + escape(url.trim()) + "</p>";
            }
        }
        send(exchange, 200, "text/html", "<html><body><h1>Send a page to your TV</h1>" + sent
                + "<form method=\"post\"><input type=\"hidden\" name=\"token\" value=\"" + escape(token) + "\">"
                + "<input name=\"url\" type=\"url\"><button type=\"submit\">Send</button></form></body></html>");
    }

    private String json(Object value) {
        return gson.toJson(value);
    }

    /** Answers with a JSON body. */
    public static void send(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, "application/json", body);
    }

    public static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The decoded query parameters of a request. */
    public static Map<String, String> query(HttpExchange exchange) {
        return parse(exchange.getRequestURI().getRawQuery());
    }

    /** Decodes an application/x-www-form-urlencoded string. */
    public static Map<String, String> parse(String encoded) {
        Map<String, String> map = new HashMap<String, String>();
        if (encoded == null || encoded.isEmpty()) {
            return map;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String unescape(String s) {
        return s.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
