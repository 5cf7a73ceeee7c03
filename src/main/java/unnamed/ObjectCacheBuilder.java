/*
 * Configures and creates an ObjectCache whose files live under the app cache directory, one
 * subdirectory per app version. ramSize is optional, and diskSize ends the chain. diskSize clears
 * the directories of other versions and creates the current one before constructing the cache.
 */
package unnamed;

import android.content.Context;

import java.io.File;

/**
 * Builds an ObjectCache: {@code new ObjectCacheBuilder<T>(name, appVersion, T.class)
 * .ramSize(bytes).diskSize(bytes)}. Entries live under the cache directory in
 * {@code <name>/<appVersion>}; the directories of other versions are dropped when the cache is
 * built, so an app update starts empty.
 */
public final class ObjectCacheBuilder<T> {
    private static final String LOGTAG = "ObjectCacheBuilder";

    private final String name;
    private final int version;
    private final Class<T> type;
    /**
     * 0 unless ramSize is called; ObjectCache then raises it to 1 byte.
     */
    private int ramSize;

    public ObjectCacheBuilder(String name, int version, Class<T> type) {
        this.name = name;
        this.version = version;
        this.type = type;
    }

    public ObjectCacheBuilder<T> ramSize(int bytes) {
        ramSize = bytes;
        return this;
    }

    /** Builds the cache; throws IllegalStateException while CacheContext has no context. */
    public ObjectCache<T> diskSize(int bytes) {
        Context context = CacheContext.getContext();
        if (context == null) {
            throw new IllegalStateException("CacheContext.setContext has not been called");
        }
        File root = new File(context.getCacheDir(), name);
        String current = String.valueOf(version);
        // null when the name directory does not exist yet, e.g. on first use.
        File[] versions = root.listFiles();
        if (versions != null) {
            for (File old : versions) {
                // Example: version 12 with entries "11" and "12" deletes "11" only; plain files
                // directly under the name go too.
                if (!old.getName().equals(current)) {
                    deleteTree(old);
                }
            }
        }
        File dir = new File(root, current);
        // mkdirs also creates the name directory if needed; failure stops the build.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("can not create " + dir);
        }
        return new ObjectCache<T>(type, ramSize, dir, bytes);
    }

    /**
     * Children go first because File.delete fails on a directory that still has entries.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
