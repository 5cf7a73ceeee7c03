/*
 * Serves in-memory files over HTTP for download tests, logging each request's Range header and
 * able to pause every response halfway. A test fills files, points the client at url(name), then
 * checks ranges or opens gate. Each request runs on its own pool thread, so a response held at the
 * gate does not block the next request.
 */
package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * A web server on 127.0.0.1 (free port) holding files for the download tests: GET /name sends the
 * file with an ETag, or from "Range: bytes=N-" on (206) while If-Range still matches. With a gate
 * set, a response stops halfway until the gate opens, so a test can look at a running download.
 */
public final class FileOrigin {
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The Range header of each request, "" when none. */
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * Read once per response. When null, bodies go straight through; when set, each response is
     * held after its first half until the latch is counted down.
     */
    public volatile CountDownLatch gate;
    /** The Content-Type the files are sent with. */
    public volatile String type = "application/octet-stream";
    private final HttpServer server;

    public FileOrigin() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    public static String etag(byte[] body) {
        return "\"" + java.util.Arrays.hashCode(body) + "\"";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
        ranges.add(range == null ? "" : range);
        int from = 0;
        // Only the open-ended form is parsed: "bytes=500-" yields 500, the text between "bytes="
        // and the last character. A stale If-Range leaves from at 0, so the whole file goes out
        // again with 200.
        if (range != null && (ifRange == null || ifRange.equals(etag(body)))) {
            from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("ETag", etag(body));
        if (from > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            // For 10 bytes from 4, half is 7: bytes 4 to 6 are written and flushed, so the client
            // holds them while the gate waits, and then bytes 7 to 9 follow.
            int half = from + (body.length - from) / 2;
            out.write(body, from, half - from);
            out.flush();
            CountDownLatch wait = gate;
            if (wait != null) {
                wait.await();
            }
            out.write(body, half, body.length - half);
        } catch (InterruptedException e) {
            // An interrupted wait skips the second half, so the body ends short of its announced
            // length.
            Thread.currentThread().interrupt();
        } finally {
            exchange.close();
        }
    }
}
