package unnamed;

import android.content.Context;

import com.fenvoro.lemonade.LemonUtilities;

import java.io.File;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Base class for bitmap caches kept in a subdirectory of the app cache dir; the lock lets reads
 * share access while a write runs alone.
 */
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

        // A plain file with the directory's name would make mkdirs fail, so it is deleted first.
        if (!cacheDir.isDirectory()) {
            //noinspection ResultOfMethodCallIgnored
            cacheDir.delete();
            //noinspection ResultOfMethodCallIgnored
            cacheDir.mkdirs();
        }
    }
}
