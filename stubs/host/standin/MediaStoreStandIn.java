// Stand-in for the device's media store provider (authority "media"), which Robolectric lacks and
// MediaScannerConnection needs; see the class comment.
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the device's media store provider (authority "media"), which Robolectric lacks and
 * MediaScannerConnection needs: a test registers it with Robolectric.setupContentProvider. It
 * answers the scanner's "scan_file" call by indexing the file, that is, noting its path and giving
 * it a content URI; queries and edits of the store itself are not offered.
 */
public class MediaStoreStandIn extends ContentProvider {
    private static final String LOGTAG = MediaStoreStandIn.class.getCanonicalName();

    /** The paths scanned, oldest first; the scanner calls from its own thread. */
    public final List<String> scanned = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return null;
        }
        scanned.add(arg);
        Bundle result = new Bundle();
        result.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + scanned.size()));
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Always null here, whereas the platform's media provider answers a query with a cursor
        // over its index, so the files this stub records as scanned cannot be found by querying
        // it.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
