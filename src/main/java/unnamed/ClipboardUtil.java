/*
 * Wraps the system clipboard for an activity. startListening registers one shared listener that
 * forwards clipboard changes. readPrimaryClip and writePrimaryClip report their outcome through a
 * ClipTextCallback instead of a return value. When the clipboard throws a SecurityException, both
 * request a storage permission through PermissionHelper and call themselves again once it is
 * granted, or report failure otherwise.
 */
package unnamed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ClipboardUtil implements ClipboardManager.OnPrimaryClipChangedListener {

    public interface ClipChangeListener {
        void onClipChanged();
    }

    public interface ClipTextCallback {
        void onResult(boolean success, CharSequence text);
    }

    /**
     * Holds the listener that startListening registered last; startListening unregisters it before
     * replacing it.
     */
    private static ClipboardUtil instance;

    /**
     * May be null, in which case clipboard changes are ignored.
     */
    private ClipChangeListener changeListener;


    /**
     * Registers with the system clipboard for the life of the application's clipboard service, so
     * that no activity stays referenced through it, and forwards every change to listener.
     */
    private ClipboardUtil(Activity activity, ClipChangeListener listener) {
      changeListener = listener;
      ClipboardManager clipboardManager =
          (ClipboardManager) activity.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
      clipboardManager.addPrimaryClipChangedListener(this);

    }

    public final void onPrimaryClipChanged() {
        if (changeListener != null)
            changeListener.onClipChanged();
    }

    @SuppressLint("infer")
    public static void startListening(Activity activity, ClipChangeListener listener) {
        // The listener of an earlier start stops, so each change is forwarded once.
        if (instance != null)
            ((ClipboardManager) activity.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE))
                .removePrimaryClipChangedListener(instance);
        // The constructor registers the new instance with the clipboard service, so creating it is
        // enough to start forwarding changes.
        instance = new ClipboardUtil(activity, listener);
    }

    public static void readPrimaryClip(final Activity activity, final ClipTextCallback callback) {
        try {
            // Unlike the listener registration, this uses the activity's own clipboard service.
            ClipboardManager clipboardManager =
                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = clipboardManager.getPrimaryClip();
            // Only the first item of the clip is read; any further items are ignored.
            if (clip != null && clip.getItemAt(0) != null) {
                ClipData.Item item = clip.getItemAt(0);
                // coerceToText turns items that are not plain text, such as URIs or intents, into
                // text.
                CharSequence text = item.coerceToText(activity);
                callback.onResult(true, text.toString());
            } else {
                callback.onResult(false, null);
            } 
        } catch (SecurityException e) {
            // After the permission dialog, the read is retried in full on a grant, and failure is
            // reported on a denial or an empty result.
            PermissionHelper.requestPermissions(activity, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE},
                    new PermissionHelper.PermissionCallback() {
                        public final void onPermissionsResult(int[] grantResults) {
                            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                readPrimaryClip(activity, callback);
                            } else {
                                callback.onResult(false, null);
                            }
                        }
                    }); 
        } catch (NullPointerException e) {
          callback.onResult(false, null);
        } catch (Exception e) {
          callback.onResult(false, null);
        }
    }


    /**
     * Here the callback may be null, unlike in readPrimaryClip. Only SecurityException is caught,
     * so any other exception reaches the caller.
     */
    public static void writePrimaryClip(final Activity activity, final String text, final ClipTextCallback callback) {
        try {
          ClipboardManager clipboardManager =
              (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
          // The clip has a null label and holds the text as its only plain-text item.
          ClipData clip = ClipData.newPlainText(null, text);
          clipboardManager.setPrimaryClip(clip);
          if (callback != null) callback.onResult(true, null);
          } catch (SecurityException e) {
            PermissionHelper.requestPermissions(activity, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new PermissionHelper.PermissionCallback() {
                        public final void onPermissionsResult(int[] grantResults) {
                            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                writePrimaryClip(activity, text, callback);
                            } else if (callback != null) {
                                callback.onResult(false, null);
                            }
                        }
                    });
          }
        }
}
