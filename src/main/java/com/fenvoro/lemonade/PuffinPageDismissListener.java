package com.fenvoro.lemonade;

import android.widget.PopupWindow;

/**
 * Whatever closes the popup, the page hears of it.
 */
final class PuffinPageDismissListener implements PopupWindow.OnDismissListener {

    final PuffinPage page;

    PuffinPageDismissListener(PuffinPage page) {
        this.page = page;
    }

    public final void onDismiss() {
        page.onMenuDismissed();
    }
}
