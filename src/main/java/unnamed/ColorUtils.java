/*
 * Static helpers that choose the newer Context call when the SDK has it and fall back to the
 * Resources call otherwise, so callers need no version checks of their own.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * Reads colours and drawables from resources with the theme-aware calls where the platform has
 * them (API 23 for colours, API 21 for drawables) and the older calls below.
 */
public final class ColorUtils {
    private static final String LOGTAG = "ColorUtils";

    private ColorUtils() {
    }

    public static int getColor(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Context.getColor applies the context's theme to themed colour resources; the older
            // Resources call uses no theme.
            return context.getColor(resId);
        }
        return context.getResources().getColor(resId);
    }

    public static Drawable getDrawable(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Context.getDrawable likewise resolves theme attributes inside the drawable.
            return context.getDrawable(resId);
        }
        return context.getResources().getDrawable(resId);
    }
}
