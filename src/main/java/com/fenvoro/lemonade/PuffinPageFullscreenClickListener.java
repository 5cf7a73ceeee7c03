package com.fenvoro.lemonade;

import android.view.View;

/**
 * Leaves fullscreen first if active, then runs the exit action, then hides the menu.
 */
final class PuffinPageFullscreenClickListener implements View.OnClickListener {

    final PuffinPage page;

    PuffinPageFullscreenClickListener(PuffinPage page) {
        this.page = page;
    }

    public final void onClick(View v) {
        if (this.page.isFullscreen()) {
            this.page.exitFullscreen();
        }
        this.page.onExitMenuItemClick();
        this.page.hideMenu();
    }
}
