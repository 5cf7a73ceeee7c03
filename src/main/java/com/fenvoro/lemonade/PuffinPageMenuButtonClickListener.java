/*
 * Forwards a menu button click to the page's onMenuButtonClick; the clicked view is not used.
 */
package com.fenvoro.lemonade;

import android.view.View;

final class PuffinPageMenuButtonClickListener implements View.OnClickListener {

    final PuffinPage page;

    PuffinPageMenuButtonClickListener(PuffinPage page) {
        this.page = page;
    }

    public final void onClick(View v) {
        this.page.onMenuButtonClick();
    }
}
