/*
 * Reports from the running SDK level whether WorkSource name calls (API 18) and work chains (API
 * 28) exist, so callers make those calls only where they work.
 */
package unnamed;

import android.os.Build;

/** Which WorkSource features this Android version has (WorkSourceUtil). */
final class ApiLevels {
    /** WorkSource.add(int, String) and getName(int) came with API 18. */
    static boolean supportsWorkSourceNames() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /** WorkSource.createWorkChain came with API 28. */
    static boolean supportsWorkChains() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }
}
