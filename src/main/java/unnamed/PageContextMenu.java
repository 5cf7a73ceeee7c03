/*
 * Builds the long-press menu for a page and carries out the chosen action. The constructor
 * collects Action entries depending on whether the touched spot has a link, an image or both, and
 * turns their labels into the dialog rows. It keeps the same list so a clicked row index maps back
 * to its Action. Saving an image derives a file name, then either runs DownloadChooserTask or
 * downloads straight to shared storage; startDownload gets the storage permission and download
 * runs a SaveImageTask. Sharing derives a PNG name that is unique in the external cache and hands
 * it to ShareImageTask.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.lemonade.PuffinPage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PageContextMenu extends DialogBuilder {
  /**
   * Each entry holds the string resource used as its row label.
   */
  enum Action {
    OPEN(AppResources.String.cmenu_open),
    OPEN_IN_NEW_WINDOW(AppResources.String.cmenu_open_in_new_window),
    OPEN_IN_BACKGROUND_WINDOW(AppResources.String.cmenu_open_in_background),
    COPY_LINK(AppResources.String.cmenu_copy_link),
    SAVE_LINK(AppResources.String.cmenu_save_link),
    SAVE_IMAGE(AppResources.String.cmenu_save_image),
    SHARE_IMAGE(AppResources.String.cmenu_share_image),
    SELECT_TEXT(AppResources.String.cmenu_select_text),
    ;

    private int labelRes;

    Action(int labelRes) {
      this.labelRes = labelRes;
    }
  }

  private static final String LOGTAG = PageContextMenu.class.getCanonicalName();
  /**
   * A no-argument Handler binds to the looper of the thread that builds the menu. The image tasks
   * post their error dialogs through it.
   */
  Handler mHandler = new Handler();

  public PageContextMenu(Context context,
                         final PuffinPage.ContextInfo info,
                         final PuffinPage page,
                         Point contentViewInitialTouchPoint,
                         Point contentViewLatestTouchPoint) {
    super(context);
    // The order items are added here is the row order, and onClick indexes this same list, so the
    // two always stay aligned.
    final List<Action> items = new ArrayList<>();
    // Link entries appear only for a non-empty link URL. When LemonUtilities reports Facebook or
    // restricted link actions, open and save are withheld and only copy remains.
    if (info.linkUrl != null && info.linkUrl.length() != 0) {
      setTitle(info.linkUrl);
      if (!LemonUtilities.isFacebook() && !LemonUtilities.isLinkActionRestricted()) {
        items.add(Action.OPEN);
        items.add(Action.OPEN_IN_NEW_WINDOW);
        items.add(Action.OPEN_IN_BACKGROUND_WINDOW);
      }
      items.add(Action.COPY_LINK);
      if (!LemonUtilities.isFacebook() && !LemonUtilities.isLinkActionRestricted()) {
        items.add(Action.SAVE_LINK);
      }
    }
    // A nonzero imageId marks an image. The image source URL becomes the title only when no link
    // title was set, so for a linked image the link wins.
    if (info.imageId != 0L) {
      if (info.linkUrl == null || info.linkUrl.length() == 0) {
        setTitle(info.srcUrl);
      }
      items.add(Action.SAVE_IMAGE);
      items.add(Action.SHARE_IMAGE);
    }
    // Select text is always added, so the menu is never empty even with no link and no image.
    items.add(Action.SELECT_TEXT);

    String[] array = new String[items.size()];
    for (int i = 0; i < items.size(); i++) {
      array[i] = getContext().getString(items.get(i).labelRes);
    }

    setItems(array, new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        // which is the tapped row's position, which matches the index in items.
        switch (items.get(which)) {
          case OPEN:
            page.loadUrl(info.linkUrl);
            return;
          case OPEN_IN_NEW_WINDOW:
            page.tabs.openInNewWindow(info.linkUrl);
            return;
          case OPEN_IN_BACKGROUND_WINDOW:
            page.openInBackgroundWindow();
            return;
          case COPY_LINK:
            ClipboardUtil.writePrimaryClip(page.mActivity, info.linkUrl, null);
            return;
          case SAVE_LINK:
            // A null page ends the click without saving.
            if (page == null) {
              break;
            }
            page.saveLink(info.linkUrl);
            return;
          case SAVE_IMAGE:
            saveImage(PageContextMenu.this, info, page);
            return;
          case SHARE_IMAGE:
            shareImage(PageContextMenu.this, info, page);
            break;
          case SELECT_TEXT:
            page.selectText(contentViewInitialTouchPoint, contentViewLatestTouchPoint, true);
            return;
        }
      }
    });
  }

  /**
   * Derives the share name from the source URL's last path segment after baseName, or the URL host
   * when that yields nothing. The result is always true.
   */
  private static boolean shareImage(final PageContextMenu menu,
                                    final PuffinPage.ContextInfo info,
                                    final PuffinPage page) {


    String fileName = null;
    if (info.srcUrl != null && info.srcUrl.length() != 0) {
      final Uri srcUri = Uri.parse(info.srcUrl);
      fileName = baseName(srcUri.getLastPathSegment());
      if (fileName == null || fileName.length() == 0) {
        fileName = srcUri.getHost();
      }
    }

    if (fileName != null) {
      int index = fileName.lastIndexOf(".");
      if (index != -1) {
        // Everything after the last dot is replaced with .png. For example, "photo.jpg" becomes
        // "photo.png" and a host fallback of "host.name" becomes "host.png".
        fileName = fileName.substring(0, fileName.lastIndexOf(".")) + ".png";  // .xxx => .png
      } else {
        fileName = fileName + ".png";
      }
    } else {
      fileName = "download.png";
    }

    // Sharing writes into external storage, so any state other than mounted shows an error
    // instead. MEDIA_SHARED picks the busy-card title, and every other unmounted state picks the
    // no-card title.
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      String cannotStartDownloading =
          menu.getContext().getString(AppResources.String.cannot_start_downloading);
      final String message = cannotStartDownloading + " " + fileName;
      String title;
      if (Environment.MEDIA_SHARED.equals(state)) {
        title = menu.getContext().getString(AppResources.String.sd_card_busy);
      } else {
        title = menu.getContext().getString(AppResources.String.no_sd_card);
      }
      new DialogBuilder(menu.getContext())
          .setTitle(title)
          .setMessage(message)
          .setPositiveButton(AppResources.String.alert_dialog_ok, null).show();
    } else {
      final File cacheDir = menu.getContext().getExternalCacheDir();
      File file = new File(cacheDir, fileName);
      // Append "(n)" to the base name until no cached file has that name.
      String uniqueName = fileName;
      int index = 1;
      // The name always contains a dot by now, so the split is safe. The base name stays fixed
      // while only the counter grows. For example, if photo.png and photo(1).png both exist, the
      // loop ends at photo(2).png.
      while (file.exists()) {
        uniqueName = fileName.substring(0, fileName.lastIndexOf("."))
            + "(" + index + ")" + fileName.substring(fileName.lastIndexOf("."));
        file = new File(cacheDir, uniqueName);
        index++;
      }

      long imageId = info.imageId;
      // Saving and sharing happen in ShareImageTask, using the page passed to execute.
      new ShareImageTask(menu, uniqueName, imageId).execute(page);
    }
    return true;
  }

  /**
   * When PermissionHelper.requestPermissions returns true, the download starts at once. Otherwise
   * the callback starts it only if the first grant result is PERMISSION_GRANTED, so a denial or an
   * empty result drops the download with no message.
   */
  final void startDownload(final String fileName,
                           final PuffinPage.ContextInfo info,
                           final PuffinPage page,
                           int dest) {
    if (PermissionHelper.requestPermissions(page.mActivity, new String[] {
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    }, new PermissionHelper.PermissionCallback() {
      @Override
      public void onPermissionsResult(int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          download(fileName, info, page, dest);
        }
      }
    })) {
      download(fileName, info, page, dest);
    }
  }

  /**
   * An SD-card destination with no external download path shows an error dialog and stops before
   * the start toast.
   */
  private void download(String fileName, PuffinPage.ContextInfo info, PuffinPage page, int dest) {
    Activity activity = page.mActivity;
    if (dest == DownloadPrompt.DownloadDestination.DEST_SD_CARD
        && LemonUtilities.getExternalDownloadPath() == null) {
      String message =
          activity.getString(AppResources.String.cannot_start_downloading) + " " + fileName;
      new DialogBuilder(activity)
          .setTitle(activity.getString(AppResources.String.no_sd_card))
          .setMessage(message)
          .setPositiveButton(AppResources.String.alert_dialog_ok, null)
          .show();
      return;
    }
    Toast.makeText(activity, activity.getString(AppResources.String.start_downloading),
        Toast.LENGTH_SHORT).show();

    String destinationFolder;
    if (dest == DownloadPrompt.DownloadDestination.DEST_SHARED_STORAGE) {
      destinationFolder = Environment.getExternalStoragePublicDirectory(
          Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    } else {
      // Any destination other than shared storage, the SD card included, writes to the external
      // download path.
      destinationFolder = LemonUtilities.getExternalDownloadPath();
    }

    // The name is passed through LemonUtilities.uniqueFileName for the chosen folder before the
    // target file is built.
    fileName = LemonUtilities.uniqueFileName(destinationFolder, fileName);

    long imageId = info.imageId;
    File file = new File(destinationFolder, fileName);
    // The save runs in the background, and SaveImageTask reports success or failure afterwards.
    new SaveImageTask(this, imageId, file, fileName, page).execute(page);
  }

  /**
   * Save the image to local disk.
   *
   * @param menu The parent popup menu.
   * @param info The context info.
   * @param page The page.
   */
  private static void saveImage(final PageContextMenu menu,
                                final PuffinPage.ContextInfo info,
                                final PuffinPage page) {
    // Unlike sharing, an existing extension is kept and only a name without a dot gets .png. For
    // example, "photo.jpg" stays as it is, "photo" becomes "photo.png", and an empty or missing
    // source URL gives "download.png".
    String fileName = null;
    if (info.srcUrl != null && info.srcUrl.length() != 0) {
      final Uri srcUri = Uri.parse(info.srcUrl);
      fileName = baseName(srcUri.getLastPathSegment());
      if (fileName == null || fileName.length() == 0) {
        fileName = srcUri.getHost();
      }
    }

    if (fileName != null) {
      if (fileName.lastIndexOf(".") == -1) {
        fileName = fileName + ".png";
      }
    } else {
      fileName = "download.png";
    }

    String srcUrl = info.srcUrl;
    // The chooser runs unless it is disabled. Where an SD-card option exists, it also needs an
    // external download path. In every other case the image goes straight to shared storage with
    // no prompt.
    if (!LemonUtilities.isDownloadChooserDisabled()
        && (!LemonUtilities.hasSdCardDownloadOption()
            || LemonUtilities.getExternalDownloadPath() != null)) {
      new DownloadChooserTask(menu, page, fileName,
          srcUrl != null && srcUrl.startsWith("http"), info, srcUrl).execute();
      return;
    }
    menu.startDownload(fileName, info, page,
        DownloadPrompt.DownloadDestination.DEST_SHARED_STORAGE);
  }

  /**
   * Returns the text after the last '/' or '\'. With neither present, max(-1, -1) + 1 = 0 keeps
   * the whole name. A trailing separator gives "", and "." or ".." give null; callers then fall
   * back to the host.
   */
  private static String baseName(String name) {
    if (name == null) {
      return null;
    }
    String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
    if (base.equals(".") || base.equals("..")) {
      return null;
    }
    return base;
  }
}
