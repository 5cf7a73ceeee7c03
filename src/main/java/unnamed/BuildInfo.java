/*
 * Static finals filled once, when the class is first loaded, from the shared utilities. Every
 * later read sees those same values for the life of the process, so later changes are never seen.
 */
package unnamed;

import com.fenvoro.lemonade.LemonUtilities;

/**
 * Package, version and device facts written into each crash trace. Read once, when a trace is
 * first written, so the application context is set by then.
 */
final class BuildInfo {
    static final String PACKAGE_NAME = LemonUtilities.getApplicationContext().getPackageName();
    static final int VERSION_CODE = LemonUtilities.getVersionCode();
    static final String VERSION_NAME = LemonUtilities.getVersionName();
    static final String ANDROID_VERSION = LemonUtilities.getOsVersion();
    static final String MANUFACTURER = LemonUtilities.getManufacturer();
    static final String MODEL = LemonUtilities.getModel();
}
