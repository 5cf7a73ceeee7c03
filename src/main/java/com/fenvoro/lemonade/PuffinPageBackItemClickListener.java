/*
 * On click, runs the page's back-menu-item action and then hides its menu through hideMenu.
 */
package com.fenvoro.lemonade;

import android.view.View;

final class PuffinPageBackItemClickListener implements View.OnClickListener {

    final PuffinPage page;

    PuffinPageBackItemClickListener(PuffinPage page) {
        this.page = page;
    }

    public final void onClick(View v) {
        this.page.onBackMenuItemClick();
        this.page.hideMenu();
    }
}
