/*
 * Keeps the search engines parsed from BrowserClient's pivot data, one SearchEngine per entry, and
 * rebuilds them whenever the client reports that this data changed. getInstance hands out the
 * single shared instance. onPivotDataChanged empties the list and refills it in the order the
 * client returns the entries.
 */
package unnamed;

import android.text.Html;

import com.fenvoro.lemonade.BrowserClient;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class SearchEngineList implements BrowserClient.PivotDataListener {
    private static final String LOGTAG = SearchEngineList.class.getCanonicalName();

    /**
     * Public and writable, so code elsewhere can replace or reset the shared instance directly.
     */
    public static SearchEngineList instance;

    /**
     * Created lazily without synchronization.
     */
    public static SearchEngineList getInstance() {
        if (instance == null) {
            instance = new SearchEngineList();
        }
        return instance;
    }

    /**
     * Rebuilt in place on each change; the list object itself is never replaced.
     */
    private ArrayList<SearchEngine> engines = new ArrayList<>();
    boolean searchTagEnabled = false;

    public final class SearchEngine {
        public String id;
        public String name;
        public String searchUrl;
        public String matchUrl;

        /**
         * Compiled from matchUrl when a match_url field is parsed, and null otherwise.
         */
        Pattern matchPattern;

    }

    /**
     * Rebuilds the whole list. Each entry is tab-separated key=value fields, split at the first
     * "=". Values are HTML-unescaped, so "name=A&amp;B" gives "A&B".
     */
    @Override
    public final void onPivotDataChanged() {
        String[] searchEngines = BrowserClient.getInstance().qst();
        // Cleared before parsing starts, so an exception partway through leaves only the entries
        // parsed up to that point.
        engines.clear();
        for (int i = 0; i < searchEngines.length; i++) {
            SearchEngine engine = new SearchEngine();
            // E.g. "id=g\tname=G" gives the fields "id=g" and "name=G"; a key that appears twice
            // keeps its last value.
            String[] params = searchEngines[i].split("\t");
            for (int j = 0; j < params.length; j++) {
                String field = params[j];
                // A field without "=" makes indexOf return -1, and substring then throws.
                String key = field.substring(0, field.indexOf("="));
                // Keys are compared case-sensitively, so "Name" is not read as "name".
                if (key.equals("id")) {
                    engine.id = Html.fromHtml(field.substring(field.indexOf("=") + 1)).toString();
                } else if (key.equals("name")) {
                    engine.name = Html.fromHtml(field.substring(field.indexOf("=") + 1)).toString();
                } else if (key.equals("search_url")) {
                    engine.searchUrl = Html.fromHtml(field.substring(field.indexOf("=") + 1)).toString();
                } else if (key.equals("match_url")) {
                    engine.matchUrl = Html.fromHtml(field.substring(field.indexOf("=") + 1)).toString();
                    // match_url is compiled as a regex. An invalid pattern throws
                    // PatternSyntaxException. Keys not listed here are ignored, and fields that
                    // are absent stay null.
                    engine.matchPattern = Pattern.compile(engine.matchUrl);
                }
            }
            // Each entry yields exactly one engine, so after a complete run the list size equals
            // the entry count.
            engines.add(engine);
        }
    }

}
