/*
 * Reads string resources by name from a separate config package, but only in the build variant the
 * utilities report, and turns them into booleans with a default of true.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.fenvoro.lemonade.LemonUtilities;

public class PuffinConfig {
    private static final String LOGTAG = PuffinConfig.class.getCanonicalName();

    private static boolean configLoaded = false;

    public static String getPuffinConfigString(Context context, String key) {
        // Outside that variant no lookup is made and callers get null.
        if (LemonUtilities.isPuffin() == false) {
            return null;
        }

        String value = null;
        PackageManager manager = context.getPackageManager();
        try {
            Resources configRes = manager.getResourcesForApplication("com.fenvoro.puffinConfig");
            // An unknown key gives id 0, so getString throws Resources.NotFoundException; that is
            // caught and null is returned, as when the package is missing.
            int resId = configRes.getIdentifier(key, "string", "com.fenvoro.puffinConfig");
            value = configRes.getString(resId);
        } catch (PackageManager.NameNotFoundException e) {

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        return value;
    }

    public static boolean getPuffinConfigBoolean(String key) {
        Context context = LemonUtilities.getApplicationContext();

        // An absent value stays true; otherwise only a case-insensitive "true" gives true, so
        // "TRUE" is true and "yes" or "1" is false.
        boolean result = true;
        String value = getPuffinConfigString(context, key);
        if (value != null) {
            if (value.equalsIgnoreCase("true")) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

}
