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

    public final ApplicationInfo getApplicationInfo(String string, int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getApplicationInfo(string, flags);
    }

    public final PackageInfo getPackageInfo(String str, int flag) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getPackageInfo(str, flag);
    }

    @TargetApi(19)
    public final boolean isPackageForUid(int i, String str) {
        boolean z = false;
        if (Build.VERSION.SDK_INT >= 19) {
            z = true;
        }
        if (z) {
            try {
                ((AppOpsManager) this.context.getSystemService("appops")).checkPackage(i, str);
                return true;
            } catch (SecurityException e) {
                return false;
            }
        }
        String[] packagesForUid = this.context.getPackageManager().getPackagesForUid(i);
        if (packagesForUid != null) {
            for (String item : packagesForUid) {
                if (str.equals(item)) {
                    return true;
                }
            }
        }
        return false;
    }
}
