package com.fenvoro.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import com.fenvoro.lemonade.LemonUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import standin.MediaStoreStandIn;
import unnamed.DownloadDatabase;
import unnamed.DownloadRequest;

/**
 * Downloads to the device: a running download cancelled from its notification, and unfinished
 * downloads resumed where they stopped when the service is started again.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private final byte[] body = new byte[60000];
    private FileOrigin origin;
    private Context context;
    private NotificationManager notifications;
    private MediaStoreStandIn mediaStore;
    private File downloads;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        LemonUtilities.setApplicationContext(context);
        notifications = context.getSystemService(NotificationManager.class);
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        new Random(7).nextBytes(body);
        origin = new FileOrigin();
        origin.files.put("file.bin", body);
    }

    @After
    public void tearDown() {
        if (origin.gate != null) {
            origin.gate.countDown();
        }
        origin.stop();
        // The helper outlives the test's database files otherwise.
        ReflectionHelpers.setStaticField(DownloadDatabase.class, "instance", null);
    }

    /** Polls probe, letting the main looper run, until it gives a value other than null / false. */
    private static <T> T await(Supplier<T> probe) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            T value = probe.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        fail("timed out");
        return null;
    }

    /** The ongoing notification of a download with its progress bar, or null. */
    private Notification progressNotification() {
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0 && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0) {
                return n;
            }
        }
        return null;
    }

    private int rows() {
        try (Cursor cursor = DownloadDatabase.getInstance(context).queryNotCanceled()) {
            return cursor.getCount();
        }
    }

    @Test
    public void aRunningDownloadIsCancelledFromItsNotification() throws Exception {
        origin.gate = new CountDownLatch(1);
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        service.onStartCommand(new Intent(context, DownloadService.class).putExtra("addNew", true)
                .putExtra("url", origin.url("file.bin")).putExtra("filename", "file.bin").putExtra("mimetype", "")
                .putExtra("server", "127.0.0.1").putExtra("id", -1L), 0, 1);
        Notification running = await(this::progressNotification);
        File file = new File(downloads, "file.bin");
        assertTrue(file.exists());

        // The notification's cancel action comes back to the service.
        Intent cancel = shadowOf(running.actions[0].actionIntent).getSavedIntent();
        service.onStartCommand(cancel, 0, 2);
        origin.gate.countDown();

        await(() -> !file.exists() && shadowOf(notifications).size() == 0);
        assertEquals(0, rows());
    }

    @Test
    public void unfinishedDownloadsResumeWhenTheServiceStartsAgain() throws Exception {
        File file = new File(downloads, "file.bin");
        Files.write(file.toPath(), Arrays.copyOf(body, 20000));
        DownloadRequest unfinished = new DownloadRequest();
        unfinished.url = origin.url("file.bin");
        unfinished.filename = "file.bin";
        unfinished.path = file.getPath();
        unfinished.mimeType = "application/octet-stream";
        unfinished.rbsAddr = "127.0.0.1";
        DownloadDatabase db = DownloadDatabase.getInstance(context);
        long id = db.insertLocalDownload(unfinished, body.length, 1L, FileOrigin.etag(body));
        db.updateCurrentSize(null, id, 20000);

        // The system restarts the sticky service without an intent.
        Robolectric.buildService(DownloadService.class).create().get().onStartCommand(null, 0, 1);

        await(() -> db.getStateCode(id) == DownloadDatabase.DownloadState.STATE_DONE);
        assertEquals("bytes=20000-", origin.ranges.get(0));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        String scannedPath = file.getCanonicalPath();
        await(() -> mediaStore.scanned.contains(scannedPath));
        assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
