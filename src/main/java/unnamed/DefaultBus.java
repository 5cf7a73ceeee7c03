package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Events are delivered on the main thread. Main-thread callers dispatch at once; others are posted
 * and dispatched later.
 */
public final class DefaultBus extends ajj {
  private final Handler mHandler = new Handler(Looper.getMainLooper());

  @Override
  public final void M(final Object event) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      super.M(event);
    } else {
      mHandler.post(new Runnable() {
        @Override
        public final void run() {
          DefaultBus.super.M(event);
        }
      });
    }
  }
}
