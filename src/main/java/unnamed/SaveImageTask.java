/*
 * Saves one page image to a file off the main thread, then reports the outcome on the main thread.
 * On failure it posts an error dialog to the menu's handler. On success it posts a
 * download-complete notification that opens the file through the app's FileProvider, registers the
 * download with the page's tabs and shows a toast.
 */
package unnamed;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.lemonade.PuffinPage;

import java.io.File;

/**
 * To use an {@link android.os.AsyncTask} you need to extend the base class, which is generic on
 * the following three types <Params, Progress, Result> where the SaveImageTask performs operations
 * on <Params>, reports <Progress> and outputs <Result>. For this case we do not need to report
 * progress so <Progress> should be void.
 */
final class SaveImageTask extends AsyncTask<PuffinPage, Void, Boolean> {
  final PageContextMenu menu;
  final long imageId;
  final File file;
  final String fileName;
  final PuffinPage page;

  SaveImageTask(PageContextMenu menu, long imageId, File file, String fileName, PuffinPage page) {
    this.menu = menu;
    this.imageId = imageId;
    this.file = file;
    this.fileName = fileName;
    this.page = page;
  }

  @Override
  protected final Boolean doInBackground(PuffinPage... pages) {
    // The save uses the page given to execute, not the page field, so execute needs at least one
    // page. download passes the same page for both.
    return pages[0].saveImage(this.imageId, this.file.getAbsolutePath());
  }

  @Override
  protected final void onPostExecute(Boolean result) {
    if (!result) {
      final String message = menu.getContext().getString(AppResources.String.cannot_save_image)
          + " " + fileName;
      final String title = menu.getContext().getString(AppResources.String.error);
      // The error dialog is posted through the menu handler instead of being shown directly from
      // this callback.
      menu.mHandler.post(new SaveErrorRunnable(this, title, message));
      return;
    }
    NotificationManager nm =
        (NotificationManager) menu.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    Context context = menu.getContext().getApplicationContext();
    Intent intent = new Intent(Intent.ACTION_VIEW);
    // The file is exposed as a content URI under the package name plus ".fileprovider", so that
    // provider's configured paths must cover the destination folder. The type is always image/png,
    // whatever the saved bytes are.
    intent.setDataAndType(
        FileProvider.getUriForFile(menu.getContext(),
            menu.getContext().getPackageName() + ".fileprovider", file), "image/png");
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    // Android requires FLAG_IMMUTABLE, or FLAG_MUTABLE, on pending intents from Android 12.
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    long currentTime = System.currentTimeMillis();
    NotificationCompat.Builder builder;
    // From Android O a notification must name a channel, so NotificationChannelCreator is given
    // the manager before the builder uses "DownloadChannel".
    if (LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.O)) {
      new NotificationChannelCreator(nm);
      builder = new NotificationCompat.Builder(menu.getContext(), "DownloadChannel");
    } else {
      builder = new NotificationCompat.Builder(menu.getContext());
    }
    builder.setSmallIcon(AppResources.Drawable.ic_notification_download).setWhen(currentTime);
    builder.setAutoCancel(true);
    builder.setContentTitle(fileName)
        .setContentText(menu.getContext().getString(AppResources.String.download_complete));
    builder.setContentIntent(contentIntent);
    // The notification id is the image id cast to int, so saving the same image again replaces the
    // earlier notification.
    nm.notify((int) imageId, builder.build());

    // The download is registered with the tabs as image/png under its absolute path.
    page.tabs.registerDownload(file.getAbsolutePath(), "image/png");

    Activity activity = page.mActivity;
    Toast.makeText(activity, activity.getString(AppResources.String.download_complete),
        Toast.LENGTH_SHORT).show();
  }
}
