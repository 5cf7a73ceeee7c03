package unnamed;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;

public class PermissionHelper {
  private static final String LOGTAG = PermissionHelper.class.getCanonicalName();
  private static HashMap<Integer, PermissionRequest> pendingRequests = new HashMap<Integer, PermissionRequest>();
  // Each request gets its own code, so results arriving in any order find their own callback.
  private static int nextRequestCode = 0;

  /**
   * Process M style permission request
   *
   * @param activity    the activity context
   * @param permissions the permission to request
   * @param callback    callback to notify who need this permission
   * @return true if all request permissions are granted
   */
  public static boolean requestPermissions(Activity activity, String[] permissions,
                                           PermissionCallback callback) {
    boolean needsToGivePermission = false;
    // Any single permission not granted triggers a request. An empty array returns true.
    for (String permission : permissions) {
      if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
        needsToGivePermission = true;
        break;
      }
    }

    if (!needsToGivePermission) {
      return true;
    }

    // With a null callback nothing is requested and the method returns false.
    if (callback != null) {
      for (String permission : permissions) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
          break;
        }
      }

      final PermissionRequest permissionRequest = new PermissionRequest(permissions, callback);
      // The request code passed back to onPermissionResult keys the pending request.
      final int requestCode = nextRequestCode++;
      pendingRequests.put(requestCode, permissionRequest);
      ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    return false;
  }

  /**
   * requestCode must be a code from requestPermissions that is still pending. The entry is
   * removed before the callback runs.
   */
  public static void onPermissionResult(final int requestCode, final int[] grantResults) {
    PermissionRequest permissionRequest = pendingRequests.remove(requestCode);
    PermissionCallback callback = permissionRequest.callback;
    callback.onPermissionsResult(grantResults);
  }

  public interface PermissionCallback {
    public void onPermissionsResult(int[] grantResults);
  }
}
