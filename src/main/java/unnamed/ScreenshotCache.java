/*
 * Singleton BitmapCache over the tab_screenshots directory, created on the first getInstance call
 * through the holder class; at creation it deletes any file whose name begins with a dot.
 */
package unnamed;

import java.io.File;

@SuppressWarnings("WeakerAccess")
public final class ScreenshotCache extends BitmapCache {

    private ScreenshotCache() {
        super("tab_screenshots");

        File[] files = cacheDir.listFiles();

        if (files != null) {
            for (File f : files) {
                if (f.getName().startsWith(".")) {
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                }
            }
        }
    }

    public static ScreenshotCache getInstance() {
        return InstanceHolder.s_instance;
    }

    public static String keyOf(int tabId, boolean isLandscape) {
        // The key is the tab id in decimal, e.g. tab 12 gives "12".
        return "" + tabId;
    }

    static final class InstanceHolder {
        private static final ScreenshotCache s_instance = new ScreenshotCache();
    }
}
