/*
 * Each test starts LemonActivity through BrowserStart.start and drives it the way the app would be
 * driven: a feature URI sent as a new intent, CrashReporter.showCrashDialogs on a minidump left in
 * the files directory, or a permission request answered later. The HTTPS proxy system properties
 * and the default SSL socket factory belong to the whole JVM, not to one test. The crash tests
 * change them, so startActivity saves the factory first and clearProxy puts everything back after
 * every test, together with ShadowBrowserClient.reset.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fenvoro.app.LemonActivity;
import com.fenvoro.lemonade.BrowserClient;
import com.fenvoro.lemonade.BrowserStart;
import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.puffinTV.YouTube.R;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CrashUploadHandler;
import standin.LocalServer;
import standin.ShadowBrowserClient;
import standin.TlsTunnel;

/**
 * Connection-log export, crash-report upload and runtime permissions, through the main activity.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards; it holds the reports
     * folder and sites.json, and its root is handed to TlsTunnel.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Kept, not just the activity, so a test can deliver a new intent to the running activity with
     * newIntent.
     */
    private ActivityController<LemonActivity> controller;
    private LemonActivity activity;
    /**
     * The default factory is static for the whole JVM, so the one replaced in
     * crashDumpIsUploadedAndThenRemoved must be put back or every later HTTPS connection would
     * keep using the tunnel.
     */
    private SSLSocketFactory savedFactory;

    @Before
    public void startActivity() {
        // Captured before the test body can replace it.
        savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        controller = BrowserStart.start();
        activity = controller.get();
    }

    @After
    public void clearProxy() {
        ShadowBrowserClient.reset();
        // Left set, these would route the next test's HTTPS connections to a port that is already
        // closed.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
    }

    @Test
    public void connectionLogIsSavedWhereTheDialogSays() throws Exception {
        // Granted up front so the save goes ahead without a runtime permission prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Whatever dialog is already showing is remembered, so the wait below can look for a
        // different object rather than just any dialog.
        final AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("puffin-feature://save_log")));
        // The log is written and the dialog shown after newIntent returns, so the test polls for
        // the new dialog instead of checking at once.
        BrowserStart.waitFor(() -> ShadowDialog.getLatestDialog() != before);

        String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        // The dialog's message puts the file path on its second line, so the text after the first
        // line break is taken as the path.
        String path = message.split("\n")[1];
        assertEquals(new File(Environment.getExternalStorageDirectory(), "puffin.log").getAbsolutePath(), path);
        // The file must hold exactly the bytes BrowserClient.getInstance().gcle() returns, byte
        // for byte.
        assertArrayEquals(BrowserClient.getInstance().gcle(), Files.readAllBytes(new File(path).toPath()));
        // At least one connection-state entry must appear in that log.
        assertTrue(new String(Files.readAllBytes(new File(path).toPath())).contains("state connected"));
    }

    /** The JDK's own TLS serves the upload, as it does on a device without Conscrypt. */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void crashDumpIsUploadedAndThenRemoved() throws Exception {
        // CrashUploadHandler writes each upload it receives under this folder.
        File reports = temp.newFolder("reports");
        // try-with-resources closes the tunnel first and then the server, even when an assertion
        // fails.
        try (LocalServer server = new LocalServer(temp.newFile("sites.json"));
                TlsTunnel tunnel = new TlsTunnel(server.address(), temp.getRoot(), "rink.hockeyapp.net")) {
            // The crash upload path is served by a handler that stores every form part as a file.
            server.handle("/crashes/upload", new CrashUploadHandler(reports));
            // Connections the app opens through HttpsURLConnection use the tunnel's client factory
            // from here on; clearProxy restores the saved one.
            HttpsURLConnection.setDefaultSSLSocketFactory(tunnel.clientSocketFactory());
            System.setProperty("https.proxyHost", "127.0.0.1");
            // The JDK's HTTPS connections read these standard proxy properties, so the upload goes
            // to the tunnel's port on loopback.
            System.setProperty("https.proxyPort", String.valueOf(tunnel.getPort()));
            final File dump = writeDump();

            // writeDump set always_send_crash_reports, so this call is expected to upload the dump
            // without waiting on a dialog answer.
            CrashReporter.showCrashDialogs(activity);
            // The dump file disappearing is taken as the sign that the upload has finished.
            BrowserStart.waitFor(() -> !dump.exists());

            // The handler numbers reports from 1 for each new instance, and the folder comes from
            // the app id in the request path, so the first upload lands in "<app id>/1".
            File report = new File(reports, AppInfo.getAppId(activity) + "/1");
            assertEquals("MINIDUMP", new String(Files.readAllBytes(new File(report, "a.dmp").toPath())));
            // trim drops any line end left after the userID field's value.
            assertEquals(LemonUtilities.getDeviceId(),
                    new String(Files.readAllBytes(new File(report, "userID").toPath())).trim());
            // No trace files may be left behind in the files directory once the upload is done.
            assertEquals(0, activity.getFilesDir().list((d, n) -> n.endsWith(".faketrace")).length);
        }
    }

    @Test
    public void crashDumpIsKeptWhenTheUploadFails() throws Exception {
        // Port 0 takes any free loopback port, and the backlog of 1 is enough for the single
        // upload connection.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
            File dump = writeDump();

            // The upload goes on in the background while the test serves as the proxy below.
            CrashReporter.showCrashDialogs(activity);
            // The proxy hangs up on the upload, as a broken network would.
            proxy.setSoTimeout(10000);
            // setSoTimeout makes accept throw after 10 s if nothing connects, so the test fails
            // instead of hanging. Closing the accepted socket at once breaks the upload.
            proxy.accept().close();
            // Gives the failed upload 200 ms to finish before the dump is checked.
            Thread.sleep(200);

            // The dump must survive a failed upload so it can be sent again later.
            assertTrue(dump.exists());
        }
    }

    /** A minidump as the engine leaves it, with always-send chosen earlier. */
    private File writeDump() throws Exception {
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the crash reporter sees the flag right away.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("always_send_crash_reports", true).apply();
        // The name a.dmp is also the file name the upload test later looks for among the stored
        // parts.
        File dump = new File(activity.getFilesDir(), "a.dmp");
        Files.write(dump.toPath(), "MINIDUMP".getBytes());
        return dump;
    }

    @Test
    public void deniedPermissionReachesItsCallback() {
        new AppUpdater(activity, "9.9", true).start();
        // The request code is read back from the shadow so the reply below matches the updater's
        // pending request.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;

        // The denial comes in through the activity, which has to pass it on to the callback that
        // was waiting for it.
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Runs the work the callback posted to the main looper, such as the toast.
        shadowOf(Looper.getMainLooper()).idle();

        // The updater's callback gives up on the download.
        assertEquals(activity.getString(R.string.download_unsuccessful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachPendingRequestKeepsItsOwnCode() {
        // Filled in the order the callbacks run, so results.get(0) is the first answer delivered.
        final List<String> results = new ArrayList<String>();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // A plain activity gives a second request from a different activity, with its own pending
        // code.
        Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionHelper.requestPermissions(activity, storage, grants -> results.add("browser " + grants[0]));
        int first = shadowOf(activity).getLastRequestedPermission().requestCode;
        PermissionHelper.requestPermissions(menu, storage, grants -> results.add("menu " + grants[0]));
        int second = shadowOf(menu).getLastRequestedPermission().requestCode;

        activity.onRequestPermissionsResult(first, storage, new int[]{PackageManager.PERMISSION_DENIED});
        // The plain Activity does not pass results on, so the second answer goes straight to
        // PermissionHelper. If the two codes were the same, the wrong callback would fire or one
        // would fire twice.
        PermissionHelper.onPermissionResult(second, new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals("browser " + PackageManager.PERMISSION_DENIED, results.get(0));
        assertEquals("menu " + PackageManager.PERMISSION_GRANTED, results.get(1));
    }
}
