package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import rx.Single;
import rx.SingleSubscriber;

/**
 * Decodes the cached bitmap for id under the read lock and passes it to the observer.
 */
public final class BitmapCache$1 implements Single.OnSubscribe<Bitmap> {
    final BitmapCache cache;
    final String id;
    final int sampleSize;

    public BitmapCache$1(BitmapCache bitmapCache, String id, int sampleSize) {
        this.cache = bitmapCache;
        this.id = id;
        this.sampleSize = sampleSize;
    }

    @Override
    public final void call(SingleSubscriber<? super Bitmap> observer) {
        cache.lock.readLock().lock();

        Bitmap bitmap;
        try {
            // Prefer the JPEG file, fall back to PNG
            File file = new File(cache.cacheDir, id + ".jpg");
            if (!file.isFile()) {
                file = new File(cache.cacheDir, id + ".png");
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // A sample size of 2 decodes at half width and height, a quarter of the pixels; values
            // below 1 decode at full size.
            options.inSampleSize = sampleSize;
            bitmap = BitmapFactory.decodeFile(file.toString(), options);
        } finally {
            cache.lock.readLock().unlock();
        }
        // Runs after the read lock is released, so the observer never holds it. If no readable
        // file exists, decodeFile yields null.
        observer.onSuccess(bitmap);
    }
}
