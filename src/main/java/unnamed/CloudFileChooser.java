/*
 * Holds the chooser's app key, and Result reads the returned intent: its data URI is the link and
 * its parcelable array extra "entries" holds the files.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

/**
 * A cloud-storage file chooser session (request code 6 of BrowserController). Its Result reads
 * the chosen file's link and its entries (Bundles with "name" and "bytes") from the result intent.
 */
public final class CloudFileChooser {
    private static final String LOGTAG = CloudFileChooser.class.getCanonicalName();

    public final String appKey;

    public CloudFileChooser(String appKey) {
        this.appKey = appKey;
    }

    public static final class Result {
        private final Intent intent;

        public Result(Intent intent) {
            this.intent = intent;
        }

        public Uri getLink() {
            return intent.getData();
        }

        public Bundle[] getEntries() {
            Parcelable[] entries = intent.getParcelableArrayExtra("entries");
            // A missing extra gives an empty array, never null, so callers can loop without a
            // check; each element is cast to Bundle.
            if (entries == null) {
                return new Bundle[0];
            }
            Bundle[] bundles = new Bundle[entries.length];
            for (int i = 0; i < entries.length; i++) {
                bundles[i] = (Bundle) entries[i];
            }
            return bundles;
        }
    }
}
