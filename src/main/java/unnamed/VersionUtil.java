/*
 * Reads the platform SDK level from the string Build.VERSION.SDK, logging an error and returning 0
 * when it does not parse.
 */
package unnamed;

import android.os.Build;

final class VersionUtil {
    static int version() {
        try {
            return Integer.parseInt(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            TagManagerLog.error("Invalid version number: " + Build.VERSION.SDK);
            return 0;
        }
    }
}
