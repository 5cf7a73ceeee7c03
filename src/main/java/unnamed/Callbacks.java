package unnamed;

import android.graphics.Bitmap;

public interface Callbacks {
    /**
     * One listener receives both language-code results and bitmaps tagged by id.
     */
    public interface Listener
    {
        void onResult(String languageCode);
        
        void onBitmapReady(int id, Bitmap bitmap);
    }
}
