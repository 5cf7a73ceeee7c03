/*
 * Click handler bound to one PuffinPage, set once by the constructor. The clicked view is ignored,
 * and each click acts only through that page's methods.
 */
package com.fenvoro.lemonade;

import android.view.View;

/**
 * Leaves fullscreen first if active, then closes the page (the close item), then hides the menu.
 */
final class PuffinPageCloseItemClickListener implements View.OnClickListener {

    final PuffinPage page;

    PuffinPageCloseItemClickListener(PuffinPage page) {
        this.page = page;
    }

    public final void onClick(View v) {
        if (this.page.isFullscreen()) {
            this.page.exitFullscreen();
        }
        this.page.onCloseMenuItemClick();
        this.page.hideMenu();
    }
}
