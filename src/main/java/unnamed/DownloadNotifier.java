/*
 * Implements the browser engine's client callbacks for one activity, chiefly turning download
 * requests and server-reported download events into dialogs, service starts, database rows and
 * status notifications. A local download is handed to DownloadService once the storage permission
 * is granted. A cloud save is registered in cloudDownloads, and only registered ids are later
 * handled by setDownloadState and setDownloadProgress, which write DownloadDatabase, repost
 * notifications and post TransferStatus events on BusRegistry. All these notifications share one
 * lazily built builder. On reconnect, unfinished cloud rows are marked unknown and notified. The
 * other callbacks forward to the activity's browser delegate, TabManager or BrowserClient, and
 * they dereference activity, so destroy must come after the last callback.
 */
package unnamed;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.fenvoro.app.LemonActivity;
import com.fenvoro.download.DownloadService;
import com.fenvoro.lemonade.BrowserClient;
import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.puffinTV.YouTube.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadNotifier implements BrowserClient.ClientCallbacks {
    private static final String LOGTAG = DownloadNotifier.class.getCanonicalName();
    /**
     * Shared by every download notification; null until getNotificationBuilder first runs, and set
     * back to null after a terminal state so the next notification starts from a fresh builder.
     */
    private NotificationCompat.Builder notificationBuilder = null;
    /**
     * Keyed by the server's download id string and filled only in onDownloadRequested; entries
     * leave only in setDownloadProgress, when the item is canceled or gone.
     */
    private Map<String, DownloadRequest> cloudDownloads = new ConcurrentHashMap<>();
    /**
     * Row ids whose old notification has already been canceled once before percentage progress
     * began; an id leaves the set when updateNotification posts its final state.
     */
    private Set<Long> activeNotificationIds = new HashSet<>();
    protected LemonActivity activity;
    NotificationManager notificationManager;

    public DownloadNotifier(LemonActivity activity) {
        this.activity = activity;
        this.notificationManager = (NotificationManager) this.activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Drops the activity and manager references; afterwards every callback that touches activity
     * or notificationManager would throw a NullPointerException.
     */
    public final void destroy() {
        this.activity = null;
        this.notificationManager = null;
    }

    @Override
    public final void onBookmarkExport() {
        // doInBackground does no work and returns null, so rbe receives null, delivered on the UI
        // thread by onPostExecute.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return null;
            }

            @Override
            protected final void onPostExecute(String result) {
                BrowserClient.getInstance().rbe(result);
            }
        }.execute();
    }

    @Override
    public final void onDownloadRequested(final DownloadPrompt request) {
        // On these devices only the dialog is shown: rdp is not sent and nothing is registered or
        // started.
        if (LemonUtilities.isFireOsDevice(true) || LemonUtilities.isTvAis()) {
            DialogBuilder alertBuilder = new DialogBuilder(activity);
            alertBuilder.setTitle(R.string.tv_dialog_not_supported_title).setMessage(R.string.tv_dialog_download_not_supported_description).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                }
            }).show();
            return;
        }
        // A save to a cloud store that the page asked for (PuffinPage.saveTo): the server fetches
        // the file and uploads it, and reports through setDownloadState and setDownloadProgress,
        // which handle only the requests registered in cloudDownloads.
        if (request.provider != DownloadPrompt.CloudProvider.UNKNOWN) {
            DownloadRequest download = new DownloadRequest();
            // -1 means no database row or notification exists yet; setDownloadState replaces it on
            // ACCEPT_RESPONSE and skips notifications until then.
            download.id = -1L;
            download.downloadId = request.id;
            download.url = request.url;
            download.filename = request.filename;
            download.mimeType = request.mimeType;
            download.contentLength = request.contentLength;
            download.cookie = request.cookies;
            download.referrer = request.referrer;
            download.userAgent = request.userAgent;
            download.port = request.port;
            download.provider = request.provider;
            // A second prompt with the same id replaces the earlier entry.
            cloudDownloads.put(request.id, download);
            // The provider is sent as its enum ordinal, so the server and this enum must agree on
            // constant order.
            BrowserClient.getInstance().rdp(request.id, "TO_CLOUD", request.provider.ordinal());
            return;
        }
        // The server is told TO_LOCAL before the permission is known; if permission is refused, no
        // download starts after this message.
        BrowserClient.getInstance().rdp(request.id, "TO_LOCAL", DownloadPrompt.CloudProvider.UNKNOWN.ordinal());
        // startDownload runs either right here when this returns true, or from the callback when
        // the first result is PERMISSION_GRANTED.
        boolean granted = PermissionHelper.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionHelper.PermissionCallback() {
            @Override
            public final void onPermissionsResult(int[] grantResults) {
                // Only the first result is checked, matching the single permission requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    DownloadNotifier.this.startDownload(request);
                }
            }
        });
        if (granted) {
            startDownload(request);
        }
    }

    final void startDownload(DownloadPrompt request) {
        new StringBuilder("onDownloadFileStart url=").append(request.url).append(" referrer=").append(request.referrer).append(" filename=").append(request.filename);
        new StringBuilder("                    mimetype=").append(request.mimeType).append(" cookie=").append(request.cookies);
        Toast.makeText(activity, activity.getString(R.string.start_downloading), Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(activity, DownloadService.class);
        intent.putExtra("addNew", true);
        intent.putExtra("url", request.url);
        intent.putExtra("referrer", request.referrer);
        intent.putExtra("filename", request.filename);
        intent.putExtra("mimetype", request.mimeType);
        intent.putExtra("cookie", request.cookies);
        // The user agent comes from BrowserClient, not from request.userAgent.
        intent.putExtra("uaString", BrowserClient.getInstance().getUserAgentString());
        // The remote browser server the engine is connected to; the download goes through it.
        intent.putExtra("server", activity.browserDelegate.getServerAddress());
        // The port comes from the prompt, while the server address comes from the activity's
        // delegate.
        intent.putExtra("port", request.port);
        intent.putExtra("id", -1L);
        activity.startService(intent);
    }

    /**
     * Titles read like "report.pdf (in X)" for provider name X. An in-progress state yields an
     * ongoing "..." notification; any other state replaces the notification under the same id with
     * an auto-cancel one whose text depends on the state, then clears the shared builder.
     */
    private void updateNotification(long id, int state, long timestamp, String filename, String provider) {
        String title = filename + " (in " + provider + ")";
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder(this.activity);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_download);
        notificationBuilder.setWhen(timestamp);
        // Clears any progress bar a setDownloadProgress call left on the shared builder.
        notificationBuilder.setProgress(0, 0, false);
        if (state == DownloadDatabase.DownloadState.STATE_IN_PROGRESS) {
            notificationBuilder.setOngoing(true);
            notificationBuilder.setContentTitle(title).setContentText("...");
        } else {
            // Removes the ongoing notification before the final one is posted under the same id.
            this.notificationManager.cancel((int) id);
            // The shared builder may still be ongoing from a progress update.
            notificationBuilder.setOngoing(false);
            notificationBuilder.setAutoCancel(true);
            if (state == DownloadDatabase.DownloadState.STATE_DONE) {
                notificationBuilder.setContentTitle(title).setContentText(this.activity.getString(R.string.download_complete));
            } else if (state == DownloadDatabase.DownloadState.STATE_UNKNOWN) {
                notificationBuilder.setContentTitle(title).setContentText(this.activity.getString(R.string.download_unknown));
            } else if (state == DownloadDatabase.DownloadState.STATE_IN_PROGRESS_TO_CLOUD) {
                // The provider name fills the format argument of the in-progress-to-cloud text.
                notificationBuilder.setContentTitle(title).setContentText(String.format(this.activity.getString(R.string.download_in_progress_to_cloud_storage), provider));
            } else {
                // STATE_FAILED and any other state not matched above get the unsuccessful text.
                notificationBuilder.setContentTitle(title).setContentText(this.activity.getString(R.string.download_unsuccessful));
            }
            // Lets a later percentage update for this id cancel and re-track its notification
            // again.
            this.activeNotificationIds.remove(id);
            // Only the field is cleared; the local builder still serves the build below, and the
            // next call creates a new one without the ongoing flag.
            this.notificationBuilder = null;
        }
        Intent notificationIntent = new Intent(this.activity.getApplicationContext(), LemonActivity.class);
        notificationIntent.putExtra(this.activity.getPackageName() + ".downloadActivity", true);
        // With FLAG_CANCEL_CURRENT and request code 0 every download notification shares one
        // pending intent, and each call replaces the previous one.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(this.activity.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The long id is narrowed to int, so an id above the int range is used by its low 32 bits.
        this.notificationManager.notify((int) id, notificationBuilder.build());
    }

    /**
     * One builder is shared by all downloads and created lazily; on API 26 and later
     * NotificationChannelCreator is constructed before binding the builder to "DownloadChannel".
     */
    private NotificationCompat.Builder getNotificationBuilder(Context context) {
        // Built once and reused; the channel id "DownloadChannel" is fixed when the builder is
        // created.
        if (notificationBuilder == null) {
            if (LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.O)) {
                // Android O and later need the download notification channel
                new NotificationChannelCreator(this.notificationManager);
                notificationBuilder = new NotificationCompat.Builder(context, "DownloadChannel");
            } else {
                notificationBuilder = new NotificationCompat.Builder(context);
            }
        }
        return notificationBuilder;
    }

    @Override
    public final void onMemoryPressure() {
        // Passes the same level 1 on every memory-pressure callback.
        BrowserClient.getInstance().setMemoryPressureLevel(1);
    }

    @Override
    public final void onServerNotResponding(boolean needToWait) {
        // The wait flag goes to the browser delegate unchanged.
        this.activity.browserDelegate.onServerNotResponding(needToWait);
    }

    @Override
    public final void onMediaPlayerCreated() {
        // Skips the fullscreen call when the activity has no browser delegate.
        if (this.activity.browserDelegate != null) {
            this.activity.browserDelegate.onVideoFullscreen();
        }
    }

    @Override
    public final void setDownloadState(String downloadId, String filename, String state, String errorCode) {
        String cloudName;
        // Only downloads registered in cloudDownloads are handled; anything else is ignored here.
        if (!this.cloudDownloads.containsKey(downloadId)) {
            new StringBuilder("onBrowserClientSetDownloadStateNativeCallback: ignore TO_LOCAL. downloadId=").append(downloadId).append(" state=").append(state).append(" reason=").append(errorCode);
            return;
        }
        Context context = this.activity.getApplicationContext();
        // Used as is when the state string matches none of the four known values.
        int status = DownloadDatabase.DownloadState.STATE_UNKNOWN;
        long now = System.currentTimeMillis();
        DownloadDatabase db = DownloadDatabase.getInstance(context);
        DownloadRequest download = this.cloudDownloads.get(downloadId);
        // Entries in cloudDownloads come only from prompts whose provider is not UNKNOWN, so the
        // empty name is a fallback.
        if (download.provider != DownloadPrompt.CloudProvider.UNKNOWN) {
            cloudName = download.provider.name;
        } else {
            cloudName = "";
        }
        // Any earlier row for this request is deleted and replaced. An incognito request gets a
        // timestamp id instead of a database row, so its later states skip database writes but
        // still notify.
        if (state.equals("ACCEPT_RESPONSE")) {
            // A repeated ACCEPT_RESPONSE drops the earlier row, so each request keeps one row.
            if (download.id != -1L) {
                db.deleteDownload(download.id);
            }
            if (download.incognito) {
                download.id = System.currentTimeMillis();
            } else {
                // The returned row id becomes both the notification id and the TransferStatus id.
                download.id = db.insertCloudDownload(download, download.contentLength, now, download.provider.ordinal());
            }
            status = DownloadDatabase.DownloadState.STATE_IN_PROGRESS;
            filename = download.filename;
        } else if (state.equals("IN_PEACH")) {
            status = DownloadDatabase.DownloadState.STATE_IN_PROGRESS_TO_CLOUD;
            filename = download.filename;
            if (!download.incognito) {
                // Rows are found by the server's download id string, not by the row id held in
                // download.id.
                db.updateStateByDownloadId(download.downloadId, status);
            }
        } else if (state.equals("IN_CLOUD_STORAGE")) {
            status = DownloadDatabase.DownloadState.STATE_DONE;
            filename = download.filename;
            if (!download.incognito) {
                db.updateStateByDownloadId(download.downloadId, DownloadDatabase.DownloadState.STATE_DONE);
            }
        } else if (state.equals("FAILED")) {
            status = DownloadDatabase.DownloadState.STATE_FAILED;
            if (!download.incognito) {
                db.updateStateByDownloadId(download.downloadId, DownloadDatabase.DownloadState.STATE_FAILED);
            }
            // E_NOT_START keeps the caller's filename and shows no dialog.
            if (errorCode.equals("E_NOT_START")) {
                // the filename reported by the caller is kept
            } else if (errorCode.equals("E_FILE_TOO_LARGE") || errorCode.equals("E_PEACH_ERROR_BUFFER_FULL") || errorCode.equals("E_PEACH_ERROR_CLOUD_STORAGE_FULL") || errorCode.equals("E_PEACH_ERROR_CLOUD_STORAGE_AUTH_FAILED")) {
                filename = download.filename;
                // The outer test admits just four codes, so the final branch can only be the
                // auth-failure code.
                int errorMsgId = errorCode.equals("E_FILE_TOO_LARGE") ? R.string.download_file_too_large
                        : errorCode.equals("E_PEACH_ERROR_BUFFER_FULL") ? R.string.download_error_peach_buffer_full
                        : errorCode.equals("E_PEACH_ERROR_CLOUD_STORAGE_FULL") ? R.string.download_error_cloud_storage_full
                        : R.string.download_error_cloud_storage_auth_failed;
                // The message is formatted with filename then cloudName; for E_FILE_TOO_LARGE it
                // is download_file_too_large filled with the stored filename and provider name.
                // The dialog comes on top of the failure notification below.
                new DialogBuilder(this.activity).setTitle(R.string.download_unsuccessful).setIcon(android.R.drawable.ic_dialog_alert).setMessage(String.format(context.getString(errorMsgId), filename, cloudName)).setPositiveButton(R.string.alert_dialog_ok, null).show();
            } else {
                filename = download.filename;
            }
        } else {
            // An unknown state clears the filename, so the notification title becomes " (in X)"
            // with status STATE_UNKNOWN.
            filename = "";
        }
        // A state that arrives before ACCEPT_RESPONSE, such as an early FAILED, skips the
        // notification because no id exists yet.
        if (download.id != -1L) {
            updateNotification(download.id, status, now, filename, cloudName);
        }
        // Posted even when download.id is still -1.
        TransferStatus.TransferStatusBuilder builder = new TransferStatus.TransferStatusBuilder(status, download.id);
        builder.errorMsg = errorCode;
        BusRegistry.post(builder.build());
    }

    @Override
    public final int getTabCount() {
        return TabManager.getInstance().tabs.size();
    }

    @Override
    public final void setDownloadProgress(String downloadId, long writeBytes) {
        if (!this.cloudDownloads.containsKey(downloadId)) {
            return;
        }
        Context context = this.activity.getApplicationContext();
        DownloadDatabase db = DownloadDatabase.getInstance(context);
        // Returns -1 when no row has this server id, for example an incognito request or one that
        // has not reached ACCEPT_RESPONSE; no notification or event follows in that case.
        long id = db.getIdByDownloadId(downloadId);
        if (id != -1L) {
            db.updateCurrentSize(context, id, writeBytes);
        }
        long currentId = db.getIdByDownloadId(downloadId);
        if (currentId == -1L) {
            return;
        }
        DownloadItem item = db.getDownloadItem(currentId);
        // A canceled or vanished item is dropped from cloudDownloads, so every later state or
        // progress callback for it is ignored.
        if (item == null || item.canceled) {
            this.cloudDownloads.remove(downloadId);
            return;
        }
        long now = System.currentTimeMillis();
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder(this.activity);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_download);
        notificationBuilder.setWhen(now);
        notificationBuilder.setOngoing(true);
        Intent notificationIntent = new Intent(this.activity.getApplicationContext(), LemonActivity.class);
        notificationIntent.putExtra(this.activity.getPackageName() + ".downloadActivity", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(this.activity.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Size 0 or less means the total is unknown: 2560 bytes written shows "2 KB", since the
        // division result is truncated.
        if (item.size <= 0) {
            notificationBuilder.setContentTitle(item.filename).setContentText(String.valueOf((int) (((double) item.currentSize) / 1024.0d)) + " KB");
            notificationBuilder.setContentIntent(pendingIntent);
            this.notificationManager.notify((int) currentId, notificationBuilder.build());
        } else {
            // For example, 512 of 2048 bytes gives (512 / 2048) * 100 = 25.
            int percentage = (int) ((((double) item.currentSize) / ((double) item.size)) * 100.0d);
            // On the first percentage update for an id, any notification already shown under it,
            // such as the KB counter or the ACCEPT_RESPONSE "..." notice, is canceled once; later
            // updates reuse it.
            if (!this.activeNotificationIds.contains(currentId)) {
                this.notificationManager.cancel((int) currentId);
                this.activeNotificationIds.add(currentId);
            }
            notificationBuilder.setContentTitle(Uri.parse(item.webpage).getHost());
            String title = item.filename;
            // inProgressToCloud is checked before isCloud, so an item with both flags gets the
            // to-cloud prefix.
            if (item.inProgressToCloud) {
                title = "(" + this.activity.getString(R.string.to_cloud_storage) + ") " + title;
            } else if (item.isCloud) {
                title = "(" + this.activity.getString(R.string.preparing) + ") " + title;
            } else {
                title = "(" + this.activity.getString(R.string.downloading) + ") " + title;
            }
            notificationBuilder.setContentTitle(title);
            // The bar runs 0 to 100 against the percentage computed above.
            notificationBuilder.setProgress(100, percentage, false);
            notificationBuilder.setContentIntent(pendingIntent);
            this.notificationManager.notify((int) currentId, notificationBuilder.build());
        }
        // Computed whatever the size; with size 0 the double division gives NaN for 0 bytes or
        // infinity otherwise, which the int cast turns into 0 or Integer.MAX_VALUE.
        int progress = (int) ((((double) item.currentSize) / ((double) item.size)) * 100.0d);
        // The event always carries STATE_IN_PROGRESS_TO_CLOUD, whatever the item's state flags.
        TransferStatus.TransferStatusBuilder builder = new TransferStatus.TransferStatusBuilder(DownloadDatabase.DownloadState.STATE_IN_PROGRESS_TO_CLOUD, currentId);
        builder.progress = progress;
        BusRegistry.post(builder.build());
    }

    @Override
    public final boolean interceptView(View view) {
        // Hands the view to the activity and reports it as handled.
        this.activity.onLeaveFullscreenWithView(view);
        return true;
    }

    @Override
    public void setConnected(boolean connected) {
        // Runs on every connection change, connected or not.
        if (TabManager.getInstance().getActivePage() != null) {
            TabManager.getInstance().getActivePage().setActive(true);
        }
        if (connected) {
            DownloadDatabase db = DownloadDatabase.getInstance(LemonUtilities.getApplicationContext());
            List<Long> ids = new ArrayList<>();
            SQLiteDatabase database = db.getWritableDatabase();
            // The etag column holds the cloud state; this selects cloud rows not yet done, failed
            // or unknown.
            Cursor cloudCursor = database.query("downloads", new String[]{"_id"}, "isCloud != 0  AND etag != 'd2c_state_done' AND etag != 'd2c_state_failed' AND etag != 'd2c_state_unknown'", null, null, null, null);
            if (cloudCursor.moveToFirst()) {
                do {
                    ids.add(cloudCursor.getLong(cloudCursor.getColumnIndex("_id")));
                } while (cloudCursor.moveToNext());
                // The cursor is closed before the update so the same rows can be rewritten.
                cloudCursor.close();
                ContentValues values = new ContentValues();
                values.put("etag", "d2c_state_unknown");
                // Uses the same condition as the query, so the marked rows match the collected ids
                // and a later reconnect does not report them again.
                database.update("downloads", values, "isCloud != 0  AND etag != 'd2c_state_done' AND etag != 'd2c_state_failed' AND etag != 'd2c_state_unknown'", null);
            } else {
                cloudCursor.close();
            }
            long now = System.currentTimeMillis();
            for (long id : ids) {
                // Each collected id gets its own query to fetch the filename for the notification
                // title.
                Cursor filesCursor = db.getReadableDatabase().query("downloads", new String[]{"filename"}, "_id = " + id, null, null, null, null);
                filesCursor.moveToFirst();
                String filename = filesCursor.getString(filesCursor.getColumnIndex("filename"));
                filesCursor.close();
                // Each interrupted cloud download is shown as unknown, with the provider name read
                // from its row.
                updateNotification(id, DownloadDatabase.DownloadState.STATE_UNKNOWN, now, filename, db.getCloudName(id));
            }
        }
        // Suggestions are refreshed whether or not the connection came up.
        SearchSuggestion.getInstance().refreshSuggestions();
    }

    @Override
    public final boolean shouldSuppressRequireUpgrade(String str, String str2) {
        LemonActivity activity = this.activity;
        if (activity.browserDelegate != null) {
            // Returns false without a browser delegate, so nothing is suppressed.
            return activity.browserDelegate.onUrlPairRejected(str, str2);
        }
        return false;
    }

    @Override
    public final boolean shouldSuppressSuggestUpgrade(String str, String str2) {
        LemonActivity activity = this.activity;
        if (activity.browserDelegate != null) {
            // As above, the delegate decides, and without one the result is false.
            return activity.browserDelegate.onUrlPairHandled(str, str2);
        }
        return false;
    }

    @Override
    public final String getAdId() {
        // Reports an empty ad id on every call.
        return "";
    }
}
