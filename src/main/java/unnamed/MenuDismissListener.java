/*
 * Clears the overlay's popupMenu reference when the popup closes.
 */
package unnamed;

import android.widget.PopupWindow;

final class MenuDismissListener implements PopupWindow.OnDismissListener {

  final BrowserOverlay overlay;

  MenuDismissListener(BrowserOverlay overlay) {
    this.overlay = overlay;
  }

  @Override
  public final void onDismiss() {
    overlay.popupMenu = null;
  }
}
