/*
 * Starts the log export once write access to external storage is available. If
 * PermissionHelper.requestPermissions returns true, the export runs at once. Otherwise the
 * callback runs it when the first result is granted.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ExternalLogExporter {
    public static void exportLogWithPermission(final Activity activity) {
        if (PermissionHelper.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public final void onPermissionsResult(int[] grantResults) {
                        // An empty result array or a denied first result exports nothing.
                        if (grantResults.length > 0) {
                            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                exportLog(activity);
                            }
                        }
                    }
                })) {
            exportLog(activity);
        }
    }

    /**
     * Each call starts a new ExportLogTask, because an AsyncTask instance can only be executed
     * once.
     */
    static void exportLog(final Context context) {
        new ExportLogTask(context).execute();
    }
}
