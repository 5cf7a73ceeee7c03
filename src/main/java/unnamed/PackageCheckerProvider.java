/*
 * Process-wide lazy singleton for PackageChecker; the first caller's context fixes the checker,
 * and later contexts are ignored.
 */
package unnamed;

import android.content.Context;

public final class PackageCheckerProvider {

    private PackageChecker cachedChecker = null;

    public static PackageChecker get(Context context) {
        return instance.createChecker(context);
    }

    private static PackageCheckerProvider instance = new PackageCheckerProvider();

    private synchronized PackageChecker createChecker(Context context) {
        if (cachedChecker == null) {
            // Prefers the application context so the cached checker does not keep a short-lived
            // context alive.
            if (context.getApplicationContext() != null) {
                context = context.getApplicationContext();
            }
            cachedChecker = new PackageChecker(context);
        }
        return cachedChecker;
    }
}
