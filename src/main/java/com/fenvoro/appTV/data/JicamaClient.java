/*
 * Singleton client for a remote service that returns OpenGraph page data, a recommended site list,
 * and a per-device push token with its pushed URLs. getInstance builds the Retrofit service once,
 * against an endpoint chosen from the "server" preference. setContext hands the Android context to
 * the cache layer and builds the two object caches if they are missing. Page data and an opened
 * flag are cached under keys derived from the URL's hash. The token comes from memory or from
 * shared preferences, and pushedUrls mirrors the last fetched list so isPushed can answer without
 * a request.
 */
package com.fenvoro.appTV.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.fenvoro.lemonade.LemonUtilities;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.squareup.okhttp.OkHttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

import unnamed.ObjectCache;
import unnamed.ObjectCacheBuilder;
import unnamed.CacheContext;

public final class JicamaClient {

    // API Client
    public JicamaService service = null;
    private String endpoint = null;
    public String token = null;
    // cached token attributes
    public long tokenTimestamp = 0;
    public Lock lock = new java.util.concurrent.locks.ReentrantLock();  // released once a token fetch completes

    // push user helpers
    List<String> pushedUrls;

    // Caches
    private ObjectCache<PageOpenGraphData> pageDataCache;
    /**
     * Holds only a true flag per page, so absence rather than false means never opened;
     * fetchOpenGraphData tests for null.
     */
    private ObjectCache<Boolean> openedCache;

    // singleton instance
    private static JicamaClient instance;

    /**
     * Passes the context to CacheContext first, so that initCaches can build against it. Re-init
     * happens only when a client already exists and a cache is missing. It is synchronized with
     * getInstance, so creation and re-init cannot interleave.
     */
    public static synchronized void setContext(Context context) {
        CacheContext.setContext(context);

        // initCaches() depends on context; reinit them whenever the context is updated
        if (instance != null && !instance.isCacheReady()) {
            instance.initCaches();
        }
    }

    /**
     * Creates the client lazily on first call. The constructor resolves the endpoint and builds
     * the caches, so the application context from LemonUtilities must be available by then.
     */
    public static synchronized JicamaClient getInstance() {
        if (instance == null) {
            instance = new JicamaClient();
        }

        return instance;
    }

    /**
     * The endpoint is fixed when the adapter is built, and later changes to the server preference
     * do not reach this service.
     */
    private JicamaClient() {
        final RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(getEndpoint())
                .setClient(new OkClient(new OkHttpClient()))
                .build();
        service = restAdapter.create(JicamaService.class);
        initCaches();
    }

    /**
     * An absent or empty "server" preference means the default server; any non-empty value,
     * whatever its text, selects the development server.
     */
    public static boolean isDefaultServer() {
        Context context = LemonUtilities.getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("server", "").length() == 0;
    }

    /**
     * Resolves once and memoizes. isTokenValid compares a stored token's base URL with this value,
     * so a token saved for the other server is rejected.
     */
    public final String getEndpoint() {
        if (endpoint != null) {
            return endpoint;
        }
        if (isDefaultServer()) {
            endpoint = "https://datos.example/jicama";
        } else {
            endpoint = "http://dev.example/jicama/html";
        }
        return endpoint;
    }

    /**
     * Unlike getEndpoint this is not memoized, so it follows the current server preference on
     * every call.
     */
    public static String getAboutUrl() {
        if (isDefaultServer()) {
            return "https://www.product.example/tv/about/";
        } else {
            return "http://dev.example/jicama/html/about/";
        }
    }

    /**
     * commit writes synchronously and returns only after the preference is stored.
     */
    public static void setSiteListOverride(String siteListOverride) {
        Context context = LemonUtilities.getApplicationContext();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("site_list_override", siteListOverride);
        editor.commit();
    }

    public static String getSiteListOverride() {
        Context context = LemonUtilities.getApplicationContext();
        return PreferenceManager.getDefaultSharedPreferences(context).getString("site_list_override", "");
    }

    /**
     * Fire OS devices always report Amazon. Otherwise Build.BRAND is URL-encoded, so a brand such
     * as "Foo Bar" becomes "Foo+Bar"; UTF-8 is always available in Java, so the fallback branch is
     * not reached.
     */
    public static String getBrand() {
        if (LemonUtilities.isFireOs()) {
            return "Amazon";
        }
        String brand;
        try {
            brand = URLEncoder.encode(android.os.Build.BRAND, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            brand = "Unknown";
        }
        return brand;
    }

    /**
     * Built by Jackson through the annotated constructor; a field absent from the response stays
     * null.
     */
    public static class PageOpenGraphData {

        public final String title;
        public final String type;
        public final String url;
        public final String image;
        public final String site_name;

        @JsonCreator
        public PageOpenGraphData(@JsonProperty("title") String title,
                @JsonProperty("type") String type,
                @JsonProperty("url") String url,
                @JsonProperty("image") String image,
                @JsonProperty("site_name") String site_name) {
            this.title = title;
            this.type = type;
            this.url = url;
            this.image = image;
            this.site_name = site_name;
        }

        @Override
        public String toString() {
            return "{PageOpenGraphData title=[" + title + "] type=[" + type + "] url=[" + url + "] image=[" + image + "] site_name=[" + site_name + "]}";
        }
    }

    /**
     * Reply shape of getSiteList; SiteListCallback reads only recommendedsites.
     */
    public static class SiteListData {

        public List<SiteListCategoryData> recommendedsites;

        public SiteListData(List<SiteListCategoryData> recommendedsites) {
            this.recommendedsites = recommendedsites;
        }
    }

    public static class SiteListCategoryData {

        public final String category;
        public final List<SiteListCategoryItemData> sites;

        public SiteListCategoryData(String category, List<SiteListCategoryItemData> sites) {
            this.category = category;
            this.sites = sites;
        }
    }

    public static class SiteListCategoryItemData {

        public final String title;
        public final String url;
        public final String description;
        public final String color;

        public SiteListCategoryItemData(String title, String url, String description, String color) {
            this.title = title;
            this.url = url;
            this.description = description;
            this.color = color;
        }
    }

    /**
     * Result sink for every fetch; onError gets a message naming the failed operation followed by
     * the Retrofit error message.
     */
    public static interface OnResultCallback<T> {

        void onResult(T result);

        void onError(String msg);
    }

    /**
     * Retrofit interface whose methods all return void and report to their Callback
     * asynchronously; paths are relative to the endpoint from getEndpoint.
     */
    public static interface JicamaService {

        @GET("/og/api/fetch.php")
        void getOpenGraphDataForPage(@Query("url") String pageUrl, @Query("key") int key, Callback<PageOpenGraphData> cb);

        @GET("/depot/api/get.php")
        void getSiteList(@Query("brand") String brand, @Query("country") String country, @Query("override") String override, @Query("timestamp") long timestamp, Callback<SiteListData> cb);

        @GET("/push/api/getToken.php")
        void getToken(Callback<String> cb);

        @GET("/push/api/getURLs.php")
        void getURLs(@Query("token") String token, @Query("delete") int delete, Callback<List<String>> cb);

        @GET("/push/api/getCount.php")
        void getCount(@Query("token") String token, Callback<Integer> cb);

        @GET("/push/api/deleteURL.php")
        void deleteURL(@Query("token") String token, @Query("url") String url, Callback<Boolean> cb);
    }

    private static int getRequestKey(String url) {
        long syl = 0;
        char[] urlChars = url.toCharArray();
        for (char c : urlChars) {
            if (c == '.' || c == '/' || c == 'h' || c == 't') {
                syl++;
            }
        }
        final long a = 19810522;
        final long b = 20131121;
        Date today = new Date();
        // Day 01 and midnight are literal text in the pattern, so formatting and parsing yields
        // the start of the current month in GMT. The key therefore stays the same for a whole
        // month.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-01 00:00:00");
        df.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        long timeForPerformance = 0;
        try {
            // If parsing fails the month term stays 0, and the key depends on the URL alone.
            timeForPerformance = df.parse(df.format(today)).getTime() / 1000;
        } catch (Exception e) {
        }

        // For a non-negative sum the remainder lies between 0 and b minus 1, which fits in an int.
        return (int) ((syl * a + timeForPerformance) % b);
    }

    /**
     * Keys depend only on the URL's hashCode; the different prefixes keep page-data and
     * opened-flag entries apart.
     */
    private static String openGraphCacheKey(String pageUrl) {
        return "jicama_ogdata_" + pageUrl.hashCode();
    }

    private static String openedCacheKey(String pageUrl) {
        return "jicama_opened_" + pageUrl.hashCode();
    }

    /**
     * Does nothing while the caches are missing, so a later onlyIfOpened fetch will still see the
     * page as never opened.
     */
    public final void markOpened(String pageUrl) {
        if (isCacheReady()) {
            openedCache.put(openedCacheKey(pageUrl), true);
        }
    }

    /**
     * Answers from the cache when it can; otherwise it requests the page with the monthly key and
     * caches the reply. With onlyIfOpened set, a page with no opened flag fails at once with no
     * request, and so does every page while the caches are missing. The early paths call callback
     * without a null check, so it must be non-null.
     */
    public final void fetchOpenGraphData(String pageUrl, final OnResultCallback<PageOpenGraphData> callback, boolean onlyIfOpened) {

        boolean cacheReady = isCacheReady();
        PageOpenGraphData cachedContent = null;
        Boolean cachedOpenFlag = cacheReady ? openedCache.get(openedCacheKey(pageUrl)) : null;
        if (onlyIfOpened && cachedOpenFlag == null) {
            callback.onError("site has not been opened yet: " + pageUrl);
            return;
        }
        if (isCacheReady()) {
            cachedContent = pageDataCache.get(openGraphCacheKey(pageUrl));
        }
        if (cachedContent != null) {
            callback.onResult(cachedContent);
            return;
        }

        int key = getRequestKey(pageUrl);

        service.getOpenGraphDataForPage(pageUrl, key, new Callback<PageOpenGraphData>() {
            @Override
            public void success(PageOpenGraphData content, Response response) {
                if (isCacheReady()) {
                    pageDataCache.put(openGraphCacheKey(pageUrl), content);
                    // read back the entry just written
                    pageDataCache.get(openGraphCacheKey(pageUrl));
                }

                if (callback != null) {
                    callback.onResult(content);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (callback != null) {
                    callback.onError("error fetching page OpenGraph data: " + error.getMessage());
                }
            }
        });
    }

    // Token cache
    public final boolean isTokenValid() {

        // A token already in memory is accepted without checking which endpoint it was issued for.
        if (token != null) {
            return true;
        }
        Context context = LemonUtilities.getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String cachedToken = pref.getString("Jicama_Token", null);
        String cachedTokenBaseUrl = pref.getString("Jicama_TokenForApiBaseUrl", "");
        int cachedTokenVersion = pref.getInt("Jicama_TokenForApiVersion", 0);
        long cachedTokenTimestamp = pref.getLong("Jicama_Token_Timestamp", 0);

        // A stored token counts only if it was saved for the current endpoint with version 1, as
        // TokenCallback writes it. On a match it is loaded into memory with its timestamp, and
        // later calls take the in-memory shortcut.
        if (cachedToken != null && cachedTokenBaseUrl.compareTo(getEndpoint()) == 0 && cachedTokenVersion == 1) {
            if (token == null) {
                token = cachedToken;
                tokenTimestamp = cachedTokenTimestamp;
            }
            return true;
        }

        return false;
    }

    /**
     * Replaces every {{TOKEN}} marker with the token, or with nothing if none is held, then
     * prepends baseUrl with no separator. For example, "/list?t={{TOKEN}}" with token "abc" and
     * base "B" gives "B/list?t=abc".
     */
    public final String buildTokenUrl(String urlWithTokenMarkup, String baseUrl) {
        String url = urlWithTokenMarkup.replace("{{TOKEN}}", token != null ? token : "");
        url = baseUrl + url;
        return url;
    }

    /**
     * Falls back to US when the default locale has no country, as with a language-only locale.
     */
    public static String getCountry() {
        String country = Locale.getDefault().getCountry();
        if (country == null || country.isEmpty()) {
            country = "US";
        }
        return country;
    }

    private boolean isCacheReady() {
        return pageDataCache != null && openedCache != null;
    }

    /**
     * Names both caches after the package and versions them by versionCode, so a new app version
     * gets fresh caches. Without package info the name stays fixed and the version is the current
     * epoch second, which changes between initializations. An exception leaves a field unset, and
     * isCacheReady, which needs both caches, then turns every cache path off.
     */
    private void initCaches() {
        try {
            Context context = LemonUtilities.getApplicationContext();
            int cacheVersion = (int) (System.currentTimeMillis() / 1000); // fallback when package info is unavailable
            String cacheName = "PuffinTV";
            try {
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                cacheName = context.getPackageName();
                cacheVersion = pinfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }
            pageDataCache = new ObjectCacheBuilder<PageOpenGraphData>(cacheName + "_PageOpenGraphData", cacheVersion, PageOpenGraphData.class).ramSize(10 * 1024 * 1024).diskSize(50 * 1024 * 1024);
            openedCache = new ObjectCacheBuilder<Boolean>(cacheName + "_SiteOpenedData", cacheVersion, Boolean.class).ramSize(1 * 1024 * 1024).diskSize(5 * 1024 * 1024);

            if (LemonUtilities.isUnsupported()) {
                return;
            }
        } catch (Exception ex) {
        }
    }
    /**
     * Without a valid token it clears pushedUrls and reports an empty list without any request, so
     * callback must then be non-null. doDelete is sent as 1 or 0. On success pushedUrls becomes
     * the returned list itself, which isPushed and DeleteUrlCallback read. On failure the list is
     * cleared.
     */
    public final void fetchUrls(boolean doDelete, final OnResultCallback<List<String>> callback) {

        if (!isTokenValid()) {
            pushedUrls = null;
            callback.onResult(new ArrayList<String>());
            return;
        }

        service.getURLs(token, doDelete ? 1 : 0, new Callback<List<String>>() {
            @Override
            public void success(List<String> urls, Response response) {
                pushedUrls = urls;
                if (callback != null) {
                    callback.onResult(urls);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                pushedUrls = null;
                if (callback != null) {
                    callback.onError("error fetching pushed URL list: " + error.getMessage());
                }
            }
        });
    }

    /**
     * Reports 0 without a request when no valid token is held; callback must be non-null on that
     * path.
     */
    public final void fetchCount(final OnResultCallback<Integer> callback) {

        if (!isTokenValid()) {
            callback.onResult(0);
            return;
        }

        service.getCount(token, new Callback<Integer>() {
            @Override
            public void success(Integer count, Response response) {

                if (callback != null) {
                    callback.onResult(count);
                }
            }

            @Override
            public void failure(RetrofitError error) {

                if (callback != null) {
                    callback.onError("error fetching pushed URL count: " + error.getMessage());
                }
            }
        });
    }

    /**
     * Answers only from the last fetched list, with no request. It is false before any successful
     * fetch and after a failed one.
     */
    public final boolean isPushed(String url) {
        if (pushedUrls == null) {
            return false;
        } else {
            return pushedUrls.contains(url);
        }
    }

}
