/*
 * Keeps the window's keep-screen-on flag set while at least one named key holds it, counting
 * distinct keys. Each change is posted to the main looper, so the key list is only touched on that
 * thread and changes apply in call order.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;

public final class ScreenWakeLock {
    public static ScreenWakeLock instance;

    Window window;
    ArrayList<String> activeKeys;

    private Handler mHandler;

    public ScreenWakeLock(Window window) {
        this.window = window;
        activeKeys = new ArrayList<String>();
        mHandler = new Handler(Looper.getMainLooper());
    }

    public final void setKeepScreenOn(final boolean keepOn, final String key) {
        mHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (keepOn) {
                    // The flag is set only on the change from empty to non-empty; a duplicate key
                    // is not added twice.
                    if (activeKeys.size() == 0) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }

                    if (!activeKeys.contains(key)) {
                        activeKeys.add(key);
                    }
                } else {
                    // Removing an unknown key is harmless, but if the list is empty afterwards the
                    // flag is cleared. Example: keys a and b on, a off keeps the flag, b off
                    // clears it.
                    activeKeys.remove(key);
                    if (activeKeys.size() == 0) {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            }
        });
    }
}
