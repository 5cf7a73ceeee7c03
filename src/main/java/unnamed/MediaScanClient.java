/*
 * Asks the system media scanner to index one file. The constructor connects, the connection
 * callback scans the given path and mimetype, and completion disconnects, so each instance handles
 * a single scan.
 */
package unnamed;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public final class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient
{
    private String filePath = "", mMimeType = "";
    private MediaScannerConnection scanner;
    
    public MediaScanClient(Context context, String file, String mimeType) {
        filePath = file;
        mMimeType = mimeType;
        scanner = new MediaScannerConnection(context, this);
        scanner.connect();
    }
    
    @Override
    public final void onMediaScannerConnected() {
        scanner.scanFile(filePath, mMimeType);
    }
    
    @Override
    public final void onScanCompleted(String path, Uri uri) {
        scanner.disconnect();
    }
}
