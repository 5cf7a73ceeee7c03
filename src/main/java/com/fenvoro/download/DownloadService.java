/*
 * Runs file downloads in a background service. Each request becomes a DownloadTask on a
 * four-thread pool that fetches over HTTP, through a native proxy shared per server address and
 * port when it supplies a URL, resumes with a Range header, and writes into the target file.
 * onStartCommand marks cancels, queues a new request built from intent extras, or, when nothing is
 * queued, reloads unfinished rows from DownloadDatabase. Tasks record progress in the database,
 * post TransferStatus events on BusRegistry and update a notification whose Cancel action returns
 * to onStartCommand. The shared downloads list is locked by both sides, and whoever empties it
 * stops the service.
 */
package com.fenvoro.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.fenvoro.app.LemonActivity;
import com.fenvoro.lemonade.DownloadProxy;
import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.puffinTV.YouTube.R;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.BusRegistry;
import unnamed.DownloadDatabase;
import unnamed.DownloadRequest;
import unnamed.NotificationChannelCreator;
import unnamed.TransferStatus;

public class DownloadService extends Service {

    private static final String LOGTAG = DownloadService.class.getCanonicalName();

    private Handler mHandler;
    private NotificationManager notificationManager;
    /**
     * Four pool threads bound how many downloads stream at once; further tasks wait in the
     * executor's queue until a thread frees up. onDestroy calls shutdownNow on this pool.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(4);

    /**
     * One DownloadProxy per server address and port, shared by every task that targets that pair;
     * tasks read and fill the map under its own lock, and onDestroy shuts each proxy down and
     * empties the map.
     */
    private HashMap<String/* rbsAddr + ":" + port */, DownloadProxy> proxies = new HashMap<>();

    static {
        // Runs once, when the class is first loaded, so the native library is in place before
        // onCreate or any task.
        System.loadLibrary("puffin");
    }

    @Override
    public void onCreate() {
        // Handler bound to the thread running onCreate; showProgressNotification uses it to post
        // final notifications after a delay.
        mHandler = new Handler();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Everything here runs under the downloads lock, the same one tasks take when they remove
     * themselves, so adding a request cannot interleave with a task's check-then-stopSelf. A
     * cancel extra only marks the row; the method then goes on to the addNew and reload checks
     * like any other start. START_STICKY asks the system to recreate the service after it is
     * killed, and such a restart can arrive with a null intent, which goes straight to the reload.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this.downloads) {
            if (intent != null) {
                Bundle extras = intent.getExtras();
                // The cancel action of a progress notification; the task sees the mark after its
                // next chunk.
                if (extras.containsKey("cancel")) {
                    DownloadDatabase.getInstance(getApplicationContext()).cancelDownload(extras.getLong("cancel"));
                }
                // A missing addNew reads as false, so an intent carrying only a cancel falls
                // through to the reload branch below.
                boolean addNew = extras.getBoolean("addNew");
                if (addNew) {
                    DownloadRequest download = new DownloadRequest();
                    // An id of -1 tells the task to derive type, name and path and create the
                    // database row itself; any other id is treated as an existing row whose size
                    // is read back.
                    download.id = extras.getLong("id");
                    download.downloadedBytes = 0;
                    download.url = extras.getString("url");
                    download.mimeType = extras.getString("mimetype");
                    download.referrer = extras.getString("referrer");
                    download.cookie = extras.getString("cookie");
                    download.filename = extras.getString("filename");
                    download.userAgent = extras.getString("uaString");
                    download.rbsAddr = extras.getString("server");
                    download.path = extras.getString("filepath");
                    download.port = extras.getInt("port");
                    // In incognito mode run() never inserts a database row and takes its id from
                    // the clock instead.
                    download.incognito = extras.getBoolean("incognitoMode");
                    // -2 matches no value showProgressNotification receives (0 to 100, or -1), so
                    // the first call always posts.
                    download.progress = -2;

                    this.downloads.add(download);
                    this.executorService.execute(new DownloadTask(download));
                    // Returning here skips the reload, so a new request never pulls in unfinished
                    // rows.
                    return START_STICKY;
                }
            }

            // Start uncompleted downloads from database
            if (downloads.isEmpty()) {
                // Reload runs only when nothing is queued in memory, which keeps rows already
                // being streamed from getting a second task.
                SQLiteDatabase db = DownloadDatabase.getInstance(getApplicationContext()).getReadableDatabase();
                // Selects rows that are unfinished (currentSize differs from size), not marked -1,
                // not canceled and not cloud.
                Cursor cursor = db.query("downloads", DownloadDatabase.COLUMNS, "currentSize != size AND CURRENTSIZE != -1 AND CANCELED = 0 AND isCloud = 0", null, null, null, null);
                if (cursor.getCount() == 0) {
                    cursor.close();
                    // Nothing is left to resume, so the service ends itself.
                    stopSelf();
                } else {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);
                        DownloadRequest download = new DownloadRequest();
                        // Columns are read by position in DownloadDatabase.COLUMNS, so reordering
                        // that array breaks this mapping. downloadedBytes holds the bytes already
                        // written; run() uses it as the Range start and seek offset.
                        download.id = cursor.getLong(0);
                        download.downloadedBytes = cursor.getLong(6);
                        download.url = cursor.getString(3);
                        download.mimeType = cursor.getString(12);
                        download.referrer = cursor.getString(13);
                        download.cookie = cursor.getString(11);
                        download.filename = cursor.getString(1);
                        download.userAgent = cursor.getString(14);
                        download.path = cursor.getString(2);
                        download.rbsAddr = cursor.getString(15);
                        download.port = cursor.getInt(16);
                        downloads.add(download);
                        executorService.execute(new DownloadTask(download));
                    }
                    cursor.close();
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        for (DownloadProxy proxy : proxies.values()) {
            proxy.nativeShutdown();
        }
        proxies.clear();
        this.executorService.shutdownNow();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    List<DownloadRequest> downloads = new ArrayList<>();

    /**
     * Streams one DownloadRequest into its file on a pool thread and owns that download's
     * notification; the builder is reused for every update, and the notification id is the
     * download id cast to int.
     */
    public final class DownloadTask implements Runnable {

        private NotificationCompat.Builder notificationBuilder;
        private DownloadRequest download;

        /**
         * Runs on the thread calling onStartCommand, under the downloads lock. On Android O and
         * later NotificationChannelCreator is constructed with the manager first, and the builder
         * is tied to the "DownloadChannel" id.
         */
        public DownloadTask(DownloadRequest download) {
            this.download = download;
            if (LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.O)) {
                new NotificationChannelCreator(DownloadService.this.notificationManager);
                notificationBuilder = new NotificationCompat.Builder(DownloadService.this.getApplicationContext(), "DownloadChannel");
            } else
                notificationBuilder = new NotificationCompat.Builder(DownloadService.this.getApplicationContext());
        }

        /**
         * The order is fixed: pick the proxy, open the connection, set headers, read the response
         * code, settle size, name and row, open and position the file, then copy chunks while
         * checking for a cancel mark. Any exception lands in the catch, which marks the row
         * failed; in every outcome except cancel the task then leaves the downloads list and stops
         * the service if it was the last.
         */
        @Override
        public final void run() {
            InputStream inputStream = null;
            RandomAccessFile raf = null;
            try {

                // Taken before connecting; it becomes the notification timestamp and is stored
                // with a new row.
                long connectTime = System.currentTimeMillis();
                String proxyUrl = download.rbsAddr + ":" + download.port;
                DownloadProxy proxy;
                // Lookup and insert happen under the map's lock, so two tasks for the same server
                // and port end up sharing one proxy.
                synchronized (proxies) {
                    proxy = proxies.get(proxyUrl);
                    if (proxy == null) {
                        proxy = new DownloadProxy(download.rbsAddr, download.port);
                        proxies.put(proxyUrl, proxy);
                    }
                }
                // proxyUrl is reused for the proxied form of the download URL. A non-empty result
                // is fetched with Proxy.NO_PROXY, bypassing any system proxy; an empty one means
                // the original URL is opened directly.
                proxyUrl = proxy.nativeBuildRequestToProxyWithUrl(download.url);
                HttpURLConnection urlConnection;
                if (proxyUrl.length() != 0) {
                    urlConnection = (HttpURLConnection) new URL(proxyUrl).openConnection(Proxy.NO_PROXY);
                } else {
                    urlConnection = (HttpURLConnection) new URL(download.url).openConnection();
                }

                // seek to downloadedBytes
                if (download.downloadedBytes != 0) {
                    DownloadDatabase db = DownloadDatabase.getInstance(DownloadService.this.getApplicationContext());
                    SQLiteDatabase database = db.getReadableDatabase();
                    // With If-Range set, a server whose copy no longer matches the stored ETag
                    // answers 200 with the whole file instead of 206. For example, downloadedBytes
                    // 5000 sends "Range: bytes=5000-".
                    Cursor cursor = database.query("downloads", new String[]{"etag"}, "_id = " + download.id, null, null, null, null);
                    cursor.moveToFirst();
                    String eTag = cursor.getString(cursor.getColumnIndex("etag"));
                    cursor.close();
                    if (eTag != null)
                        urlConnection.setRequestProperty("If-Range", eTag);
                    urlConnection.setRequestProperty("Range", "bytes=" + download.downloadedBytes + "-");
                }
                // Request properties only take effect before the connection opens, which
                // getResponseCode below does; these go out on every request, fresh or resumed.
                urlConnection.setRequestProperty("Cookie", download.cookie);
                urlConnection.setRequestProperty("Referer", download.referrer);
                urlConnection.setRequestProperty("User-Agent", download.userAgent);

                // open connection
                int responseCode = urlConnection.getResponseCode();
                long size;
                if (download.id != -1) {
                    // Compared without parameters ("; charset=..."), as the type was stored; a
                    // row stored without a type (none from the server or the name) has none to
                    // compare.
                    if (download.mimeType != null && urlConnection.getContentType() != null && urlConnection.getContentType().length() != 0 && !urlConnection.getContentType().split(";")[0].trim().equalsIgnoreCase(download.mimeType))
                        throw new RuntimeException("getContentType=" + urlConnection.getContentType() + " mimetype=" + download.mimeType + " mismatch!");
                    // The stored size is the full length, so a resumed download's percentage is
                    // measured against the whole file.
                    size = DownloadDatabase.getInstance(DownloadService.this.getApplicationContext()).getSize(this.download.id);
                } else {

                    // get mimetype by response header
                    if (download.mimeType.length() == 0) {
                        // An empty mimeType means unknown; the header value is cut at the first
                        // ';', e.g. "application/pdf; name=a" gives "application/pdf".
                        String contentType = urlConnection.getContentType();
                        if (contentType != null) {
                            int position = contentType.indexOf(';');
                            if (position == -1) {
                                download.mimeType = contentType;
                            } else {
                                download.mimeType = contentType.substring(0, position);
                            }
                        }
                    }

                    // get mimetype by file name
                    if (download.mimeType.length() == 0) {
                        // The extension is the text after the last dot; with no dot lastIndexOf
                        // gives -1, so the whole name is looked up, e.g. "report" is looked up as
                        // "report".
                        download.mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(download.filename.substring(download.filename.lastIndexOf(".") + 1));
                    }

                    // get original file name
                    if (download.filename.length() == 0) {
                        download.filename = URLUtil.guessFileName(download.url, null, download.mimeType);
                    }

                    // choose download directory
                    File downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    // Falls back to the external storage root when the public Downloads directory
                    // is not writable.
                    if (!downloadPath.canWrite()) {
                        downloadPath = Environment.getExternalStorageDirectory();
                    }
                    // getName keeps only the last path segment, e.g. "a/b/c.zip" becomes "c.zip",
                    // before uniqueFileName is applied within the chosen directory.
                    download.filename = new File(download.filename).getName();
                    download.filename = LemonUtilities.uniqueFileName(downloadPath.getAbsolutePath(), download.filename);
                    download.path = downloadPath.getAbsolutePath() + "/" + download.filename;
                    // The canonical comparison rejects any name that does not resolve to a direct
                    // child of the directory: ".." survives getName, but downloadPath/..
                    // canonicalizes to the parent directory, whose own parent differs, so the task
                    // fails.
                    File target = new File(download.path).getCanonicalFile();
                    if (!downloadPath.getCanonicalFile().equals(target.getParentFile())) {
                        throw new RuntimeException("invalid file name: " + download.filename);
                    }
                    String header = urlConnection.getHeaderField("Content-Length");
                    // Without Content-Length the size is -1, which keeps every percentage at 0
                    // until the end; a malformed value throws NumberFormatException and the task
                    // fails.
                    size = header == null ? -1 : Long.parseLong(header);
                    // The ETag is stored with the new row for the If-Range check of a later
                    // resume; an incognito download has no row to keep it.
                    String etag = urlConnection.getHeaderField("ETag");

                    if (!download.incognito)
                        download.id = DownloadDatabase.getInstance(DownloadService.this.getApplicationContext()).insertLocalDownload(download, size, connectTime, etag);
                    else
                        download.id = System.currentTimeMillis();
                }

                // seek file output
                File file = new File(download.path);
                // Mode "rw" creates a missing file, so by the exists check the target should
                // already be on disk.
                raf = new RandomAccessFile(file, "rw");
                if (!file.exists()) {
                    throw new RuntimeException("download file does not exits!");
                }
                // 200 means the body is the whole file, because no range was asked for or the
                // server answered If-Range or Range with everything, so writing restarts at offset
                // 0; 206 continues at downloadedBytes; any other code closes the file and fails
                // the task.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    download.downloadedBytes = 0;
                } else if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                    raf.seek(download.downloadedBytes);
                } else {
                    raf.close();
                    throw new RuntimeException("responseCode=" + responseCode);
                }

                // read URL inputstream
                long done = download.downloadedBytes;
                // Example: 5000 of 20000 bytes done gives (int)(0.25 * 100) = 25; an unknown or
                // zero size shows 0.
                int progress = size > 0 ? (int) ((done / (double) size) * 100) : 0;
                showProgressNotification(connectTime, progress);
                // An IDLE status with the starting percentage goes out before the body is read.
                TransferStatus.TransferStatusBuilder statusBuilder = new TransferStatus.TransferStatusBuilder(DownloadDatabase.DownloadState.STATE_IDLE, this.download.id);
                statusBuilder.progress = progress;
                BusRegistry.post(statusBuilder.build());
                inputStream = urlConnection.getInputStream();
                byte[] buffer = new byte[1024 * 10];
                int len;
                long lastUpdateTime = 0;
                // Each read of up to 10 KB is written at the file's current position, which the
                // seek above set.
                while ((len = inputStream.read(buffer)) != -1) {
                    raf.write(buffer, 0, len);
                    done += len;

                    // The cancel mark is read from the database after every chunk, which is how a
                    // cancel from the notification reaches this thread. An incognito download has
                    // no row, so the cursor is empty and it is never seen as canceled.
                    DownloadDatabase db = DownloadDatabase.getInstance(DownloadService.this.getApplicationContext());
                    SQLiteDatabase database = db.getReadableDatabase();
                    Cursor cursor = database.query("downloads", new String[]{"canceled"}, "_id = " + this.download.id, null, null, null, null);
                    boolean isCanceled = false;
                    if (cursor.moveToFirst()) {
                        int isCanceledInt = cursor.getInt(cursor.getColumnIndex("canceled"));
                        isCanceled = isCanceledInt != 0;
                    }
                    cursor.close();
                    // Cancel removes the row, the partial file and the notification, then drops
                    // the task from the list here because return skips the removal after the try;
                    // the finally block still runs on the closed file.
                    if (isCanceled) {
                        raf.close();
                        DownloadDatabase.getInstance(DownloadService.this.getApplicationContext()).deleteDownload((int) this.download.id);
                        new File(this.download.path).delete();
                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        notificationManager.cancel((int) this.download.id);
                        synchronized (DownloadService.this.downloads) {
                            downloads.remove(this.download);
                            if (downloads.isEmpty()) {
                                DownloadService.this.stopSelf();
                            }
                        }
                        return;
                    }
                    // At most one database write, notification and bus post per second;
                    // lastUpdateTime starts at 0, so the first chunk always triggers one.
                    if (System.currentTimeMillis() - lastUpdateTime >= 1000) {
                        lastUpdateTime = System.currentTimeMillis();
                        DownloadDatabase.getInstance(DownloadService.this.getApplicationContext()).updateCurrentSize(DownloadService.this.getApplicationContext(), download.id, done);

                        progress = size > 0 ? (int) ((done / (double) size) * 100) : 0;
                        showProgressNotification(connectTime, progress);
                        statusBuilder = new TransferStatus.TransferStatusBuilder(DownloadDatabase.DownloadState.STATE_IN_PROGRESS, this.download.id);
                        statusBuilder.progress = progress;
                        BusRegistry.post(statusBuilder.build());
                    }
                    LemonUtilities.checkInterrupted();
                }

                // the download is done; the size is fixed first, so that the row is complete
                // (size = currentSize) when updateCurrentSize looks for it to start the media scan.
                if (done != size)
                    DownloadDatabase.getInstance(DownloadService.this.getApplicationContext()).updateSize(download.id, done);
                // Written once more after the loop because the last throttled write may be up to a
                // second stale.
                DownloadDatabase.getInstance(DownloadService.this.getApplicationContext()).updateCurrentSize(DownloadService.this.getApplicationContext(), download.id, done);
                // A row that failed before and was taken up again drops its failed marker.
                if (!download.incognito)
                    DownloadDatabase.getInstance(DownloadService.this.getApplicationContext()).updateState(null, download.id, DownloadDatabase.DownloadState.STATE_DONE);
                // The final notification takes the current time rather than connectTime.
                showProgressNotification(System.currentTimeMillis(), 100);
                statusBuilder = new TransferStatus.TransferStatusBuilder(DownloadDatabase.DownloadState.STATE_DONE, this.download.id);
                statusBuilder.progress = 100;
                BusRegistry.post(statusBuilder.build());
                raf.close();

            } catch (Exception e) {
                // Every exception from the steps above ends here, including the RuntimeExceptions
                // thrown for a type mismatch, bad name, missing file or unexpected response code;
                // the row is marked failed, the notification shows failure (-1), and the message
                // goes out on the bus.
                Context applicationContext = DownloadService.this.getApplicationContext();
                DownloadDatabase db = DownloadDatabase.getInstance(applicationContext);
                db.updateState(applicationContext, this.download.id, DownloadDatabase.DownloadState.STATE_FAILED);
                showProgressNotification(System.currentTimeMillis(), -1);
                TransferStatus.TransferStatusBuilder statusBuilder = new TransferStatus.TransferStatusBuilder(DownloadDatabase.DownloadState.STATE_FAILED, download.id);
                statusBuilder.errorMsg = e.getMessage();
                BusRegistry.post(statusBuilder.build());
                e.printStackTrace();
            } finally {
                // Either may still be null when the failure came before it was opened.
                LemonUtilities.closeQuietly(inputStream);
                LemonUtilities.closeQuietly(raf);
            }
            // Reached after success or failure; whichever task removes the last entry stops the
            // service.
            synchronized (DownloadService.this.downloads) {
                DownloadService.this.downloads.remove(this.download);
                if (DownloadService.this.downloads.isEmpty()) {
                    DownloadService.this.stopSelf();
                }
            }
        }

        /**
         * Posts or updates this download's notification: ongoing with a progress bar and Cancel
         * action for 0 to 99, and a dismissible final one for 100 (opens the file) or a negative
         * value (failure).
         */
        private void showProgressNotification(long connectTime, int progress) {

            // Repeats are dropped, e.g. once-per-second updates that stay at 42 post a single
            // notification.
            if (this.download.progress == progress) {
                return;
            }
            this.download.progress = progress;

            String host = Uri.parse(download.url).getHost();
            notificationBuilder.setSmallIcon(R.drawable.ic_notification_download);
            notificationBuilder.setWhen(connectTime);
            // The builder is reused for every post; only an ongoing one gets the cancel action.
            notificationBuilder.mActions.clear();

            // The default tap target opens LemonActivity with a boolean extra named after the
            // package; only the completed case replaces it.
            Intent notificationIntent = new Intent(DownloadService.this.getApplicationContext(), LemonActivity.class);
            notificationIntent.putExtra(DownloadService.this.getPackageName() + ".downloadActivity", true);

            if (progress == 100 || progress < 0) {
                notificationBuilder.setProgress(0, 0, false);
                notificationBuilder.setOngoing(false);
                notificationBuilder.setAutoCancel(true);
                if (progress == 100) {
                    String url = "file://" + this.download.path;
                    try {
                        // Only the last segment is encoded, then '+' turns back into a space, e.g.
                        // "my file#1.pdf" becomes "my file%231.pdf".
                        url = url.substring(0, url.lastIndexOf('/') + 1) + URLEncoder.encode(this.download.filename, "UTF-8").replace("+", " ");
                    } catch (UnsupportedEncodingException ex) {
                        // Do nothing
                    }
                    // Content URI for the same file under the package's ".fileprovider" authority;
                    // built on every SDK but used only from N on.
                    Uri path = FileProvider.getUriForFile(DownloadService.this.getApplicationContext(), DownloadService.this.getApplicationContext().getPackageName() + ".fileprovider", new File(this.download.path));
                    // The type is guessed from the file name in the URL, independently of
                    // download.mimeType.
                    String mimeType = URLConnection.guessContentTypeFromName(url);
                    notificationBuilder.setContentTitle(download.filename).setContentText(DownloadService.this.getString(R.string.download_complete));
                    notificationIntent = new Intent(Intent.ACTION_VIEW);
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (!LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.N)) {
                        notificationIntent.setDataAndType(Uri.parse(url), mimeType);
                    } else {
                        notificationIntent.setDataAndType(path, mimeType);
                    }
                    notificationIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    notificationBuilder.setContentTitle(download.filename).setContentText(DownloadService.this.getString(R.string.download_unsuccessful));
                }
            } else {
                notificationBuilder.setOngoing(true);
                notificationBuilder.setContentTitle(download.filename);
                notificationBuilder.setContentText(host);
                notificationBuilder.setProgress(100, progress, false);
                // Tapping Cancel delivers an intent to this service with the id under "cancel";
                // onStartCommand marks the row and the loop in run sees it after its next chunk.
                // The id as request code keeps each download's cancel intent separate.
                Intent cancelIntent = new Intent(DownloadService.this.getApplicationContext(), DownloadService.class).putExtra("cancel", download.id);
                notificationBuilder.addAction(0, DownloadService.this.getString(R.string.alert_dialog_cancel),
                        PendingIntent.getService(DownloadService.this.getApplicationContext(), (int) download.id, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }

            // FLAG_CANCEL_CURRENT replaces any matching pending intent, so the tap action reflects
            // this latest state; the download id as request code keeps each download's own.
            PendingIntent pendingIntent = PendingIntent.getActivity(DownloadService.this.getApplicationContext(), (int) download.id, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.setContentIntent(pendingIntent);
            if (progress == 100 || progress < 0) {
                final int downloadId = (int) this.download.id;
                // Built now, so later changes to the shared builder cannot alter what gets posted.
                final Notification notification = notificationBuilder.build();
                // post the final notification after a short delay
                DownloadService.this.mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Runs 200 ms later on mHandler's thread with the same id, replacing the
                        // ongoing notification.
                        DownloadService.this.notificationManager.notify(downloadId, notification);
                    }
                }, 200);
            } else {
                // Ongoing updates replace the notification with the same id immediately.
                DownloadService.this.notificationManager.notify((int) this.download.id, notificationBuilder.build());
            }
        }
    }
}
