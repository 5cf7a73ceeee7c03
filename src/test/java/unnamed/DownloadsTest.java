/*
 * Exercises downloads end to end: tests either long-press through ShadowPuffinPage and pick items
 * from the dialog lists, or start DownloadService directly, then watch its notifications, the
 * TransferStatus events on the bus, DownloadDatabase states, the files in the public Downloads
 * directory and the paths scanned by MediaStoreStandIn. FileOrigin serves bytes from its files map
 * and records Range headers; a test that sets origin.gate counts it down once it has seen the
 * running state. await polls these observations while running the main looper, since work happens
 * on other threads. tearDown releases the gate, stops the origin, unregisters the recorder and
 * closes and clears the database singleton, so each test starts fresh.
 */
package unnamed;

import static com.fenvoro.lemonade.BrowserStart.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.widget.ListView;

import com.fenvoro.app.LemonActivity;
import com.fenvoro.download.DownloadService;
import com.fenvoro.lemonade.BrowserClient;
import com.fenvoro.lemonade.BrowserStart;
import com.fenvoro.lemonade.PuffinPage;
import com.fenvoro.puffinTV.YouTube.R;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import standin.MediaStoreStandIn;
import standin.ShadowBrowserClient;
import standin.ShadowPuffinPage;

/**
 * Downloads from a page: a saved link confirmed and downloaded with progress, cancelled from its
 * notification, resumed after a restart, an image saved, shared or sent to a cloud store, and a
 * link copied, all from the page's context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /** A 1x1 PNG. */
    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0);
    /**
     * 60000 bytes, so a stored partial of 20000 still leaves most of the file for a resumed
     * request.
     */
    private final byte[] body = new byte[60000];
    private FileOrigin origin;
    private Context context;
    private NotificationManager notifications;
    private MediaStoreStandIn mediaStore;
    private File downloads;
    private LemonActivity activity;
    private ShadowBrowserClient engine;
    private ShadowPuffinPage page;

    /** The download steps posted on the bus, as the download cards of the main menu get them. */
    public static final class StatusRecorder {
        /**
         * A copy-on-write list lets the test's loops and streams read while new statuses are
         * added.
         */
        final List<TransferStatus> seen = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onEvent(TransferStatus status) {
            seen.add(status);
        }
    }

    /**
     * Registered in setUp and unregistered in tearDown, so it only hears one test's statuses.
     */
    private final StatusRecorder statuses = new StatusRecorder();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        notifications = context.getSystemService(NotificationManager.class);
        // Registered under the "media" authority, so scans the app requests are recorded by
        // mediaStore.
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // A fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(body);
        origin = new FileOrigin();
        // Names under which the origin serves each body.
        origin.files.put("file.bin", body);
        origin.files.put("pic.png", PNG);
        BusRegistry.register(statuses);
        // The download service is instrumented (for its loadLibrary), so it reads the host's clock,
        // which starts near 0: moved on a second, the first chunk of a download shows progress.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    }

    @After
    public void tearDown() {
        if (origin.gate != null) {
            // Releases anything still waiting on the gate, for example when a test failed before
            // counting it down.
            origin.gate.countDown();
        }
        origin.stop();
        BusRegistry.unregister(statuses);
        ShadowBrowserClient.reset();
        // The helper outlives the test's database files otherwise.
        DownloadDatabase.getInstance(context).close();
        // Clears the static field so the next getInstance opens a new helper on fresh files.
        ReflectionHelpers.setStaticField(DownloadDatabase.class, "instance", null);
    }

    /** The browser, on top, showing a page of the origin, with storage permission granted. */
    private void openBrowser() {
        BrowserStart.newProcess();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Opens a page of the origin through a VIEW intent, as another app would.
        activity = BrowserStart.open(new Intent(Intent.ACTION_VIEW, Uri.parse(origin.url("page.html")))).get();
        // Shadows of the engine and of the page shown, through which tests press and read the
        // engine's answers.
        engine = Shadow.extract(BrowserClient.getInstance());
        page = Shadow.extract(TabManager.getInstance().getActivePage());
    }

    /** Polls probe, letting the main looper run, until it gives a value other than null / false. */
    private static <T> T await(Supplier<T> probe) throws InterruptedException {
        // Up to 500 rounds, each sleeping 20 ms of real time and advancing the main looper 250 ms.
        for (int i = 0; i < 500; i++) {
            T value = probe.get();
            // Accepts any non-null value except false, so the same loop serves both object and
            // Boolean probes.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        // fail throws, so the return after it is never reached.
        fail("timed out");
        return null;
    }

    /** The dialog on screen offering label, or null. */
    private static AlertDialog offering(String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog == null ? null : dialog.getListView();
        // A null dialog or a dialog without a list gives null.
        for (int i = 0; list != null && i < list.getCount(); i++) {
            if (label.equals(list.getItemAtPosition(i))) {
                return dialog;
            }
        }
        return null;
    }

    /** Picks label in the dialog on screen, once it shows. */
    private void choose(int label) throws InterruptedException {
        String text = activity.getString(label);
        // Waits for the dialog itself, since a menu may appear only after earlier work on the
        // looper.
        AlertDialog dialog = await(() -> offering(text));
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(list.getItemAtPosition(i))) {
                // Clicks every matching item; labels are expected to be unique in a dialog.
                shadowOf(dialog).clickOnItem(i);
            }
        }
        idle();
    }

    /** The notification with this title, or null. */
    private Notification notification(String title) {
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            // String.valueOf turns a missing title into "null" instead of throwing.
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return n;
            }
        }
        return null;
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** A notification showing a download's progress bar, or null. */
    private Notification progressNotification() {
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            // Both flags must hold: ongoing, and progress above 0, so a bar still at zero is not
            // counted.
            if ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0 && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0) {
                return n;
            }
        }
        return null;
    }

    /** The download service, started as the app started it. */
    private DownloadService startService() {
        // Robolectric only records the start, so the service is built and started here from the
        // very intent the app sent.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        DownloadService service = Robolectric.buildService(DownloadService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        return service;
    }

    /** Whether the bus told of download id's end, its last step (so no later test gets one of its steps). */
    private boolean finished(long id) {
        // The status carries its id as a string, so the long is converted to compare.
        return statuses.seen.stream().anyMatch(s -> s.state == DownloadDatabase.DownloadState.STATE_DONE && s.downloadId.equals(String.valueOf(id)));
    }

    private TransferStatus finished() {
        // The first completion of any download; used where only one download runs.
        for (TransferStatus status : statuses.seen) {
            if (status.state == DownloadDatabase.DownloadState.STATE_DONE) {
                return status;
            }
        }
        return null;
    }

    @Test
    public void aLinkThePageSavesIsConfirmedAndDownloadedWithProgress() throws Exception {
        openBrowser();
        // Set before the press, so the origin holds the transfer until the test releases it.
        origin.gate = new CountDownLatch(1);
        // The first argument is the link pressed and the second an image, null when there is none.
        page.longPress(origin.url("file.bin"), null);
        idle();
        choose(R.string.cmenu_save_link);

        // The engine asked where the file goes; the app takes it to the device.
        assertEquals(Arrays.asList("1 TO_LOCAL 0"), engine.downloads.answers);
        startService();
        // The transfer runs on meanwhile, so the bar is taken once it shows the last step posted.
        Notification running = await(() -> {
            Notification n = progressNotification();
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) == statuses.seen.get(statuses.seen.size() - 1).progress ? n : null;
        });
        assertEquals("file.bin", String.valueOf(running.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // Lets the transfer finish once progress was seen.
        origin.gate.countDown();

        long id = Long.parseLong(await(this::finished).downloadId);
        assertArrayEquals(body, Files.readAllBytes(new File(downloads, "file.bin").toPath()));
        assertEquals(DownloadDatabase.DownloadState.STATE_DONE, DownloadDatabase.getInstance(context).getStateCode(id));
        // Waits for the completed notification, which follows the final status.
        assertEquals(activity.getString(R.string.download_complete), text(await(() -> notification("file.bin"))));
    }

    @Test
    public void aRunningDownloadIsCancelledFromItsNotification() throws Exception {
        origin.gate = new CountDownLatch(1);
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // Starts the service directly with the extras of a new download, bypassing the page and
        // menu.
        service.onStartCommand(new Intent(context, DownloadService.class).putExtra("addNew", true)
                .putExtra("url", origin.url("file.bin")).putExtra("filename", "file.bin").putExtra("mimetype", "")
                .putExtra("server", "127.0.0.1").putExtra("id", -1L), 0, 1);
        Notification running = await(this::progressNotification);
        File file = new File(downloads, "file.bin");
        // The file exists while the download is still held at the gate.
        assertTrue(file.exists());

        // The notification's cancel action comes back to the service.
        service.onStartCommand(shadowOf(running.actions[0].actionIntent).getSavedIntent(), 0, 2);
        // Released only after the cancel has been delivered to the service.
        origin.gate.countDown();

        // Cancelling deletes the partial file and removes every notification.
        await(() -> !file.exists() && shadowOf(notifications).size() == 0);
        // The cancelled row is not among those still wanted.
        try (Cursor cursor = DownloadDatabase.getInstance(context).queryNotCanceled()) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void unfinishedDownloadsResumeWhenTheServiceStartsAgain() throws Exception {
        File file = new File(downloads, "file.bin");
        // The first 20000 bytes are already on disk, as left by an interrupted transfer.
        Files.write(file.toPath(), Arrays.copyOf(body, 20000));
        DownloadRequest unfinished = new DownloadRequest();
        unfinished.url = origin.url("file.bin");
        unfinished.filename = "file.bin";
        unfinished.path = file.getPath();
        unfinished.mimeType = "application/octet-stream";
        unfinished.rbsAddr = "127.0.0.1";
        DownloadDatabase db = DownloadDatabase.getInstance(context);
        // Stored with the size and the ETag FileOrigin gives for these exact bytes.
        long id = db.insertLocalDownload(unfinished, body.length, 1L, FileOrigin.etag(body));
        // Records the 20000 bytes already written, the point a resume starts from.
        db.updateCurrentSize(null, id, 20000);
        // One that failed earlier is taken up again too, and reads done once it is.
        origin.files.put("again.bin", body);
        File again = new File(downloads, "again.bin");
        Files.write(again.toPath(), Arrays.copyOf(body, 20000));
        unfinished.url = origin.url("again.bin");
        unfinished.filename = "again.bin";
        unfinished.path = again.getPath();
        long failed = db.insertLocalDownload(unfinished, body.length, 1L, FileOrigin.etag(body));
        db.updateCurrentSize(null, failed, 20000);
        // Reuses the same request object with a new name and path, then marks this row failed.
        db.updateState(context, failed, DownloadDatabase.DownloadState.STATE_FAILED);

        // The system restarts the sticky service without an intent.
        Robolectric.buildService(DownloadService.class).create().get().onStartCommand(null, 0, 1);

        await(() -> finished(id) && finished(failed));
        assertEquals(DownloadDatabase.DownloadState.STATE_DONE, db.getStateCode(id));
        assertEquals(DownloadDatabase.DownloadState.STATE_DONE, db.getStateCode(failed));
        // The first request seen resumes from the stored size, not from zero.
        assertEquals("bytes=20000-", origin.ranges.get(0));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertArrayEquals(body, Files.readAllBytes(again.toPath()));
        // Scans are recorded by canonical path, so the expected path is made canonical too.
        String scanned = file.getCanonicalPath();
        await(() -> mediaStore.scanned.contains(scanned));
    }

    @Test
    public void resumedDownloadsTakeATypeWithParametersOrNoneStored() throws Exception {
        origin.files.put("notes.txt", body);
        // The origin answers with a type that carries a parameter.
        origin.type = "text/plain; charset=utf-8";
        DownloadDatabase db = DownloadDatabase.getInstance(context);
        long[] ids = new long[2];
        // Each row pairs a name with the type stored for it, and the second has none.
        String[][] rows = {{"notes.txt", "text/plain"}, {"file.bin", null}};
        for (int i = 0; i < 2; i++) {
            File file = new File(downloads, rows[i][0]);
            Files.write(file.toPath(), Arrays.copyOf(body, 20000));
            DownloadRequest unfinished = new DownloadRequest();
            unfinished.url = origin.url(rows[i][0]);
            unfinished.filename = rows[i][0];
            unfinished.path = file.getPath();
            // A download that had no type from the server nor from its name is stored without.
            unfinished.mimeType = rows[i][1];
            unfinished.rbsAddr = "127.0.0.1";
            ids[i] = db.insertLocalDownload(unfinished, body.length, 1L, FileOrigin.etag(body));
            db.updateCurrentSize(null, ids[i], 20000);
        }

        // Again restarted without an intent, which has to take up both stored rows.
        Robolectric.buildService(DownloadService.class).create().get().onStartCommand(null, 0, 1);

        await(() -> finished(ids[0]) && finished(ids[1]));
        assertArrayEquals(body, Files.readAllBytes(new File(downloads, "notes.txt").toPath()));
        assertArrayEquals(body, Files.readAllBytes(new File(downloads, "file.bin").toPath()));
    }

    @Test
    public void saveImageWritesThePictureAndScansIt() throws Exception {
        openBrowser();
        // Only an image is pressed, with no link.
        page.longPress(null, origin.url("pic.png"));
        idle();
        choose(R.string.cmenu_save_image);
        // The second menu picks where the saved image goes.
        choose(R.string.cmenu_download_to_shared_storage);

        File saved = new File(downloads, "pic.png");
        String scanned = saved.getCanonicalPath();
        // Waiting for the scan means the file is complete before its bytes are checked.
        await(() -> mediaStore.scanned.contains(scanned));
        assertArrayEquals(PNG, Files.readAllBytes(saved.toPath()));
        assertEquals(activity.getString(R.string.download_complete), text(notification("pic.png")));
    }

    /** The engine may know a pressed image by its id alone; the picture then takes a default name. */
    @Test
    public void anImageWithoutASourceUrlIsSavedUnderADefaultName() throws Exception {
        openBrowser();
        // Asks the engine's shadow for the id it keeps for this image URL, through reflection.
        long imageId = ReflectionHelpers.callInstanceMethod(engine.downloads, "imageId",
                ClassParameter.from(String.class, origin.url("pic.png")));
        // Calls the page's context-menu callback directly with only the image id, so no source URL
        // reaches the app.
        ReflectionHelpers.callInstanceMethod(TabManager.getInstance().getActivePage(), "showContextMenuNativeCallback",
                ClassParameter.from(PuffinPage.ContextInfo.class, new PuffinPage.ContextInfo(null, imageId, null)));
        idle();
        choose(R.string.cmenu_save_image);
        choose(R.string.cmenu_download_to_shared_storage);

        // With no URL to take a name from, the picture is saved as download.png.
        File saved = new File(downloads, "download.png");
        String scanned = saved.getCanonicalPath();
        await(() -> mediaStore.scanned.contains(scanned));
        assertArrayEquals(PNG, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void shareImageOffersThePictureToAnotherApp() throws Exception {
        // Sharing needs the external cache directory, which needs mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openBrowser();
        page.longPress(null, origin.url("pic.png"));
        idle();
        choose(R.string.cmenu_share_image);

        Intent send = await(() -> {
            // Other activities may start first, so only an ACTION_SEND counts.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started != null && Intent.ACTION_SEND.equals(started.getAction()) ? started : null;
        });
        assertEquals("image/png", send.getType());
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture leaves through the app's file provider, named after the image.
        assertEquals(context.getPackageName() + ".fileprovider", picture.getAuthority());
        assertEquals("pic.png", picture.getLastPathSegment());
        // The picture is first copied into the external cache directory, which the shared URI
        // points at.
        assertArrayEquals(PNG, Files.readAllBytes(new File(context.getExternalCacheDir(), "pic.png").toPath()));
    }

    @Test
    public void anImageSavedToGoogleDriveGoesThroughTheServer() throws Exception {
        openBrowser();
        page.longPress(null, origin.url("pic.png"));
        idle();
        choose(R.string.cmenu_save_image);
        // Picks the cloud destination instead of shared storage.
        choose(R.string.cmenu_download_to_google_drive);

        // The notification tells where the file went and that it is there.
        String complete = activity.getString(R.string.download_complete);
        // The notification's title names the destination, and its text only reads complete at the
        // end.
        await(() -> notification("pic.png (in Google Drive)") != null
                && text(notification("pic.png (in Google Drive)")).equals(complete));
        assertEquals(Arrays.asList("1 TO_CLOUD 2"), engine.downloads.answers);
        // The engine's shadow keeps cloud uploads under a folder named for each store.
        assertArrayEquals(PNG, Files.readAllBytes(new File(new File(engine.downloads.cloudDir, "GOOGLE_DRIVE"), "pic.png").toPath()));
        assertEquals(DownloadDatabase.DownloadState.STATE_DONE, DownloadDatabase.getInstance(context).getStateCode(Long.parseLong(finished().downloadId)));
    }

    @Test
    public void copyLinkPutsTheUrlOnTheClipboard() throws Exception {
        openBrowser();
        // The link need not exist, since copying never fetches it.
        page.longPress("http://127.0.0.1/linked.html", null);
        idle();
        choose(R.string.cmenu_copy_link);

        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        // The clipboard holds exactly the pressed URL as plain text.
        assertEquals("http://127.0.0.1/linked.html", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
