/*
 * Base class for leanback settings screens: subclasses supply the header, the rows and the
 * selection handler. GuidedStepFragment calls onCreateGuidance and onCreateActions while it builds
 * the screen, and onGuidedActionClicked when a row is picked. show() installs the fragment as the
 * root step inside the activity's content view.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.ArrayList;
import java.util.List;

/**
 * A settings screen: a header and a list of rows, one of which the user picks. Built on
 * leanback's GuidedStepFragment, a framework Fragment, so the host is a plain Activity.
 */
public abstract class SettingsFragment extends GuidedStepFragment {
    private static final String LOGTAG = SettingsFragment.class.getCanonicalName();

    /** Shows the screen as the activity's root content. */
    public static void show(final Activity activity, final SettingsFragment fragment) {
        GuidedStepFragment.addAsRoot(activity, fragment, android.R.id.content);
    }

    public abstract SettingsHeader.SettingsHeaderData createHeader();

    /** Adds the rows in the order they are shown. */
    public abstract void addItems(List<SettingItem> items);

    /**
     * Receives the row the user clicked.
     */
    public abstract void onItemSelected(SettingItem item);

    /** Moves the selection to the row at index; valid once the view exists. */
    protected void setSelectedIndex(final int index) {
        setSelectedActionPosition(index);
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(final Bundle savedInstanceState) {
        // A new header object is created each time leanback asks for guidance.
        return createHeader();
    }

    @Override
    public void onCreateActions(final List<GuidedAction> actions, final Bundle savedInstanceState) {
        // Subclasses fill a typed list, which is then copied into leanback's action list in the
        // same order.
        final List<SettingItem> items = new ArrayList<SettingItem>();
        addItems(items);
        actions.addAll(items);
    }

    @Override
    public void onGuidedActionClicked(final GuidedAction action) {
        // The cast holds because onCreateActions adds nothing but SettingItems.
        onItemSelected((SettingItem) action);
    }
}
