/*
 * Locks internet access behind a four-character passcode once usage has been idle for more than
 * two seconds. The passcode is kept only as a salted SHA256 hex digest in the default shared
 * preferences, and setting or clearing it refreshes the home screen channel. Usage times are
 * cached in memory, loaded lazily and mirrored to preferences with throttled writes, all under the
 * class lock.
 */
package unnamed;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenvoro.lemonade.LemonUtilities;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Provides functionality for locking access to the internet for a period of time following
 * inactivity.
 */
public final class InternetLock {
  private static long lastUsageTime;
  /**
   * Time last written to preferences; recordUsage compares against it to skip writes made less
   * than a second apart.
   */
  private static long lastSavedUsageTime;

  private static synchronized long getLastUsageTime() {
    // A zero cache, whether never loaded or cleared by resetUsage, triggers a preferences read on
    // each call, so a stored zero is re-read every time.
    if (lastUsageTime != 0) return lastUsageTime;
    SharedPreferences preferences =
        PreferenceManager.getDefaultSharedPreferences(LemonUtilities.getApplicationContext());
    lastUsageTime = preferences.getLong("internet_lock_last_usage_time_millis", 0);
    lastSavedUsageTime = lastUsageTime;
    return lastUsageTime;
  }

  public static boolean hasPasscode() {
    SharedPreferences preferences =
        PreferenceManager.getDefaultSharedPreferences(LemonUtilities.getApplicationContext());
    // Any non-empty stored hash counts as a passcode; clearPasscode writes an empty string to
    // remove it.
    return preferences.getString("internet_lock_passcode_hash", "").length() != 0;
  }

  public static boolean isLocked() {
    if (!hasPasscode()) return false;
    // Example: last use at 10,000 ms and now 12,500 ms gives 2,500 > 2,000, so it is locked; after
    // resetUsage the time is zero, so any set passcode locks at once.
    return System.currentTimeMillis() - getLastUsageTime() > 2000;
  }

  private static String hashPasscode(String passcode) {
    String salted = "PuffinTV Lock " + passcode
        + " for " + LemonUtilities.getApplicationContext().getPackageName();
    try {
      MessageDigest md = MessageDigest.getInstance("SHA256");
      md.update(salted.getBytes());
      byte[] byteData = md.digest();
      StringBuffer hexString = new StringBuffer();
      for (int i = 0; i < byteData.length; i++) {
        hexString.append(Integer.toHexString(0xFF & byteData[i]));
      }
      return hexString.toString();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return passcode;
  }

  public static void clearPasscode() {
    SharedPreferences preferences =
        PreferenceManager.getDefaultSharedPreferences(LemonUtilities.getApplicationContext());
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("internet_lock_passcode_hash", "");
    editor.commit();
    HomeScreenChannelUpdater.updateHomeScreenChannel();
  }

  public static void setPasscode(String passcode) {
    // Anything other than exactly four characters is ignored silently, leaving the previous
    // passcode in place.
    if (passcode == null || passcode.length() != 4) {
      return;
    }
    SharedPreferences preferences =
        PreferenceManager.getDefaultSharedPreferences(LemonUtilities.getApplicationContext());
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("internet_lock_passcode_hash", hashPasscode(passcode));
    // commit writes synchronously, so the new hash is stored before the home screen channel update
    // runs.
    editor.commit();
    HomeScreenChannelUpdater.updateHomeScreenChannel();
  }

  /**
   * Call whenever usage of the internet occurred.
   */
  public static void markUsed() {
    recordUsage(0);
  }

  /**
   * Records usage at the current time plus the given offset. The time is saved when an offset
   * is given or the last saved time is more than a second older.
   * @param durationMs  Offset in ms added to the current time.
   */
  public static synchronized void recordUsage(long durationMs) {
    // A positive offset places the usage time in the future, so recordUsage(60000) keeps isLocked
    // false for about 62 seconds.
    long time = System.currentTimeMillis() + durationMs;
    lastUsageTime = time;
    // Example: saved at 5,000 ms, a markUsed at 5,600 only updates memory, while one at 6,100
    // (1,100 ms later) writes; a non-zero offset always writes, and so does the first call before
    // anything was loaded, since the saved time is still zero.
    if (durationMs != 0 || time - lastSavedUsageTime > 1000) {
      SharedPreferences preferences =
          PreferenceManager.getDefaultSharedPreferences(LemonUtilities.getApplicationContext());
      SharedPreferences.Editor ed = preferences.edit();
      ed.putLong("internet_lock_last_usage_time_millis", time);
      lastSavedUsageTime = time;
      ed.commit();
    }
  }

  public static synchronized void resetUsage() {
    lastUsageTime = 0;
    SharedPreferences preferences =
        PreferenceManager.getDefaultSharedPreferences(LemonUtilities.getApplicationContext());
    SharedPreferences.Editor ed = preferences.edit();
    ed.putLong("internet_lock_last_usage_time_millis", 0);
    ed.commit();
    lastSavedUsageTime = 0;
  }

  public static boolean checkPasscode(String enteredPasscode) {
    // Same four-character rule as setPasscode; other lengths fail without hashing.
    if (enteredPasscode == null || enteredPasscode.length() != 4) {
      return false;
    }
    SharedPreferences preferences =
        PreferenceManager.getDefaultSharedPreferences(LemonUtilities.getApplicationContext());
    String hashed = hashPasscode(enteredPasscode);

    String oldHash = preferences
        .getString("internet_lock_passcode_hash", "");
    return oldHash.equals(hashed);
  }
}
