package unnamed;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;

public class PermissionHelper {
  private static final String LOGTAG = PermissionHelper.class.getCanonicalName();
  private static ArrayList<ChoiceRequest> pendingRequests = new ArrayList<ChoiceRequest>();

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
      if (SelfPermissionChecker.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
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
        if (PermissionRequester.shouldShowRationale(activity, permission)) {
          break;
        }
      }

      final ChoiceRequest choiceRequest = new ChoiceRequest(permissions, callback);
      pendingRequests.add(choiceRequest);
      // The request's position in the static pendingRequests list is the request code passed back
      // to onPermissionResult.
      final int requestIndex = pendingRequests.indexOf(choiceRequest);
      PermissionRequester.requestPermissions(activity, permissions, requestIndex);
    }

    return false;
  }

  /**
   * requestIndex must be a code from requestPermissions that is still pending. The entry is
   * removed before the callback runs.
   */
  public static void onPermissionResult(final int requestIndex, final int[] grantResult) {
    ChoiceRequest choiceRequest = pendingRequests.get(requestIndex);
    PermissionCallback callback = choiceRequest.listener;
    pendingRequests.remove(requestIndex);
    callback.onPermissionsResult(grantResult);
  }

  public interface PermissionCallback {
    public void onPermissionsResult(int[] grantResult);
  }
}
