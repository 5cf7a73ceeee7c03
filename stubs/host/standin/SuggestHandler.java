// Stand-in for the search suggest service that R.string.search_suggestion_url names
// (complete/search?output=toolbar&q=...); see the class comment.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the search suggest service that R.string.search_suggestion_url names
 * (complete/search?output=toolbar&q=...): answers the toolbar XML, one
 * &lt;suggestion data="..."/&gt; per phrase of its list that begins with the query, then per phrase
 * that contains it elsewhere, at most ten.
 */
public final class SuggestHandler implements HttpHandler {
    private static final int MAX_SUGGESTIONS = 10;

    private final List<String> phrases;

    public SuggestHandler(List<String> phrases) {
        this.phrases = phrases;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String query = UpdateHandler.parseQuery(exchange.getRequestURI().getRawQuery()).get("q");
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<String> found = new ArrayList<String>();
        for (String phrase : phrases) {
            if (!q.isEmpty() && phrase.toLowerCase(Locale.ROOT).startsWith(q)) {
                found.add(phrase);
            }
        }
        for (String phrase : phrases) {
            String p = phrase.toLowerCase(Locale.ROOT);
            if (!q.isEmpty() && !p.startsWith(q) && p.contains(q)) {
                found.add(phrase);
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><toplevel>");
        for (String phrase : found.subList(0, Math.min(MAX_SUGGESTIONS, found.size()))) {
            xml.append("<CompleteSuggestion><suggestion data=\"").append(escape(phrase)).append("\"/></CompleteSuggestion>");
        }
        xml.append("</toplevel>");
        byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
