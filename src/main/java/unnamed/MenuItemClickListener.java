/*
 * Handles taps on the rows of the overlay's popup menu. It closes the popup, then either copies
 * the active tab's URL or hands it to another app as a browsable intent.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.fenvoro.lemonade.BrowserClient;
import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.puffinTV.YouTube.R;

final class MenuItemClickListener implements AdapterView.OnItemClickListener {
  final BrowserOverlay overlay;

  MenuItemClickListener(BrowserOverlay overlay) {
    this.overlay = overlay;
  }

  @Override
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
  public final void onItemClick(AdapterView<?>  parent, View view, int position, long id) {
    overlay.popupMenu.dismiss();

    String url = TabManager.getInstance().getActiveTabUrl();

    // Row 2 copies the URL and returns. Row 1 opens the URL unchanged. Row 0 rewrites the scheme
    // first, and any other row does nothing.
    switch (position) {
      default:
        return;

      case 2:
        BrowserClient.getInstance().onWriteClipboard(url, null);
        BrowserClient.getInstance().w(url);
        return;

      case 1:
        break;

      case 0:
        // Only the URL's own scheme changes, not a link in its query.
        if (url.startsWith("http://")) {
          url = "puffin://" + url.substring("http://".length());
        } else if (url.startsWith("https://")) {
          url = "puffins://" + url.substring("https://".length());
        }
        break;
    }
    Intent intent;
    try {
      // If parseUri cannot read the URL, the tap ends silently.
      intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
    } catch (Exception exception) { return; }
    intent.addCategory(Intent.CATEGORY_BROWSABLE);
    // With the component and selector cleared, the intent is resolved only from its data and the
    // browsable category.
    intent.setComponent(null);
    if(LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1))
      intent.setSelector(null);
    try {
      overlay.mActivity.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      // When no app can handle the intent, a short toast is shown instead.
      Toast.makeText(overlay.mActivity, overlay.mActivity.getString(R.string.puffin_not_installed), Toast.LENGTH_SHORT).show();
    }
  }
}
