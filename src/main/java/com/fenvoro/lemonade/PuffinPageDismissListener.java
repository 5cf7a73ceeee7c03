package com.fenvoro.lemonade;

import android.widget.PopupWindow;

/**
 * Whatever closes the popup, PuffinPage.access$3300 runs for the page.
 */
final class PuffinPageDismissListener implements PopupWindow.OnDismissListener {

    final PuffinPage page;

    PuffinPageDismissListener(PuffinPage page) {
        this.page = page;
    }

    public final void onDismiss() {
        String logTag = PuffinPage.LOGTAG;
        PuffinPage.access$3300(page);
    }
}
