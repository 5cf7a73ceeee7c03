/*
 * Picks the active search engine whenever the native pivot data changes. Each engine is a
 * tab-separated string of key=value fields, read with getField. When qsee() is true, the engines
 * from qses() are narrowed to those matching the full locale, else the language, else those with
 * no locale. The result is stored in searchEngines, and the engine list of the client's
 * searchEngineManager is then used to pick a default and write its URL to
 * default_search_engine_url. Otherwise the bundled default URL is written. Both paths end by
 * calling loadSettings() on the client.
 */
package unnamed;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;

import com.fenvoro.lemonade.BrowserClient;
import com.fenvoro.lemonade.LemonUtilities;

import java.util.ArrayList;

public final class SearchEngineManager implements BrowserClient.PivotDataListener {
    /**
     * Splits the entry on tabs and each part at its first '='. It returns the value of the last
     * part whose key equals field, or null if no part matches; for example, "id=a\turl=b" with
     * field "url" gives "b". A name value is also passed through Html.fromHtml.
     */
    private static String getField(String data, String field) {
        String result = null;

        String[] array = data.split("\t");
        for (int i = 0; i < array.length; ++i) {
            int index = array[i].indexOf("=");
            if (index != -1 && array[i].substring(0, index).equals(field))
                result = array[i].substring(array[i].indexOf("=") + 1);
        }

        if (result != null && field == "name")
            result = Html.fromHtml(result).toString();

        return result;
    }

    private static void applySearchEngine(String id) {
        if (BrowserClient.getInstance() == null)
            return;

        ArrayList<String> engineList = BrowserClient.getInstance().searchEngineManager.getEngineList();
        if (engineList == null || engineList.isEmpty())
            return;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(LemonUtilities.getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();

        // Falls back to the first engine when the id is not found
        int i = 0;
        // The id auto_search_engine skips the lookup and keeps the first engine.
        if (!id.equals("auto_search_engine")) {
            for (i = 0; i < engineList.size(); ++i)
                if (getField(engineList.get(i), "id").equals(id)) {
                    break;
                }
            if (i == engineList.size())
                i = 0;
        }

        String url = getField(engineList.get(i), "url");

        final String locale = LemonUtilities.getLocale();
        // The locale must contain a '-': for example, "en-US" gives language "en" and country
        // "US".
        final String language = locale.substring(0, locale.indexOf("-"));
        final String country = locale.substring(locale.indexOf("-") + 1);

        // Both placeholders are filled from the locale: "q?hl={language}&gl={country}" with
        // "en-US" becomes "q?hl=en&gl=US".
        url = url.replace("{language}", language).replace("{country}", country);

        editor.putString("default_search_engine_url", url);
        editor.apply();

        // searchTagEnabled is false when the chosen entry contains no_search_tag anywhere in its
        // text.
        SearchEngineList.getInstance().searchTagEnabled = !engineList.get(i).contains("no_search_tag");
    }

    /**
     * Takes the id saved under default_search_engine, else the PuffinConfig value of the same
     * name, and matches it case-insensitively against the engine ids. It falls back to the first
     * engine when nothing matches, and returns an empty string when no client or engine exists.
     */
    private static String getDefaultEngineId() {
        if (BrowserClient.getInstance() == null)
            return "";

        ArrayList<String> engineList = BrowserClient.getInstance().searchEngineManager.getEngineList();
        if (engineList == null || engineList.size() == 0)
            return "";

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(LemonUtilities.getApplicationContext());

        int i = 0;

        String id = sharedPref.getString("default_search_engine", null);
        if (id == null)
            id = PuffinConfig.getPuffinConfigString(LemonUtilities.getApplicationContext(), "default_search_engine");

        if (id != null)
            for (int j = 0; j < engineList.size(); ++j)
                if (getField(engineList.get(j), "id").equalsIgnoreCase(id)) {
                    i = j;
                    break;
                }

        return getField(engineList.get(i), "id");
    }

    private ArrayList<String> searchEngines = new ArrayList<>();

    /**
     * Returns the list object itself, not a copy, so callers see any later replacement of its
     * contents.
     */
    private ArrayList<String> getEngineList() {
        synchronized (searchEngines) {
            return searchEngines;
        }
    }

    @Override
    public final void onPivotDataChanged() {
        if (BrowserClient.getInstance().qsee()) {
            String[] pivotEngines = BrowserClient.getInstance().qses();

            final String locale = LemonUtilities.getLocale();
            final String language = locale.substring(0, locale.indexOf("-"));

            // Three buckets for the locale match: exact locale, same language only, and engines
            // with no locale field at all.
            ArrayList<String> generalEngines = new ArrayList<>();
            ArrayList<String> matchingEngines = new ArrayList<>();
            ArrayList<String> matchingLanguageEngines = new ArrayList<>();

            for (int i = 0; i < pivotEngines.length; i++) {
                String curLocale = getField(pivotEngines[i], "locale");
                if (curLocale == null)
                    generalEngines.add(pivotEngines[i]);
                else if (curLocale.equalsIgnoreCase(locale))
                    matchingEngines.add(pivotEngines[i]);
                else if (curLocale.substring(0, curLocale.indexOf("-")).equalsIgnoreCase(language)) {
                    matchingLanguageEngines.add(pivotEngines[i]);
                }
            }

            // The list is cleared and refilled under its own lock, with only the first non-empty
            // bucket kept in the order exact locale, then language, then general.
            synchronized (searchEngines) {
                searchEngines.clear();
                if (matchingEngines.size() > 0)
                    searchEngines.addAll(matchingEngines);
                else if (matchingLanguageEngines.size() > 0)
                    searchEngines.addAll(matchingLanguageEngines);
                else
                    searchEngines.addAll(generalEngines);
            }
            applySearchEngine(getDefaultEngineId());
        } else {
            // Without pivot engines, the URL comes from the bundled string resource, and
            // searchTagEnabled is left unchanged.
            String defaultSearchUrl = LemonUtilities.getApplicationContext().getString(AppResources.String.default_search_url);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(LemonUtilities.getApplicationContext());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("default_search_engine_url", defaultSearchUrl);
            editor.apply();
        }
        // Runs after either branch, so the client reloads its settings from the URL just written.
        BrowserClient.getInstance().loadSettings();
    }
}
