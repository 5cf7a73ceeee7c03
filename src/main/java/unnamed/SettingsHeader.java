/*
 * Groups the header type for settings screens; the outer class only serves as a namespace for
 * SettingsHeaderData and cannot be instantiated.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import androidx.leanback.widget.GuidanceStylist;

/**
 * The guidance side of a settings screen: title, description, breadcrumb and icon, shown by
 * leanback's GuidanceStylist.
 */
public final class SettingsHeader {

    private SettingsHeader() {
    }

    /** The header texts and icon of one settings screen. */
    public static final class SettingsHeaderData extends GuidanceStylist.Guidance {
        public SettingsHeaderData(final String title, final String description,
                                  final String breadcrumb, final Drawable icon) {
            // All four values go straight to leanback's Guidance.
            super(title, description, breadcrumb, icon);
        }
    }
}
