package com.fenvoro.appTV.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fenvoro.appTV.data.JicamaClient;
import com.fenvoro.lemonade.BrowserClient;
import com.fenvoro.lemonade.LemonUtilities;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import standin.LocalServer;
import standin.ShadowBrowserClient;
import unnamed.HistoryManager;

/**
 * What the main-menu tests share: a host activity with the engine client (the stand-in), the
 * local server stand-in on 127.0.0.1 with its site list, and the "server" preference that makes
 * JicamaClient use its http endpoint, which reaches the stand-in through -Dhttp.proxyHost.
 */
final class ServerFixture {
    final Activity host;
    final LocalServer server;

    ServerFixture(File dir) throws IOException {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        LemonUtilities.setApplicationContext(host.getApplicationContext());
        BrowserClient.getOrCreate(host, null, (BrowserClient.ClientCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {BrowserClient.ClientCallbacks.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null),
                "key", false);
        HistoryManager.init(host.getApplicationContext());
        // JicamaClient is a process singleton; each test is a new process.
        ReflectionHelpers.setStaticField(JicamaClient.class, "instance", null);
        PreferenceManager.getDefaultSharedPreferences(host).edit().putString("server", "dev").commit();

        File siteList = new File(dir, "sitelist.json");
        Files.write(siteList.toPath(), ("{\"default\": [{\"category\": \"Everything\", \"sites\": []}],"
                + " \"US\": [{\"category\": \"News\", \"sites\": ["
                + "{\"title\": \"DN\", \"url\": \"http://news.example/\", \"description\": \"Daily News\", \"color\": \"#FF336699\"},"
                + "{\"title\": \"WX\", \"url\": \"http://weather.example/\", \"description\": \"Weather\", \"color\": \"#FF339966\"}]},"
                + " {\"category\": \"Video\", \"sites\": ["
                + "{\"title\": \"TV\", \"url\": \"http://video.example/\", \"description\": \"Videos\", \"color\": \"#FF993366\"}]}]}")
                .getBytes(StandardCharsets.UTF_8));
        server = new LocalServer(siteList);
        server.routeHttp();
    }

    void close() {
        server.close();
        ShadowBrowserClient.reset();
    }

    /** Runs the main looper until the condition holds (answers come from the server's threads). */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
