// Stand-in for the device's activity manager behind Activity.startActivityIfNeeded, which the host
// answers "started" without starting anything or finding a target, and for the device's back
// press, which the host answers by finishing; see the class comment.
package standin;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the device's activity manager behind Activity.startActivityIfNeeded, which the
 * host answers "started" without starting anything or finding a target. As on a device, the
 * intent is resolved with the package manager: no target throws ActivityNotFoundException, the
 * calling activity as the target starts nothing (false), and any other target is started as
 * startActivityForResult starts it, so tests see it. Back pops the framework fragments' back stack
 * first, as on a device, where the host only finishes. Every other Activity method keeps
 * Robolectric's own shadow.
 */
@Implements(Activity.class)
public class ShadowDeviceActivity extends ShadowActivity {
    @Implementation
    protected boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
        ResolveInfo target = realActivity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (target == null) {
            throw new ActivityNotFoundException("No Activity found to handle " + intent);
        }
        ComponentName caller = realActivity.getComponentName();
        if (caller.getPackageName().equals(target.activityInfo.packageName)
                && caller.getClassName().equals(target.activityInfo.name)) {
            return false;
        }
        realActivity.startActivityForResult(intent, requestCode, options);
        return true;
    }

    @Implementation
    protected void onBackPressed() {
        // Unlike Activity.onBackPressed on a device, which first collapses an expanded action view
        // in the action bar and returns if it did, this stub goes straight to the framework
        // fragments' back stack.
        FragmentManager fragments = realActivity.getFragmentManager();
        if (fragments.isStateSaved() || !fragments.popBackStackImmediate()) {
            super.onBackPressed();
        }
    }
}
