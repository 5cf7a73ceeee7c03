/*
 * Carries one page's file-chooser request from the moment the chooser opens until its result is
 * delivered. setSource stores what the picker returned, and upload later reads the file's display
 * name and size through the ContentResolver and passes name, URI and size to the page. When
 * nothing was picked or the file cannot be read, upload cancels the page's chooser instead.
 * isPageGone lets a caller skip delivery when the page's tab no longer exists.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.fenvoro.lemonade.PuffinPage;

import java.io.IOException;
import java.io.InputStream;

/**
 * One file-chooser request of a page: it holds the file the user picked until the client is
 * connected, then hands it to the page, or tells the page the choice was cancelled.
 */
public final class FileUploader {
    private static final String LOGTAG = FileUploader.class.getCanonicalName();

    /**
     * Bytes read at a time when a provider does not report a file's size.
     */
    private static int bufferSize = 1024;

    public final PuffinPage page;
    public final boolean forImages;
    /**
     * The accept type of the page's file input, e.g. "image/*" or "video/*".
     */
    public final String acceptType;

    private boolean picked = false;
    private Uri source;

    public FileUploader(PuffinPage page, boolean forImages, String acceptType) {
        this.page = page;
        this.forImages = forImages;
        this.acceptType = acceptType;
    }

    public static void setBufferSize(int size) {
        bufferSize = size;
    }

    /**
     * A page whose tab was closed while the chooser was open has nobody to take the file.
     */
    public boolean isPageGone() {
        // A null TabManager is caught before findTab is called on it; each call asks again, as the
        // tab may close in between.
        return page == null || TabManager.getInstance() == null
                || TabManager.getInstance().findTab(page) == null;
    }

    /**
     * picked false (and a null uri) means the user left the chooser without a file.
     */
    public void setSource(boolean picked, Uri uri) {
        this.picked = picked;
        this.source = uri;
    }

    public void upload(Activity activity) {
        if (!picked || source == null) {
            page.cancelFileChooser();
            return;
        }
        ContentResolver resolver = activity.getContentResolver();
        // Fallback name for when the provider's row has no display name: the last segment of the
        // content URI.
        String name = source.getLastPathSegment();
        long size = -1;
        Cursor cursor = resolver.query(source, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE);
                // getColumnIndex returns -1 for a column the provider does not report, so each
                // column is checked before use.
                if (nameColumn >= 0 && !cursor.isNull(nameColumn)) {
                    name = cursor.getString(nameColumn);
                }
                if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) {
                    size = cursor.getLong(sizeColumn);
                }
            }
            cursor.close();
        }
        // -1 is still here when the size column is missing or null; the file is then read through
        // once to count its bytes.
        if (size < 0) {
            size = countBytes(resolver);
        }
        if (size < 0) {
            // An unreadable file is as good as no file for the page.
            page.cancelFileChooser();
            return;
        }
        page.nui(name, source.toString(), (int) size);
    }

    private long countBytes(ContentResolver resolver) {
        long total = 0;
        byte[] buffer = new byte[bufferSize];
        try (InputStream in = resolver.openInputStream(source)) {
            // openInputStream may return null, which counts as unreadable.
            if (in == null) {
                return -1;
            }
            int n;
            // read returns -1 at end of stream, which ends the loop; for example, a 2500-byte file
            // with the 1024 buffer reads 1024, 1024 and 452, totalling 2500.
            while ((n = in.read(buffer)) > 0) {
                total += n;
            }
        } catch (IOException | SecurityException e) {
            // A missing file, lost permission or I/O error all give -1, which upload treats as a
            // cancel.
            return -1;
        }
        return total;
    }
}
