/*
 * Singleton that turns package requests into system intents started from the application context:
 * a market details URI to install, a package URI delete request to uninstall, and a package-info
 * lookup to test presence. Install and uninstall return nothing; the user finishes them on the
 * screen that opens.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.fenvoro.lemonade.LemonUtilities;

/**
 * Installs, uninstalls and looks up other apps for the engine's pages: installing opens the app's
 * market page, uninstalling asks the system to delete the package.
 */
public final class AppManager {
    private static final String LOGTAG = AppManager.class.getCanonicalName();

    private static final AppManager instance = new AppManager();

    public static AppManager getInstance() {
        return instance;
    }

    public void installApp(String packageName) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    public void uninstallApp(String packageName) {
        startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
    }

    public boolean isAppInstalled(String packageName) {
        try {
            // Any package info found counts as installed; flags 0 ask for no extra data, and only
            // NameNotFoundException counts as absent.
            PackageCheckerProvider.get(LemonUtilities.getApplicationContext()).getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Started from the application context, so a new task is needed; a device without a market or
     * package installer just does nothing.
     */
    private static void startActivity(Intent intent) {
        Context context = LemonUtilities.getApplicationContext();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            // nothing to hand the request to
        }
    }
}
