/*
 * Stores bitmaps as image files in a named subdirectory of the app cache directory and exposes
 * reads and writes as RxJava 1 pieces: Reader feeds a Single, Writer feeds a Completable, and
 * WriteRetry is a retry predicate for that Completable. All three share one cache instance's
 * read-write lock, so several Readers may decode at once while a Writer holds the directory alone.
 * Writers produce JPEG files only, and Readers look for a JPEG first and then a PNG with the same
 * id.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenvoro.lemonade.LemonUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import rx.CompletableEmitter;
import rx.Single;
import rx.SingleSubscriber;
import rx.functions.Action1;
import rx.functions.Func2;

public class BitmapCache {

    static final String LOGTAG = BitmapCache.class.getCanonicalName();

    final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    protected final File cacheDir;

    @SuppressWarnings("unused")
    private BitmapCache() {
        cacheDir = null;
    }

    public BitmapCache(String dirName) {
        Context applicationContext = LemonUtilities.getApplicationContext();
        cacheDir = new File(applicationContext.getCacheDir(), dirName);

        // A plain file sitting on the path, or no entry at all, is cleared and replaced by a
        // directory; mkdirs also creates any missing parent.
        if (!cacheDir.isDirectory()) {
            //noinspection ResultOfMethodCallIgnored
            cacheDir.delete();
            //noinspection ResultOfMethodCallIgnored
            cacheDir.mkdirs();
        }
    }

    public static final class Reader implements Single.OnSubscribe<Bitmap> {
        final BitmapCache cache;
        final String id;
        final int sampleSize;

        public Reader(BitmapCache bitmapCache, String id, int sampleSize) {
            this.cache = bitmapCache;
            this.id = id;
            this.sampleSize = sampleSize;
        }

        @Override
        public final void call(SingleSubscriber<? super Bitmap> observer) {
            // Taken before the file lookup so that a concurrent Writer cannot be halfway through
            // the same file while it is decoded.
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
                // BitmapFactory scales each side down by this factor, e.g. 2 turns a 1280x720 file
                // into a 640x360 bitmap, while 1 keeps full size.
                options.inSampleSize = sampleSize;
                // Returns null when neither file exists or the data cannot be decoded, and that
                // null is passed to onSuccess rather than raised as an error.
                bitmap = BitmapFactory.decodeFile(file.toString(), options);
            } finally {
                cache.lock.readLock().unlock();
            }
            observer.onSuccess(bitmap);
        }
    }

    /**
     * Retry rule of a thumbnail write: one more try after a FileNotFoundException, which Writer
     * answers by recreating a removed cache directory.
     */
    public static final class WriteRetry implements Func2<Integer, Throwable, Boolean> {
        final BitmapCache cache;

        public WriteRetry(BitmapCache bitmapCache) {
            this.cache = bitmapCache;
        }

        @Override
        public final Boolean call(Integer attempt, Throwable error) {
            // RxJava passes a 1-based attempt count, so only the first failure may be retried, and
            // only if it is a FileNotFoundException; e.g. (1, FNFE) gives true, while (2, FNFE) or
            // (1, IOException) gives false.
            return attempt < 2 && error instanceof FileNotFoundException;
        }
    }

    public static final class Writer implements Action1<CompletableEmitter> {
        final BitmapCache cache;
        final Bitmap bitmap;
        final String id;
        final boolean deleteOnExit;

        public Writer(BitmapCache bitmapCache, String id, boolean deleteOnExit, Bitmap bitmap) {
            this.cache = bitmapCache;
            this.id = id;
            this.deleteOnExit = deleteOnExit;
            this.bitmap = bitmap;
        }

        @Override
        public final void call(CompletableEmitter emitter) {
            cache.lock.writeLock().lock();

            FileOutputStream stream = null;
            try {
                File file = new File(cache.cacheDir, id + ".jpg");
                if (deleteOnExit) {
                    // Registers the file for removal when the VM exits; the file is still written
                    // now.
                    file.deleteOnExit();
                }
                // A missing cache directory surfaces here, as a FileNotFoundException.
                stream = new FileOutputStream(file);
                // Always JPEG at quality 90 under the .jpg name, which is the name Reader tries
                // first.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            } catch (IOException e) {
                // The cache directory may have been removed; recreate it
                if ((e instanceof FileNotFoundException) && !cache.cacheDir.isDirectory()) {
                    //noinspection ResultOfMethodCallIgnored
                    cache.cacheDir.delete();
                    //noinspection ResultOfMethodCallIgnored
                    cache.cacheDir.mkdirs();
                }

                e.printStackTrace();
                // The error still reaches the subscriber after the directory is rebuilt, so
                // WriteRetry decides whether to write again.
                emitter.onError(e);
                return;
            } finally {
                cache.lock.writeLock().unlock();
                LemonUtilities.closeQuietly(stream);
            }
            emitter.onCompleted();
        }
    }
}
