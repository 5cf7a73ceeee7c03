package com.fenvoro.lemonade;

import android.view.View;

/**
 * The item action runs before the menu is hidden.
 */
final class PuffinPageSecondItemClickListener implements View.OnClickListener {

    final PuffinPage page;

    PuffinPageSecondItemClickListener(PuffinPage page) {
        this.page = page;
    }

    public final void onClick(View v) {
        this.page.onSecondMenuItemClick();
        this.page.hideMenu();
    }
}
