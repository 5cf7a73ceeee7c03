// Stand-in for the app's update server (update/api/download.php); see the class comment.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's update server (update/api/download.php): answers with the update package
 * kept for the asking app, the file "<app_package_id>.apk" in the directory it is given, or 404
 * when there is none, or when the asking app already has that package's version
 * ("<app_package_id>.version" beside it).
 */
public final class UpdateHandler implements HttpHandler {
    private final File updatesDir;

    public UpdateHandler(File updatesDir) {
        this.updatesDir = updatesDir;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String pkg = query.get("app_package_id");
        File apk = pkg == null || pkg.contains("/") ? null : new File(updatesDir, pkg + ".apk");
        File version = pkg == null ? null : new File(updatesDir, pkg + ".version");
        boolean upToDate = version != null && version.exists()
                && new String(Files.readAllBytes(version.toPath()), StandardCharsets.UTF_8).trim().equals(query.get("app_version"));
        if (apk == null || !apk.isFile() || upToDate) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(apk.toPath());
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> map = new HashMap<String, String>();
        if (rawQuery == null) {
            return map;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
