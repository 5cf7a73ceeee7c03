/*
 * Runs the single-press back action once the 500 ms double-press window posted by
 * LemonTVController.onNavigationBack has passed. It acts only while doubleBackPending is still
 * set, and clears it first. A second press in time removes this callback and clears the flag
 * itself, so this action does not run.
 */
package unnamed;

import android.view.KeyEvent;

import com.fenvoro.appTV.ui.TVBrowsingMenuActivity;
import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.lemonade.PuffinPage;

final class BackButtonRunnable implements Runnable {
    final LemonTVController controller;

    BackButtonRunnable(LemonTVController c) {
        controller = c;
    }

    @Override
    public final void run() {
        if (controller.doubleBackPending) {
            controller.doubleBackPending = false;
            // A lone tab with no back history on the homepage URL goes to the two-step exit.
            // Otherwise native mode navigates, isFireOs() or isTvAis() devices go back, and all
            // others open the browsing menu.
            if (TabManager.getInstance().tabs.size() == 1 && !TabManager.getInstance().getActiveTab().canGoBack()
                    && TabManager.getInstance().getActiveTabUrl().equals(controller.getDefaultHomepage())) {
                Analytics.sendFeatureEvent("ExitAppBeforeConnected_ByBackButton", "LemonTVController");
                controller.handleBackExit();
            } else if (controller.nativeMode) {
                if (controller.isNativeControlMode()) {
                    PuffinPage page = TabManager.getInstance().getActivePage();
                    if (page != null) {
                        // Native control sends Escape to the page instead of navigating.
                        page.sendKeyEvent(KeyEvent.ACTION_DOWN,
                                KeyEvent.KEYCODE_ESCAPE);
                        page.sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE);
                    }
                } else {
                    controller.goBackOrClose();
                }
            } else if (LemonUtilities.isFireOs() || LemonUtilities.isTvAis()) {
                Analytics.sendFeatureEvent("GoBack_ByBackButton_FireOS", "LemonTVController");
                controller.goBackOrClose();
            } else {
                Analytics.sendFeatureEvent("OpenTVBrowsingMenu_ByBackButton", "LemonTVController");
                TVBrowsingMenuActivity.start(controller.activity, controller.pushedUrl, controller.bookmarkedUrl, controller.dpadMouseMode);
            }
        }
    }
}
