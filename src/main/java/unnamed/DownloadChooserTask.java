/*
 * Carries one save-image request to the main thread and picks its download destination there. The
 * background step is empty, so all the work happens in onPostExecute. It wraps the request in a
 * DownloadDestinationRequest whose listener is a ChooserResultListener reading this task's fields.
 * It then either applies the stored "download_to_where" preference at once or shows a
 * DownloadChoiceDialog, which reports the user's pick to the same listener.
 */
package unnamed;

import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.fenvoro.lemonade.PuffinContentView;
import com.fenvoro.lemonade.PuffinPage;

final class DownloadChooserTask extends AsyncTask<Void, Void, Void> {
  final PageContextMenu menu;
  final PuffinPage page;
  final String fileName;
  final boolean isHttp;
  final PuffinPage.ContextInfo info;
  final String srcUrl;

  DownloadChooserTask(PageContextMenu menu, PuffinPage page, String fileName,
      boolean isHttp, PuffinPage.ContextInfo info, String srcUrl) {
    this.menu = menu;
    this.page = page;
    this.fileName = fileName;
    this.isHttp = isHttp;
    this.info = info;
    this.srcUrl = srcUrl;
  }

  @Override
  protected final Void doInBackground(Void... params) {
    // Nothing runs off the main thread, and the null result is ignored.
    return null;
  }

  @Override
  protected final void onPostExecute(Void aVoid) {
    // Only http(s) sources offer Google Drive.
    DownloadDestinationRequest request = new DownloadDestinationRequest(page.mActivity, fileName, isHttp,
        new ChooserResultListener(this));
    // A saved destination preference skips the destination dialog.
    String downloadToWhere = PreferenceManager.getDefaultSharedPreferences(request.mActivity)
        .getString("download_to_where", "ASK");
    // "ASK" is also the default when the preference is unset, and it falls through to the dialog.
    // Every other value maps straight to a listener call with no UI.
    if (!downloadToWhere.equals("ASK")) {
      switch (downloadToWhere) {
        case "SHARED_STORAGE":
          request.listener.onDestinationChosen(
              DownloadPrompt.DownloadDestination.DEST_SHARED_STORAGE);
          return;
        case "DROPBOX":
          request.listener.onCloudProviderChosen(DownloadPrompt.CloudProvider.DROPBOX);
          return;
        case "GOOGLE_DRIVE":
          request.listener.onCloudProviderChosen(DownloadPrompt.CloudProvider.GOOGLE_DRIVE);
          return;
        case "SD_CARD":
          request.listener.onDestinationChosen(DownloadPrompt.DownloadDestination.DEST_SD_CARD);
          return;
        // An unrecognised stored value falls back to shared storage, the same as "SHARED_STORAGE".
        default:
          request.listener.onDestinationChosen(
              DownloadPrompt.DownloadDestination.DEST_SHARED_STORAGE);
          return;
      }
    }
    // The dialog uses the content container's context rather than the page activity.
    PuffinContentContainer containerView = PuffinContentView.getContainerView();
    new DownloadChoiceDialog(containerView.getContext(), request.fileName, request.listener,
        request.showGoogleDrive).show();
  }
}
