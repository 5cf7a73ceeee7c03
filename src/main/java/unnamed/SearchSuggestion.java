/*
 * Keeps search-keyword suggestions fetched from a remote JSON service and serves them as keyword
 * lists or as a Cursor of rows. The response is a JSON object whose keys are keywords and whose
 * values are type names; parseSuggestions splits it into ranked and plain lists and swaps them in
 * under the instance lock. Background refreshes run on a private HandlerThread and store the raw
 * response in default SharedPreferences, which the constructor reads back so the lists are filled
 * before any network call. All fetching depends on a flag read from BrowserClient, reloaded
 * whenever pivot data changes.
 */
package unnamed;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;

import com.fenvoro.lemonade.BrowserClient;
import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.lemonade.URLFetcher;
import com.fenvoro.lemonade.chestnut.ChestnutClient;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchSuggestion implements BrowserClient.PivotDataListener {
    private static final String LOGTAG = SearchSuggestion.class.getCanonicalName();
    private static SearchSuggestion instance = null;

    private HandlerThread thread;
    private Handler handler;
    private boolean searchEnabled = false;
    private ArrayList<String> keywords = new ArrayList<>();
    private ArrayList<String> rankedKeywords = new ArrayList<>();

    public SearchSuggestion() {
        loadEnabledSetting();
        // Registering as listener means later pivot changes reload the flag and start a refresh.
        BrowserClient.getInstance().addPivotDataListener(this);
        thread = new HandlerThread("SearchSuggestion");
        thread.start();
        handler = new Handler(thread.getLooper());
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(LemonUtilities.getApplicationContext());
        // The cached response is parsed on the calling thread, without network access.
        String cache = pref.getString("search_suggestion", null);

        if (cache != null) {
            parseSuggestions(cache);
        }
    }

    private static String fetchUrl(String url) throws IOException {
        String urlString;

        // The target url and the token from grak() travel as query parameters of the address
        // returned by gre(); the target is not requested directly.
        urlString = Uri.parse(ChestnutClient.getInstance().gre()).buildUpon()
            .appendQueryParameter("url", url)
            .appendQueryParameter("token", ChestnutClient.getInstance().grak())
            .build().toString();

        URLFetcher fetcher = new URLFetcher(urlString);
        fetcher.addExtraHttpHeadersNativeCallback("X-Requested-With", "com.example.tvbrowser");
        fetcher.setTimeoutNativeCallback(3000);
        fetcher.setConnectTimeoutNativeCallback(5000);
        Response res = fetcher.execute();

        // The status text is captured before the body is closed, then raised as an IOException
        // that fetchSuggestions turns into an empty result.
        if (!res.isSuccessful()) {
            String msg = res.toString();
            res.body().close();
            throw new IOException("SearchSuggestion returns error: " +  msg);
        }

        return res.body().string();
    }

    public static SearchSuggestion getInstance() {
        if (instance == null) {
            instance = new SearchSuggestion();
        }

        return instance;
    }

    public final void refreshSuggestions() {
        if (!searchEnabled) {
            return;
        }

        // Posted to the handler thread so the network call stays off the caller's thread; that
        // thread has one looper, so refreshes queue and run one at a time.
        handler.post(new Runnable() {
            public void run() {
                // A failed fetch gives "", and the lists and the stored copy keep their last
                // values.
                String response = fetchSuggestions("");
                if (response.isEmpty()) {
                    return;
                }

                parseSuggestions(response);

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(LemonUtilities.getApplicationContext());
                SharedPreferences.Editor edit = pref.edit();

                // Stored only after a non-empty response, and apply writes it asynchronously.
                edit.putString("search_suggestion", response);
                edit.apply();
            }
        });
    }

    public final ArrayList<String> getKeywords() {
        synchronized (this) {
            // Returns the list reference itself; parseSuggestions never changes a published list
            // but replaces the reference, so a caller's list stays the same across later
            // refreshes.
            return rankedKeywords;
        }
    }

    public final Cursor getSuggestionCursor(String query) {
        MatrixCursor cursor = new MatrixCursor(new String[]{
            "_id",
            "suggest_keyword",
            "suggest_url"
        });

        if (searchEnabled) {
            // Fetches on the calling thread, so this blocks until the request returns or times
            // out.
            String response = fetchSuggestions(query);
            JSONObject json;

            try {
                // The empty string from a failed fetch is not valid JSON, so the cursor comes back
                // with no rows.
                json = new JSONObject(response);

                try {
                    JSONArray names = json.names();

                    if (names != null) {
                        for (int i = 0; i < names.length(); i++) {
                            String keyword = names.getString(i);
                            cursor.addRow(new Object[]{i, keyword, ""});
                        }
                    }
                } catch (JSONException e) { }
            } catch (JSONException e) { }
        }

        return cursor;
    }

    private static String fetchSuggestions(String query) {
        String url = "https://" + BrowserClient.nativeGetNPServer()
            + "/api/np_best_skeys_get.php";

        //noinspection SpellCheckingInspection
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon()
            .appendQueryParameter("did", LemonUtilities.getDeviceId())
            .appendQueryParameter("output", "json")
            .appendQueryParameter("force_locale", LemonUtilities.getLocale())
            .appendQueryParameter("top_domain_skeys", "1")
            .appendQueryParameter("enforce_cat_check", "1")
            .appendQueryParameter("analyze_user_history", "0")
            .appendQueryParameter("trim_overlength", "0")
            .appendQueryParameter("no_cache", "0")
            .appendQueryParameter("TYPE_WEIGHT_pp_skeys", "3")
            .appendQueryParameter("TYPE_WEIGHT_pp_top_domains", "3")
            .appendQueryParameter("TYPE_WEIGHT_gt_skey", "12")
            .appendQueryParameter("TYPE_WEIGHT_gt_top_chart", "2")
            .appendQueryParameter("TYPE_WEIGHT_gt_video", "4")
            .appendQueryParameter("TYPE_WEIGHT_twt_top_follower", "1");

        // An empty query asks for up to 24 general keys, weighted by the active tab's page when a
        // tab exists; a typed query such as "ca" sends skey_infix=ca and max_count=5.
        if (StringCheck.isNullOrEmpty(query)) {
            uriBuilder.appendQueryParameter("max_count", "24");

            if (TabManager.getInstance().getActiveTab() != null) {
                uriBuilder.appendQueryParameter("page_url", TabManager.getInstance().getActiveTabUrl())
                    .appendQueryParameter("TYPE_WEIGHT_user_page_skeys", "1");
            }
        } else {
            uriBuilder.appendQueryParameter("skey_infix", query)
                .appendQueryParameter("max_count", "5");
        }

        String requestUrl = uriBuilder.build().toString();

        try {
            return fetchUrl(requestUrl);

        } catch (Exception e) {
            // Every failure, including a non-success status, collapses to an empty string for
            // callers to test.
            return "";
        }
    }

    private void parseSuggestions(String response) {
        JSONObject json;
        ArrayList<String> newKeywords = new ArrayList<>();
        ArrayList<String> newRankedKeywords = new ArrayList<>();

        try {
            json = new JSONObject(response);

            try {
                JSONArray names = json.names();

                if (names != null) {
                    for (int i = 0; i < names.length(); i++) {
                        String name = names.getString(i);
                        // Example: {"news":"gt_skey","trailer":"gt_video"} puts news in keywords
                        // and trailer in rankedKeywords.
                        String type = json.getString(name);

                        if (type.equals("gt_video") || type.equals("twt_top_follower")) {
                            newRankedKeywords.add(name);
                        } else {
                            newKeywords.add(name);
                        }
                    }
                }
            } catch (JSONException e) { }
        } catch (JSONException e) { }

        // The swap always happens, so input that is not a JSON object empties both lists, and a
        // failure partway keeps only the names read before it.
        synchronized (this) {
            keywords = newKeywords;
            rankedKeywords = newRankedKeywords;
        }
    }

    private void loadEnabledSetting() {
        String[] values = BrowserClient.getInstance().qpd("search_suggestion_enabled");

        // Enabled only when the first value is exactly "1"; an empty array or a value such as
        // "true" disables it.
        searchEnabled = values.length > 0 && values[0].equals("1");
    }

    @Override
    public void onPivotDataChanged() {
        loadEnabledSetting();
        // If the flag has just turned off, refresh returns at once and the previous lists stay.
        refreshSuggestions();
    }
}
