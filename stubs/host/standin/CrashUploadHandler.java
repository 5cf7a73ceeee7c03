// Stand-in for the crash-report service (POST /api/2/apps/APPID/crashes/upload, multipart form);
// see the class comment.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the crash-report service (POST /api/2/apps/APPID/crashes/upload, multipart
 * form): keeps each report in "<dir>/<APPID>/<n>/", one file per form part (a file part under its
 * file name, a field under its field name), and answers 201 with the report's number; a request
 * without the minidump part "attachment0" gets 422.
 */
public final class CrashUploadHandler implements HttpHandler {
    private static final Pattern PATH = Pattern.compile("/api/2/apps/([A-Za-z0-9_-]+)/crashes/upload");
    private static final Pattern DISPOSITION = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"/]*)\")?");
    private final File reportsDir;
    private int count = 0;

    public CrashUploadHandler(File reportsDir) {
        this.reportsDir = reportsDir;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (!"POST".equals(exchange.getRequestMethod()) || !path.matches() || b < 0) {
            reply(exchange, 400, "{\"status\":\"bad request\"}");
            return;
        }
        // ISO-8859-1 maps every byte to one char, so binary parts come back unchanged.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String[] parts = body.split(Pattern.quote("--" + type.substring(b + "boundary=".length())));
        File report = new File(new File(reportsDir, path.group(1)), String.valueOf(count + 1));
        boolean hasDump = false;
        report.mkdirs();
        for (String part : parts) {
            int head = part.indexOf("\r\n\r\n");
            Matcher m = DISPOSITION.matcher(head < 0 ? "" : part.substring(0, head));
            if (!m.find()) {
                continue;
            }
            hasDump |= m.group(1).equals("attachment0");
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            Files.write(new File(report, m.group(2) != null ? m.group(2) : m.group(1)).toPath(),
                    content.getBytes(StandardCharsets.ISO_8859_1));
        }
        if (!hasDump) {
            reply(exchange, 422, "{\"status\":\"no minidump\"}");
            return;
        }
        count++;
        reply(exchange, 201, "{\"id\":" + count + "}");
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
