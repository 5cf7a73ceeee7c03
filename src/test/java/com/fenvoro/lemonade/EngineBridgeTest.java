/*
 * Checks the device side of the client's exchanges with the browser engine. start() clears the
 * data-usage tracker and launches the browser, then reaches the engine's shadow through the client
 * singleton. The tests drive traffic and the clipboard through that shadow, and feed lifecycle
 * changes through the controller. They then read back the results: the shadow's fields, the device
 * clipboard, the DataUsageLogger preferences and the JSON replies to data-savings queries.
 */
package com.fenvoro.lemonade;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fenvoro.app.LemonActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import standin.ShadowBrowserClient;
import unnamed.DataUsageTracker;

/**
 * What the engine and the device share through the client: the clipboard both ways, the user's
 * settings, and the data-savings counts the engine's pages ask for.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineBridgeTest {
    private ActivityController<LemonActivity> controller;
    private LemonActivity activity;
    private BrowserClient client;
    private ShadowBrowserClient engine;

    @Before
    public void start() {
        // A fresh process: the tracker starts from the engine's first counts.
        ReflectionHelpers.setStaticField(DataUsageTracker.class, "instance", null);
        // start() also drains the main menu's launch, leaving the browser resumed.
        controller = BrowserStart.start();
        activity = controller.get();
        client = BrowserClient.getInstance();
        engine = Shadow.extract(client);
    }

    @After
    public void stop() {
        ShadowBrowserClient.reset();
    }

    @Test
    public void clipboardSyncsBothWays() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The device's clip reaches the engine once the main looper runs.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "copied on the TV"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("copied on the TV", engine.clipboardText);

        // The engine's write reaches the device clipboard at once, without idling.
        client.onWriteClipboard("http://page.example/", null);
        assertEquals("http://page.example/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void settingsReachTheEngine() {
        // apply() updates the in-memory preferences immediately, so loadSettings sees the new
        // values.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("enable_ad_blocker", true).putBoolean("enable_do_not_track", true).apply();

        client.loadSettings();

        // enable_ad_blocker reaches the engine as AdBlocker, and enable_do_not_track as DNT.
        assertEquals(Boolean.TRUE, engine.settings.get("AdBlocker"));
        assertEquals(Boolean.TRUE, engine.settings.get("DNT"));
    }

    @Test
    public void dataSavingsAddUpPerDayAndMonth() throws Exception {
        String today = day(0);
        String yesterday = day(-1);
        // Yesterday's stored counts: 100 on the client key and 400 on the server key.
        logger().edit().putLong("log_data_client_used_date_" + yesterday, 100)
                .putLong("log_data_server_used_date_" + yesterday, 400).apply();

        // The app records the engine's counts each time it goes to the background.
        engine.addTraffic(1000, 5000);
        // Each pause records the engine's counts; the first addTraffic argument ends up as
        // DownloadBytes and the second as OriginalBytes.
        controller.pause().resume();
        engine.addTraffic(500, 2000);
        controller.pause().resume();

        JSONObject todayOnly = new JSONObject(client.onReceiveWebMessageNativeCallback(
                "QueryDataSavingsSummary;start_date=" + today + ";end_date=" + today));
        // Today's totals: 5000 + 2000 = 7000 original bytes and 1000 + 500 = 1500 downloaded.
        assertEquals(7000, todayOnly.getLong("OriginalBytes"));
        assertEquals(1500, todayOnly.getLong("DownloadBytes"));
        JSONObject both = new JSONObject(client.onReceiveWebMessageNativeCallback(
                "QueryDataSavingsSummary;start_date=" + yesterday + ";end_date=" + today));
        // Adding yesterday gives 7000 + 400 = 7400 and 1500 + 100 = 1600.
        assertEquals(7400, both.getLong("OriginalBytes"));
        assertEquals(1600, both.getLong("DownloadBytes"));
        JSONArray days = new JSONArray(client.onReceiveWebMessageNativeCallback(
                "QueryDataSavingsDetails;start_date=" + yesterday + ";end_date=" + today));
        // One entry per day, for yesterday and today.
        assertEquals(2, days.length());
        // The month totals hold only what the app recorded (1500 and 7000), not the daily keys
        // written here by hand.
        assertEquals(1500, logger().getLong("log_data_client_used_this_month_long", 0));
        assertEquals(7000, logger().getLong("log_data_server_used_this_month_long", 0));
    }

    @Test
    public void oldIntCountsCarryIntoTheMonthTotals() {
        // Marks the stored counts as belonging to the current month.
        logger().edit().putInt("log_month", Calendar.getInstance().get(Calendar.MONTH))
                .putInt("log_data_client_used_this_month", 300)
                .putInt("log_data_server_used_this_month", 900)
                // As left by the version that kept only the int counts.
                .remove("log_data_client_used_this_month_long")
                .remove("log_data_server_used_this_month_long").apply();

        engine.addTraffic(100, 400);
        controller.pause();

        // A single pause carries the int counts into the long totals along with the new traffic:
        // 300 + 100 = 400 and 900 + 400 = 1300.
        assertEquals(400, logger().getLong("log_data_client_used_this_month_long", 0));
        assertEquals(1300, logger().getLong("log_data_server_used_this_month_long", 0));
    }

    private SharedPreferences logger() {
        return activity.getSharedPreferences("DataUsageLogger", Context.MODE_PRIVATE);
    }

    private static String day(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, offset);
        // The English locale keeps the digits ASCII whatever the default locale is, so the string
        // matches the date suffix of the stored keys and the query dates.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(cal.getTime());
    }
}
