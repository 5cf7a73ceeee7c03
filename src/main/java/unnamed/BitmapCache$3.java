package unnamed;

import android.graphics.Bitmap;

import com.fenvoro.lemonade.LemonUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import rx.CompletableEmitter;
import rx.functions.Action1;

/**
 * Writes the bitmap as a JPEG at quality 90 under the write lock, so no read decodes a
 * half-written file.
 */
public final class BitmapCache$3 implements Action1<CompletableEmitter> {
    final BitmapCache cache;
    final Bitmap bitmap;
    final String id;
    final boolean overwrite;

    public BitmapCache$3(BitmapCache bitmapCache, String str, boolean z, Bitmap bitmap) {
        this.cache = bitmapCache;
        this.id = str;
        this.overwrite = z;
        this.bitmap = bitmap;
    }

    @Override
    public final void call(CompletableEmitter emitter) {
        cache.lock.writeLock().lock();

        FileOutputStream stream = null;
        try {
            // Always saved under the .jpg name, which readers try before any .png for the same id.
            File file = new File(cache.cacheDir, id + ".jpg");
            if (overwrite) {
                file.deleteOnExit();
            }
            stream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        } catch (IOException e) {
            // The cache directory may have been removed; recreate it
            if ((e instanceof FileNotFoundException) && !cache.cacheDir.isDirectory()) {
                //noinspection ResultOfMethodCallIgnored
                cache.cacheDir.delete();
                //noinspection ResultOfMethodCallIgnored
                cache.cacheDir.mkdirs();
            }

            String.format(Locale.ENGLISH, "Unable to save bitmap to file - id[%s] e[%s]", id, e.toString());
            e.printStackTrace();
            emitter.onError(e);
            return;
        } finally {
            cache.lock.writeLock().unlock();
            LemonUtilities.closeQuietly(stream);
        }
        emitter.onCompleted();
    }
}
