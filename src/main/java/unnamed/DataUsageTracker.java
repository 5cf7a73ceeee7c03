/*
 * Accumulates the native browser's byte counters into a private SharedPreferences file named
 * DataUsageLogger, keeping one running total for the current month and one pair of keys per day,
 * named with a yyyy-MM-dd suffix. update() turns the counters read by gcdu() and gsdu() into
 * increases over the values it read on its previous call. It adds those increases to the stored
 * month and day totals when they still belong to the current month and date, then writes
 * everything back. querySummary and queryDetails read the per-day client keys back, keep those
 * that isDateInRange accepts, and return JSON: either one summed object or an array with one
 * object per day. The flush baselines live in the single instance from getInstance(), so only
 * repeated calls on that instance measure increases.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvoro.lemonade.BrowserClient;
import com.fenvoro.lemonade.LemonUtilities;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class tracks data usage per day / month.
 */
public class DataUsageTracker {

    static {
        LOGTAG = DataUsageTracker.class.getCanonicalName();
    }
    /**
     * These hold the native counters read on the last update(). savedBytes and serverBytesTotal
     * hold this month's stored totals, not session values.
     */
    public long cumulativeClientBytes = 0;
    /**
     * Month server total minus month client total, set on each update(); for example 5000 server
     * bytes and 3000 client bytes give 2000.
     */
    public long savedBytes = 0;
    public long serverBytesTotal = 0;
    /**
     * Counter values read on the previous update(), used as baselines. They start at 0, so the
     * first update() in a process counts the whole of the counter as new usage.
     */
    private long lastFlushedClientBytes = 0;
    private long lastFlushedServerBytes = 0;
    private static final String LOGTAG;
    private static DataUsageTracker instance;

    /**
     * Creates the instance lazily on the first call and returns that same object afterwards, so
     * the flush baselines carry over from one update() to the next.
     */
    public static DataUsageTracker getInstance() {
        if (instance == null)
            instance = new DataUsageTracker();

        return instance;
    }

    /**
     * Read data usage from native browser and store in Android SharedPreference.
     */
    public final void update() {
        SharedPreferences sharedPref = LemonUtilities.getApplicationContext().getSharedPreferences("DataUsageLogger", Context.MODE_PRIVATE);
        // Copy the old int counters to the long keys of the same file, where the totals are read
        if (sharedPref.getLong("log_data_client_used_this_month_long", -1) == -1) {
            // This runs only while the long month key is absent, which getLong reports as -1. Int
            // values of 0 or less are not copied. The final write in update() always stores the
            // long keys, so after one full call this block is skipped.
            SharedPreferences.Editor editor = sharedPref.edit();
            int intLogDataClientUsedThisMonth = sharedPref.getInt("log_data_client_used_this_month", 0);
            int intLogDataServerUsedThisMonth = sharedPref.getInt("log_data_server_used_this_month", 0);
            if (intLogDataClientUsedThisMonth > 0)
                editor.putLong("log_data_client_used_this_month_long", intLogDataClientUsedThisMonth);
            if (intLogDataServerUsedThisMonth > 0)
                editor.putLong("log_data_server_used_this_month_long", intLogDataServerUsedThisMonth);
            editor.apply();
        }

        // Get current usage data from native.
        cumulativeClientBytes = BrowserClient.getInstance() == null ? 0 : BrowserClient.getInstance().gcdu();
        long serverUsedSession = BrowserClient.getInstance() == null ? 0L : BrowserClient.getInstance().gsdu();

        // An increase is the current counter minus its baseline, for example 1500 - 1000 = 500. A
        // counter of 0 gives an increase of 0 instead of a difference against the baseline.
        long clientIncreased = cumulativeClientBytes > 0 ? cumulativeClientBytes - lastFlushedClientBytes : 0;
        long serverIncreased = serverUsedSession > 0 ? serverUsedSession - lastFlushedServerBytes : 0;

        SharedPreferences logDataSharedPreferences = LemonUtilities.getApplicationContext().getSharedPreferences("DataUsageLogger", Context.MODE_PRIVATE);
        int logMonth = logDataSharedPreferences.getInt("log_month", -1);
        String logDate = logDataSharedPreferences.getString("log_date", "");

        // These defaults are the result when the stored month or date no longer matches: the total
        // then restarts from this call's increase alone, and the older stored values are not
        // added.
        long logDataClientUsedMonth = clientIncreased;
        long logDataServerUsedMonth = serverIncreased;
        long logDataClientUsedDate = clientIncreased;
        long logDataServerUsedDate = serverIncreased;
        long storedClientUsedMonth;
        long storedServerUsedMonth;
        long storedClientUsedDate;
        long storedServerUsedDate;

        Calendar cal = Calendar.getInstance();
        // Cumulate this month usage
        int currentMonth = cal.get(Calendar.MONTH);
        // Calendar.MONTH counts from 0 for January; this value is also the one saved under
        // log_month below.
        if (logMonth == currentMonth) {
            storedClientUsedMonth = logDataSharedPreferences.getLong("log_data_client_used_this_month_long", 0);
            storedServerUsedMonth = logDataSharedPreferences.getLong("log_data_server_used_this_month_long", 0);
            logDataClientUsedMonth = storedClientUsedMonth + clientIncreased;
            logDataServerUsedMonth = storedServerUsedMonth + serverIncreased;
        }

        // Cumulate this date usage
        DateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String currentDate = sdfDate.format(cal.getTime());
        // Each day has its own pair of keys, so a stored day total is added to only while log_date
        // still names today; keys of earlier days are left in the file for the query methods.
        if (logDate.equalsIgnoreCase(currentDate)) {
            storedClientUsedDate = logDataSharedPreferences.getLong("log_data_client_used_date_" + currentDate, 0);
            storedServerUsedDate = logDataSharedPreferences.getLong("log_data_server_used_date_" + currentDate, 0);
            logDataClientUsedDate = storedClientUsedDate + clientIncreased;
            logDataServerUsedDate = storedServerUsedDate + serverIncreased;
        }

        StringBuilder message = new StringBuilder("serverUsedSession=").append(serverUsedSession).append(" clientUsedSession=").append(cumulativeClientBytes);
        message.append(" mServerUsedSessionFlushed=").append(lastFlushedServerBytes).append(" mDataUsedSessionFlushed=").append(lastFlushedClientBytes);
        message.append(" serverIncreased=").append(serverIncreased).append(" clientIncreased=").append(clientIncreased);
        message.append(" logDataServerUsedMonth=").append(logDataServerUsedMonth).append(" logDataClientUsedMonth=").append(logDataClientUsedMonth);
        message.append(" logDataServerUsedDate=").append(logDataServerUsedDate).append(" logDataClientUsedDate=").append(logDataClientUsedDate).append(" date=").append(currentDate).toString();
        // The baselines take the raw counters, including 0 when no client exists, so the next call
        // measures only bytes added after this point.
        lastFlushedClientBytes = cumulativeClientBytes;
        lastFlushedServerBytes = serverUsedSession;
        savedBytes = logDataServerUsedMonth - logDataClientUsedMonth;

        serverBytesTotal = logDataServerUsedMonth;
        // Totals go to the DataUsageLogger file, like the copy above.
        sharedPref = logDataSharedPreferences;

        // All six values go in one editor and one apply(), so later reads through this preferences
        // object see the new month, date and totals together.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("log_month", currentMonth);
        editor.putLong("log_data_client_used_this_month_long", logDataClientUsedMonth);
        editor.putLong("log_data_server_used_this_month_long", logDataServerUsedMonth);
        editor.putString("log_date", currentDate);
        editor.putLong("log_data_client_used_date_" + currentDate, logDataClientUsedDate);
        editor.putLong("log_data_server_used_date_" + currentDate, logDataServerUsedDate);
        editor.apply();
    }

    /**
     * Parses a yyyy-MM-dd string and checks it against inclusive bounds. A null bound leaves that
     * side open, and a string that fails to parse counts as out of range.
     */
    private static boolean isDateInRange(String theDate, Date startDate, Date endDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        try {
            Date date = sdf.parse(theDate);
            return ((startDate == null || !date.before(startDate)) && (endDate == null || !date.after(endDate)));
        } catch (ParseException e) {
            return false;
        }
    }
    /**
     * Sums every per-day entry in range. OriginalBytes is the sum of the server keys and
     * DownloadBytes the sum of the client keys. A day is found only through its client key, and a
     * missing server key adds 0.
     */
    public static String querySummary(Date startDate, Date endDate) {
        new StringBuilder("querySummaryFrom startDate=").append(startDate).append(" endDate=").append(endDate);
        JSONObject json = new JSONObject();

        SharedPreferences sharedPref = LemonUtilities.getApplicationContext().getSharedPreferences("DataUsageLogger", Context.MODE_PRIVATE);
        Map<String, ?> allEntries = sharedPref.getAll();
        long originalBytes = 0;
        long downloadBytes = 0;
        for (Map.Entry<String, ?> entry : allEntries.entrySet())
            if (entry.getKey().startsWith("log_data_client_used_date_")) {
                // Everything after the key prefix is the date that update() appended to the key.
                String date = entry.getKey().substring(entry.getKey().indexOf("log_data_client_used_date_") + "log_data_client_used_date_".length());
                if (isDateInRange(date, startDate, endDate)) {
                    // getAll() yields plain Objects, so the stored long value is read back through
                    // its string form.
                    long clientBytes = Long.parseLong(entry.getValue().toString());
                    long serverBytes = sharedPref.getLong("log_data_server_used_date_" + date, 0);
                    originalBytes += serverBytes;
                    downloadBytes += clientBytes;
                }
            }
        try {
            json.put("OriginalBytes", originalBytes);
            json.put("DownloadBytes", downloadBytes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new StringBuilder("querySummaryFrom=").append(json.toString());
        return json.toString();
    }

    /**
     * Builds one JSON object per day in range, with the same key matching as querySummary; the
     * days are not sorted and follow the iteration order of the map from getAll().
     */
    public static String queryDetails(Date startDate, Date endDate) {
        new StringBuilder("queryDetailsFrom startDate=").append(startDate).append(" endDate=").append(endDate);
        JSONArray days = new JSONArray();

        SharedPreferences sharedPref = LemonUtilities.getApplicationContext().getSharedPreferences("DataUsageLogger", Context.MODE_PRIVATE);
        Map<String, ?> allEntries = sharedPref.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet())
            if (entry.getKey().startsWith("log_data_client_used_date_")) {
                String date = entry.getKey().substring(entry.getKey().indexOf("log_data_client_used_date_") + "log_data_client_used_date_".length());
                if (isDateInRange(date, startDate, endDate)) {
                    long clientBytes = Long.parseLong(entry.getValue().toString());
                    long originalBytes = sharedPref.getLong("log_data_server_used_date_" + date, 0);
                    JSONObject json = new JSONObject();
                    try {
                        json.put("Date", date);
                        json.put("OriginalBytes", originalBytes);
                        json.put("DownloadBytes", clientBytes);
                        days.put(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        new StringBuilder("queryDetailsFrom=").append(days.toString());
        return days.toString();
    }
}
