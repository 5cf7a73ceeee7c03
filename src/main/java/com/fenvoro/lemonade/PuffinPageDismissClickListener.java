/*
 * On click, runs the page's back-menu-item action, then dismisses the page's menuPopup directly.
 */
package com.fenvoro.lemonade;

import android.view.View;

final class PuffinPageDismissClickListener implements View.OnClickListener {

    final PuffinPage page;

    PuffinPageDismissClickListener(PuffinPage page) {
        this.page = page;
    }

    public final void onClick(View v) {
        page.onBackMenuItemClick();
        page.menuPopup.dismiss();
    }
}
