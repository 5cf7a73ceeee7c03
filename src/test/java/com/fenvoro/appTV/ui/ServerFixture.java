/*
 * Prepares a clean state for each main-menu test. It clears the client, download database and
 * search-launch singletons, marks the next browser start as a new process, selects the dev server,
 * writes a site list and serves it, then starts the browser with a MAIN intent. Tests use server,
 * hostController and host, wait for replies with await(), and call close() afterwards.
 */
package com.fenvoro.appTV.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fenvoro.app.LemonActivity;
import com.fenvoro.appTV.data.JicamaClient;
import com.fenvoro.lemonade.BrowserStart;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.LocalServer;
import standin.ShadowBrowserClient;
import unnamed.DownloadDatabase;

/**
 * What the main-menu tests share: the local server stand-in on 127.0.0.1 with a site list, the
 * "server" preference that makes JicamaClient use its http endpoint (which reaches the stand-in
 * through -Dhttp.proxyHost), and the browser (LemonActivity, on the engine stand-in) started as
 * the launcher starts it, which then opens the main menu.
 */
final class ServerFixture {
    final LocalServer server;
    final ActivityController<LemonActivity> hostController;
    final LemonActivity host;

    ServerFixture(File dir) throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        // Each test is a new process: no client, download list or launch left from another.
        ReflectionHelpers.setStaticField(JicamaClient.class, "instance", null);
        ReflectionHelpers.setStaticField(DownloadDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(TVSearchActivity.class, "launching", false);
        BrowserStart.newProcess();
        // commit() is synchronous, so the choice is stored before the browser starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server", "dev").commit();

        File siteList = new File(dir, "sitelist.json");
        // The default entry has one empty category. The US entry has News with two sites and Video
        // with one, each with an ARGB hex color.
        Files.write(siteList.toPath(), ("{\"default\": [{\"category\": \"Everything\", \"sites\": []}],"
                + " \"US\": [{\"category\": \"News\", \"sites\": ["
                + "{\"title\": \"DN\", \"url\": \"http://news.example/\", \"description\": \"Daily News\", \"color\": \"#FF336699\"},"
                + "{\"title\": \"WX\", \"url\": \"http://weather.example/\", \"description\": \"Weather\", \"color\": \"#FF339966\"}]},"
                + " {\"category\": \"Video\", \"sites\": ["
                + "{\"title\": \"TV\", \"url\": \"http://video.example/\", \"description\": \"Videos\", \"color\": \"#FF993366\"}]}]}")
                .getBytes(StandardCharsets.UTF_8));
        server = new LocalServer(siteList);
        server.routeHttp();
        // Started last, so the preference, site list and routing are all in place when the browser
        // starts.
        hostController = Robolectric.buildActivity(LemonActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        host = hostController.get();
    }

    void close() {
        server.close();
        // Shuts the server down and clears the client shadow's static state.
        ShadowBrowserClient.reset();
    }

    /**
     * Runs the main looper (its clock 10 ms a step) until the condition holds; answers come from
     * the server's threads.
     */
    static void await(BooleanSupplier condition) {
        // Unlike SearchScreenTest.await, each round also moves the looper's clock 10 ms forward,
        // so delayed posts become due while the server's threads answer.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
