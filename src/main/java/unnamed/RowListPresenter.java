/*
 * Configures leanback's list-row presenter: the default select effect follows the public
 * effectEnabled flag, and z-order shadows are always off.
 */
package unnamed;

import android.content.Context;

import androidx.leanback.widget.ListRowPresenter;

/**
 * Leanback's ListRowPresenter for the search screen's rows. Items always sit in a FrameLayout
 * wrapper: SuggestionPresenter sizes its cards through FrameLayout.LayoutParams on their first
 * bind, before a bare item view in the row's list would have any layout params.
 */
public final class RowListPresenter extends ListRowPresenter {
    private static final String LOGTAG = RowListPresenter.class.getCanonicalName();

    /** Whether the focused row's items get the dimming select effect. */
    public boolean effectEnabled = true;

    @Override
    public boolean isUsingDefaultListSelectEffect() {
        // Returns the flag's value at the moment of each call; it starts out true.
        return effectEnabled;
    }

    /**
     * Static shadows, unlike z-order ones, need the wrapper, so items are wrapped without the
     * select effect too.
     */
    @Override
    public boolean isUsingZOrder(Context context) {
        // False for every context, so the context argument is never consulted.
        return false;
    }
}
