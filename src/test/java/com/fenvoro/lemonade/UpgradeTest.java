/*
 * Tests the upgrade dialogs raised by BrowserClient's onSuggestUpgradeNativeCallback and
 * onRequireUpgradeNativeCallback, and the download their positive button starts. start wires a
 * LocalServer with an UpdateHandler serving from a temporary "updates" folder, opens the activity,
 * sets the "server" preference, grants storage permission and creates the Download directory, all
 * before any callback fires. Whether the download succeeds depends only on whether the test put a
 * package file in that folder. stop resets the shadowed client and closes the server so nothing
 * carries into the next test.
 */
package com.fenvoro.lemonade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.fenvoro.app.LemonActivity;
import com.fenvoro.puffinTV.YouTube.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.LocalServer;
import standin.ShadowBrowserClient;
import standin.UpdateHandler;

/**
 * The engine's upgrade prompts as the TV controller shows them, and the in-app update download
 * from the update server stand-in (reached as the dev server, through -Dhttp.proxyHost).
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * The address handed to both upgrade callbacks.
     */
    private static final String UPGRADE_URL = "http://dev.example/upgrade";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private LocalServer server;
    private File updates;
    private LemonActivity activity;
    private BrowserClient client;

    @Before
    public void start() throws Exception {
        // The folder UpdateHandler serves from; tests drop the package file here.
        updates = temp.newFolder("updates");
        server = new LocalServer(temp.newFile("sites.json"));
        server.handle("/update/api/download.php", new UpdateHandler(updates));
        server.routeHttp();

        activity = BrowserStart.start().get();
        // A set "server" preference selects the dev endpoints.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("server", "127.0.0.1").apply();
        // Granted before any dialog so the download can write to external storage.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The Download directory must exist before a download writes into it.
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        client = BrowserClient.getInstance();
    }

    @After
    public void stop() {
        ShadowBrowserClient.reset();
        server.close();
    }

    private static AlertDialog latest() {
        // Idles the main looper first, so a dialog the callback posted is already showing.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void suggestedUpgradeOffersTheUpdateAndCancelDeclinesIt() {
        // The version string appears in the offer's message.
        client.onSuggestUpgradeNativeCallback("9.1", UPGRADE_URL);
        AlertDialog offer = latest();
        assertEquals(activity.getString(R.string.suggestUpgrade_dialog_title), shadowOf(offer).getTitle().toString());
        assertTrue(shadowOf(offer).getMessage().toString().contains("9.1"));

        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // No new dialog replaced the offer; it was only dismissed.
        assertSame(offer, latest());
        assertFalse(offer.isShowing());
        // Declining starts no activity, so no installer opens.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void requiredUpgradeInsists() throws Exception {
        client.onRequireUpgradeNativeCallback("9.2", UPGRADE_URL);
        AlertDialog demand = latest();
        assertEquals(activity.getString(R.string.requireUpgrade_dialog_title), shadowOf(demand).getTitle().toString());
        // The demand cannot be dismissed by back or by an outside touch.
        assertFalse(shadowOf(demand).isCancelable());
        // The decline button exists but is hidden.
        assertEquals(View.GONE, demand.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        // No update is kept for this app, so the download fails, and the demand comes back.
        demand.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final String failed = activity.getString(R.string.download_unsuccessful);
        // The download runs off the main thread, so this waits until the failure toast appears.
        BrowserStart.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        AlertDialog again = latest();
        // After a failure the demand returns as a new dialog, titled with the failure and still
        // not cancelable.
        assertEquals(activity.getString(R.string.download_unsuccessful), shadowOf(again).getTitle().toString());
        assertFalse(shadowOf(again).isCancelable());
    }

    @Test
    public void updateDownloadOpensTheInstaller() throws Exception {
        byte[] apk = "PK update package".getBytes();
        // Named after the package, so the update download finds it.
        Files.write(new File(updates, activity.getPackageName() + ".apk").toPath(), apk);
        client.onSuggestUpgradeNativeCallback("9.3", UPGRADE_URL);
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A one-element array lets the lambda store the intent it finds.
        final Intent[] installer = new Intent[1];
        BrowserStart.waitFor(() -> (installer[0] = shadowOf(activity).getNextStartedActivity()) != null);

        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        // The installer gets a content URI from the app's file provider, not a plain file path.
        assertEquals(activity.getPackageName() + ".fileprovider", installer[0].getData().getAuthority());
        // The package is kept in the app's own files, which no other app can rewrite.
        File saved = new File(activity.getFilesDir(), "PuffinUpdate.apk");
        // The URI points at the copy saved in the app's files directory.
        assertTrue(installer[0].getData().getPath().endsWith(saved.getPath()));
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));

        // The offer stays until the user declines it, which the engine hears.
        AlertDialog offer = latest();
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow counts declines, and exactly one reached the engine.
        assertEquals(1, ((ShadowBrowserClient) Shadow.extract(client)).upgradesDeclined);
    }
}
