package unnamed;

import java.io.FileNotFoundException;

import rx.functions.Func2;

/**
 * Retry rule of a thumbnail write: one more try after a FileNotFoundException, which BitmapCache$3
 * answers by recreating a removed cache directory.
 */
public final class BitmapCache$2 implements Func2<Integer, Throwable, Boolean> {
    final BitmapCache cache;

    public BitmapCache$2(BitmapCache bitmapCache) {
        this.cache = bitmapCache;
    }

    @Override
    public final Boolean call(Integer obj, Throwable obj2) {
        return obj < 2 && obj2 instanceof FileNotFoundException;
    }
}
