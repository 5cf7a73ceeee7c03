/*
 * Declares the callback through which a page reports URL changes and thumbnails tagged by an int
 * key.
 */
package unnamed;

import android.graphics.Bitmap;

public interface PageCallbacks {
    /**
     * One listener receives both the page's new URLs and its thumbnails tagged by id.
     */
    public interface Listener
    {
        void onPageUrlChanged(String url);
        
        void onBitmapReady(int key, Bitmap bitmap);
    }
}
