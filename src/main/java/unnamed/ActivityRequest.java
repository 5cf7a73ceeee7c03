package unnamed;

import android.app.Activity;

public class ActivityRequest  {
  private static final String LOGTAG = ActivityRequest.class.getCanonicalName();
  boolean dismissible = true;
  String message;
  ResultListener listener;
  Activity mActivity;

  private ActivityRequest(Activity activity, String message, ResultListener listener) {
    mActivity = activity;
    this.message = message;
    this.listener = listener;
  }

  /**
   * canBack overrides dismissible, which is otherwise true.
   */
  public ActivityRequest(Activity activity, String message, boolean canBack, ResultListener listener) {
    this(activity, message, listener);
    dismissible = canBack;
  }
}
