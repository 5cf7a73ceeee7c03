/*
 * Registers the low-importance download channel with the NotificationManager when constructed; the
 * object itself holds nothing and is not needed afterwards.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

/**
 * Makes sure the "DownloadChannel" notification channel exists (Android O and later), the channel
 * every download, saved-image and cloud-save notification is posted on. Constructed for that side
 * effect just before a builder is bound to the channel; creating an existing channel again only
 * updates its name.
 */
@TargetApi(Build.VERSION_CODES.O)
public final class NotificationChannelCreator {
    private static final String LOGTAG = NotificationChannelCreator.class.getCanonicalName();
    /**
     * Builders posting to this channel must use the same id, or on Android O and later their
     * notifications are not shown.
     */
    private static final String CHANNEL_ID = "DownloadChannel";

    public NotificationChannelCreator(NotificationManager notificationManager) {
        // Low importance: progress is re-posted every second and must not make a sound each time.
        // The callers hold no Context here, so the name is not a resource.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(channel);
    }
}
