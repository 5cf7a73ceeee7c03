/*
 * Click handler bound to one PuffinPage. The clicked view is ignored, and each click runs the
 * page's forward action and then hides its menu.
 */
package com.fenvoro.lemonade;

import android.view.View;

/**
 * The item action runs before the menu is hidden.
 */
final class PuffinPageForwardItemClickListener implements View.OnClickListener {

    final PuffinPage page;

    PuffinPageForwardItemClickListener(PuffinPage page) {
        this.page = page;
    }

    public final void onClick(View v) {
        this.page.onForwardMenuItemClick();
        this.page.hideMenu();
    }
}
