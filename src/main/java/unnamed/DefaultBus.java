/*
 * Event bus whose posts reach subscribers on the main thread. A post made on the main thread is
 * delivered at once, and a post from any other thread is queued to a handler on the main looper.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

public final class DefaultBus extends Bus {
  private final Handler mHandler = new Handler(Looper.getMainLooper());

  @Override
  public final void post(final Object event) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      super.post(event);
    } else {
      mHandler.post(new Runnable() {
        @Override
        public final void run() {
          // The qualified super call is needed because a plain post here would call this override
          // again.
          DefaultBus.super.post(event);
        }
      });
    }
  }
}
