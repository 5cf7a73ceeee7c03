/*
 * Asks a TV home screen channel receiver to update, but only on Android O or newer and only when
 * neither the Fire OS check nor the TV AIS check is true. The receiver is created once by
 * reflection, cached, and called directly with an update intent.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Build;

import com.fenvoro.lemonade.LemonUtilities;

public final class HomeScreenChannelUpdater {
  private static BroadcastReceiver updateReceiver;

  public static void updateHomeScreenChannel() {

    if (LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.O)
        && !LemonUtilities.isFireOs()
        && !LemonUtilities.isTvAis()
        ) {
      if (updateReceiver == null) {
        // If the class cannot be loaded or created, the error is dropped and the field stays null,
        // so the next call tries again.
        try {
          updateReceiver = (BroadcastReceiver)Class.forName(
              "com.fenvoro.appTV.UpdateHomeScreenChannelReceiver").newInstance();
        } catch (Exception e) {
        }
      }
      if (updateReceiver != null) {
        // onReceive is called directly instead of through a broadcast, so it runs on the caller's
        // thread.
        updateReceiver.onReceive(LemonUtilities.getApplicationContext(),
            new Intent("com.fenvoro.appTV.action.UPDATE_HOME_SCREEN_CHANNEL"));
      }
    }
  }
}
