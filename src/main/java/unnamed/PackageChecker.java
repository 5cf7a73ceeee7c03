/*
 * Wraps a Context to query the package manager, and checks whether a package name belongs to a
 * given uid. That check uses AppOpsManager from KitKat on and a package listing below it.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public final class PackageChecker {
    public final Context context;

    public PackageChecker(Context context) {
        this.context = context;
    }

    public final ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    public final PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getPackageInfo(packageName, flags);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final boolean isPackageForUid(int uid, String packageName) {
        // From KitKat on, checkPackage throws SecurityException when the package does not belong
        // to the uid, so a normal return means a match.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                ((AppOpsManager) this.context.getSystemService(Context.APP_OPS_SERVICE)).checkPackage(uid, packageName);
                return true;
            } catch (SecurityException e) {
                return false;
            }
        }
        // Older platforms list the uid's packages instead. A null list yields false, and only an
        // exact string match counts.
        String[] packagesForUid = this.context.getPackageManager().getPackagesForUid(uid);
        if (packagesForUid != null) {
            for (String item : packagesForUid) {
                if (packageName.equals(item)) {
                    return true;
                }
            }
        }
        return false;
    }
}
