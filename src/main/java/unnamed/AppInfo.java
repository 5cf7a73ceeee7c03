/*
 * Reads what the crash reporter needs from the package: getAppId reads the manifest meta-data
 * entry and getAppName the application label. Both read through the context's PackageManager on
 * every call, and nothing is cached.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The crash-report identity of the app: the app id the upload URL names, read from the manifest's
 * meta-data, and the app's label for the crash dialog.
 */
public final class AppInfo {
    private static final String LOGTAG = AppInfo.class.getCanonicalName();
    /** Manifest meta-data holding the app id of the crash-report service. */
    static final String APP_ID_KEY = "net.hockeyapp.android.appIdentifier";

    /**
     * Returns null when the manifest has no app id.
     */
    public static String getAppId(Context context) {
        try {
            // GET_META_DATA is needed for metaData to be filled; the checked NameNotFoundException
            // still has to be caught.
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(APP_ID_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // String.valueOf turns whatever CharSequence the label is, styled or plain, into a plain
        // String.
        return String.valueOf(context.getPackageManager().getApplicationLabel(info));
    }
}
