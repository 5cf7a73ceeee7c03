/*
 * Carries what a save-destination prompt needs: the activity to show it from, the file name, a
 * showGoogleDrive flag for offering that destination, and the listener that gets the choice. Only
 * the four-argument constructor is public; the private one leaves the flag true.
 */
package unnamed;

import android.app.Activity;

public class DownloadDestinationRequest  {
  private static final String LOGTAG = DownloadDestinationRequest.class.getCanonicalName();
  boolean showGoogleDrive = true;
  String fileName;
  ResultListener listener;
  Activity mActivity;

  private DownloadDestinationRequest(Activity activity, String fileName, ResultListener listener) {
    mActivity = activity;
    this.fileName = fileName;
    this.listener = listener;
  }

  /**
   * showGoogleDrive overrides the field of that name, which is otherwise true.
   */
  public DownloadDestinationRequest(Activity activity, String fileName, boolean showGoogleDrive, ResultListener listener) {
    this(activity, fileName, listener);
    this.showGoogleDrive = showGoogleDrive;
  }
}
