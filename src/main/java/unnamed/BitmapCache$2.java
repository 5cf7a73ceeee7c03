package unnamed;

import java.io.FileNotFoundException;

public final class BitmapCache$2 implements RetryPredicate {
    final BitmapCache cache;

    public BitmapCache$2(BitmapCache bitmapCache) {
        this.cache = bitmapCache;
    }

    @Override
    public final Object shouldRetry(Object obj, Object obj2) {
        return ((Integer) obj) < 2 && ((Throwable) obj2) instanceof FileNotFoundException;
    }
}
