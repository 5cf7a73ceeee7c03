/*
 * One process-wide Context behind synchronized accessors. setContext keeps the application context
 * when there is one, so no activity is held, and getContext returns null until setContext has run.
 */
package unnamed;

import android.content.Context;

/**
 * The context whose cache directory the object caches write to. Set once the application exists
 * (JicamaClient.setContext); ObjectCacheBuilder refuses to build before that.
 */
public final class CacheContext {
    private static final String LOGTAG = "CacheContext";

    private static Context context;

    private CacheContext() {
    }

    public static synchronized void setContext(Context context) {
        CacheContext.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    static synchronized Context getContext() {
        return context;
    }
}
