package unnamed;

import android.app.Activity;
import android.app.ActivityOptions;
import android.os.Build;
import android.os.Bundle;

/**
 * The scene-transition options a TV sub-screen is started (or closed) with. From Lollipop on they
 * come from {@link ActivityOptions#makeSceneTransitionAnimation}; earlier versions have none, and
 * {@link #toBundle()} gives null, which startActivityForResult accepts.
 */
public final class TransitionOptions {
    private static final String LOGTAG = "TransitionOptions";

    private final ActivityOptions options;

    private TransitionOptions(ActivityOptions options) {
        this.options = options;
    }

    /** Options for starting a screen from {@code activity}. */
    public static TransitionOptions forActivity(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new TransitionOptions(ActivityOptions.makeSceneTransitionAnimation(activity));
        }
        return new TransitionOptions(null);
    }

    /** The same factory under the name some callers use. */
    public static TransitionOptions create(Activity activity) {
        return forActivity(activity);
    }

    /** The options as the Bundle startActivity takes, or null where there are none. */
    public Bundle toBundle() {
        return options == null ? null : options.toBundle();
    }
}
