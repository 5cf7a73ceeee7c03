package com.fenvoro.lemonade;

import android.view.View;

/**
 * The item action runs before the menu is hidden.
 */
final class PuffinPageFirstItemClickListener implements View.OnClickListener {

    final PuffinPage page;

    PuffinPageFirstItemClickListener(PuffinPage page) {
        this.page = page;
    }

    public final void onClick(View v) {
        this.page.onFirstMenuItemClick();
        this.page.hideMenu();
    }
}
