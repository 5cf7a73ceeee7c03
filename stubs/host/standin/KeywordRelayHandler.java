// Stand-in for the relay that ChestnutClient names together with the keyword server behind it
// (api/np_best_skeys_get.php); see the class comment.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the relay that ChestnutClient names together with the keyword server behind it
 * (api/np_best_skeys_get.php): takes ?url=&lt;keyword request&gt;&amp;token=..., and answers that
 * request from its keyword list, each keyword with its type. Keywords containing skey_infix are
 * kept (all of them for an empty infix), ranked by the TYPE_WEIGHT_&lt;type&gt; the request gives
 * their type, at most max_count, as the JSON object {keyword: type}. No token: 403; another
 * request: 404.
 */
public final class KeywordRelayHandler implements HttpHandler {
    private final Map<String, String> keywordTypes;

    /** keywordTypes maps each keyword to its type (gt_skey, gt_video, ...), in ranking order. */
    public KeywordRelayHandler(Map<String, String> keywordTypes) {
        this.keywordTypes = keywordTypes;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> relay = UpdateHandler.parseQuery(exchange.getRequestURI().getRawQuery());
        String token = relay.get("token");
        String target = relay.get("url");
        if (token == null || token.isEmpty()) {
            respond(exchange, 403, "");
            return;
        }
        URI targetUri = target == null ? null : URI.create(target);
        if (targetUri == null || !"/api/np_best_skeys_get.php".equals(targetUri.getPath())) {
            respond(exchange, 404, "");
            return;
        }
        final Map<String, String> request = UpdateHandler.parseQuery(targetUri.getRawQuery());
        String infix = request.getOrDefault("skey_infix", "").toLowerCase(Locale.ROOT);
        List<String> found = new ArrayList<String>();
        for (String keyword : keywordTypes.keySet()) {
            if (keyword.toLowerCase(Locale.ROOT).contains(infix)) {
                found.add(keyword);
            }
        }
        // A stable sort keeps the list's order among keywords of equal weight.
        found.sort((a, b) -> Integer.compare(weight(request, b), weight(request, a)));
        int max = Integer.parseInt(request.getOrDefault("max_count", "24"));
        JSONObject answer = new JSONObject();
        try {
            for (String keyword : found.subList(0, Math.min(max, found.size()))) {
                answer.put(keyword, keywordTypes.get(keyword));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        respond(exchange, 200, answer.toString());
    }

    private int weight(Map<String, String> request, String keyword) {
        return Integer.parseInt(request.getOrDefault("TYPE_WEIGHT_" + keywordTypes.get(keyword), "0"));
    }

    private static void respond(HttpExchange exchange, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
