/*
 * Builds and reads android.os.WorkSource objects through hidden methods that are looked up by
 * reflection once, when the class loads. fromPackage turns a package name into its uid via
 * PackageCheckerProvider. fromUid then adds that uid to a new WorkSource, with the name when the
 * named add exists. getNames reads the entries back through size and getName. A failed reflective
 * call is logged and gives an empty or null result rather than throwing, and
 * hasUpdateDeviceStatsPermission checks the calling package's own permission.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.os.WorkSource;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WorkSourceUtil {
    private static final int MY_UID = Process.myUid();

    // Hidden WorkSource APIs, resolved reflectively; null when the platform lacks them.
    private static final Method ADD_UID_METHOD = getAddUidMethod();
    private static final Method ADD_UID_WITH_NAME_METHOD = getAddUidWithNameMethod();
    private static final Method SIZE_METHOD = getSizeMethod();
    private static final Method GET_METHOD = getGetMethod();
    private static final Method GET_NAME_METHOD = getGetNameMethod();
    private static final Method CREATE_WORK_CHAIN_METHOD = getCreateWorkChainMethod();
    private static final Method ADD_NODE_METHOD = getAddNodeMethod();

    /**
     * Prefers the uid-plus-name add and falls back to the uid-only add; when neither exists the
     * WorkSource comes back empty. A failed invocation is logged and the WorkSource is still
     * returned.
     */
    private static WorkSource fromUid(int uid, String packageName) {
        WorkSource workSource = new WorkSource();
        if (ADD_UID_WITH_NAME_METHOD != null) {
            try {
                // The named add is never handed a null name.
                if (packageName == null) {
                    packageName = "";
                }

                ADD_UID_WITH_NAME_METHOD.invoke(workSource, uid, packageName);
            } catch (Exception e) {
                Log.wtf("WorkSourceUtil", "Unable to assign blame through WorkSource", e);
            }
        } else {
            if (ADD_UID_METHOD != null) {
                try {
                    ADD_UID_METHOD.invoke(workSource, uid);
                } catch (Exception e) {
                    Log.wtf("WorkSourceUtil", "Unable to assign blame through WorkSource", e);
                }
            }
        }

        return workSource;
    }

    /**
     * Checks UPDATE_DEVICE_STATS for the caller's own package, from context.getPackageName(). A
     * null context or package manager yields false instead of an exception.
     */
    public static boolean hasUpdateDeviceStatsPermission(Context context) {
        if (context == null) {
            return false;
        } else if (context.getPackageManager() == null) {
            return false;
        } else {
            PackageChecker checker = PackageCheckerProvider.get(context);
            String packageName = context.getPackageName();
            return checker.context.getPackageManager().checkPermission("android.permission.UPDATE_DEVICE_STATS", packageName) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Returns 0 when size is unavailable or fails, which getNames treats the same as an empty
     * WorkSource.
     */
    private static int size(WorkSource workSource) {
        if (SIZE_METHOD != null) {
            try {
                return (Integer) SIZE_METHOD.invoke(workSource);
            } catch (Exception e) {
                Log.wtf("WorkSourceUtil", "Unable to assign blame through WorkSource", e);
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Returns null when getName is unavailable or fails, and getNames then skips that index.
     */
    private static String getName(WorkSource workSource, int index) {
        if (GET_NAME_METHOD != null) {
            try {
                return (String) GET_NAME_METHOD.invoke(workSource, index);
            } catch (Exception e) {
                Log.wtf("WorkSourceUtil", "Unable to assign blame through WorkSource", e);
                return null;
            }
        } else {
            return null;
        }
    }

    public static List<String> getNames(WorkSource workSource) {
        int count;
        if (workSource == null) {
            count = 0;
        } else {
            count = size(workSource);
        }

        // A null WorkSource or a zero size returns the shared immutable empty list; otherwise a
        // new mutable list is built.
        if (count == 0) {
            return Collections.emptyList();
        } else {
            List<String> names = new ArrayList<>();

            // Entries for which StringCheck.isNullOrEmpty is true are dropped, so the result can
            // be shorter than the size. For example, size 3 with one such entry gives two names.
            for (int i = 0; i < count; ++i) {
                String name = getName(workSource, i);
                if (!StringCheck.isNullOrEmpty(name)) {
                    names.add(name);
                }
            }

            return names;
        }
    }

    /**
     * Returns null for a null context, package manager or package name, an unknown package, or a
     * missing ApplicationInfo; only a resolved uid reaches fromUid.
     */
    public static WorkSource fromPackage(Context context, String packageName) {
        if (context != null && context.getPackageManager() != null) {
            if (packageName == null) {
                return null;
            } else {
                int uid;
                try {
                    // Flags 0 asks only for basic ApplicationInfo, and just the uid is used.
                    ApplicationInfo applicationInfo = PackageCheckerProvider.get(context).getApplicationInfo(packageName, 0);
                    if (applicationInfo == null) {
                        String message = "Could not get applicationInfo from package: " + packageName;
                        Log.e("WorkSourceUtil", message);
                        return null;
                    }

                    uid = applicationInfo.uid;
                } catch (PackageManager.NameNotFoundException e) {
                    String message = "Could not find package: " + packageName;
                    Log.e("WorkSourceUtil", message);
                    return null;
                }

                return fromUid(uid, packageName);
            }
        } else {
            return null;
        }
    }

    /**
     * Each lookup returns null when the method is missing, and the null field then turns off the
     * matching step in the callers.
     */
    private static Method getAddUidMethod() {
        try {
            return WorkSource.class.getMethod("add", Integer.TYPE);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The named add is looked up only when ApiLevels.supportsWorkSourceNames() is true. A lookup
     * failure is swallowed and leaves null.
     */
    private static Method getAddUidWithNameMethod() {
        if (ApiLevels.supportsWorkSourceNames()) {
            try {
                return WorkSource.class.getMethod("add", Integer.TYPE, String.class);
            } catch (Exception e) {
            }
        }

        return null;
    }

    private static Method getSizeMethod() {
        try {
            return WorkSource.class.getMethod("size");
        } catch (Exception e) {
            return null;
        }
    }

    private static Method getGetMethod() {
        try {
            return WorkSource.class.getMethod("get", Integer.TYPE);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gated the same way as the named add, so names are read only where they can be written.
     */
    private static Method getGetNameMethod() {
        if (ApiLevels.supportsWorkSourceNames()) {
            try {
                return WorkSource.class.getMethod("getName", Integer.TYPE);
            } catch (Exception e) {
            }
        }

        return null;
    }

    private static final Method getCreateWorkChainMethod() {
        if (ApiLevels.supportsWorkChains()) {
            try {
                return WorkSource.class.getMethod("createWorkChain");
            } catch (Exception e) {
                Log.w("WorkSourceUtil", "Missing WorkChain API createWorkChain", e);
            }
        }

        return null;
    }

    @SuppressLint({"PrivateApi"})
    private static final Method getAddNodeMethod() {
        if (ApiLevels.supportsWorkChains()) {
            try {
                return Class.forName("android.os.WorkSource$WorkChain").getMethod("addNode", Integer.TYPE, String.class);
            } catch (Exception e) {
                Log.w("WorkSourceUtil", "Missing WorkChain class", e);
            }
        }

        return null;
    }
}
