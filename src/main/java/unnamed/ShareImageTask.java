/*
 * Writes a page image into the external cache off the main thread and offers it to other apps
 * through an ACTION_SEND intent. The cache name comes from PageContextMenu.shareImage, which
 * picked one not yet used there. Because this runs on a background thread, both error dialogs are
 * posted to the menu's handler.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import com.fenvoro.lemonade.PuffinPage;

import java.io.File;

final class ShareImageTask extends AsyncTask<PuffinPage, Void, Void> {
  final PageContextMenu menu;
  final String fileName;
  final long imageId;

  ShareImageTask(PageContextMenu menu, String fileName, long imageId) {
    this.menu = menu;
    this.fileName = fileName;
    this.imageId = imageId;
  }

  private Void share(PuffinPage... pages) {
    final File cacheDir = menu.getContext().getExternalCacheDir();
    final File cacheFile = new File(cacheDir, fileName);
    // The image is written to the cache file, and a false result shows the cannot-share error.
    boolean saved = pages[0].saveImage(imageId, cacheFile.getAbsolutePath());
    if (saved) {
      Intent i = new Intent(android.content.Intent.ACTION_SEND);
      i.setType("image/png");
      // The file goes out as a FileProvider content URI with read and write grants, so the
      // receiving app can open it without storage access.
      i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(menu.getContext(),
              menu.getContext().getPackageName() + ".fileprovider", cacheFile));
      i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
              Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      try {
        // The send is started straight from the background thread with no chooser. An
        // ActivityNotFoundException means no installed app accepts an image/png send.
        menu.getContext().startActivity(i);
      } catch (ActivityNotFoundException e) {
        menu.mHandler.post(new Runnable() {
          @Override
          public final void run() {
            String application_not_available = menu.getContext()
                    .getString(AppResources.String.application_not_available);
            new DialogBuilder(menu.getContext())
                    .setTitle(application_not_available)
                    .setMessage(application_not_available)
                    .setPositiveButton(AppResources.String.alert_dialog_ok, null)
                    .show();
          }
        });
      }
    } else {
      final String message = menu.getContext().getString(AppResources.String.cannot_share_image);
      final String title = menu.getContext().getString(AppResources.String.error);
      menu.mHandler.post(new Runnable() {
        @Override
        public final void run() {
          new DialogBuilder(menu.getContext())
                  .setTitle(title)
                  .setMessage(message)
                  .setPositiveButton(AppResources.String.alert_dialog_ok, null).show();
        }
      });
    }
    // The Void result is unused, since this task overrides no onPostExecute.
    return null;
  }

  @Override
  protected final Void doInBackground(PuffinPage... pages) {
    return share(pages);
  }
}
