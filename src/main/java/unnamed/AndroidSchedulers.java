package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * The RxJava scheduler of the Android main thread: work is posted to the main Looper, so results
 * observed on it may touch views and the bus. (rxandroid's class of the same name is an AAR only.)
 */
public final class AndroidSchedulers {
    private static final String LOGTAG = AndroidSchedulers.class.getCanonicalName();

    private static final Scheduler MAIN_THREAD = Schedulers.from(new Executor() {
        @Override
        public void execute(Runnable command) {
            // The Looper is looked up on each post rather than kept, since a host may replace the
            // main Looper between runs.
            new Handler(Looper.getMainLooper()).post(command);
        }
    });

    private AndroidSchedulers() {
    }

    public static Scheduler mainThread() {
        return MAIN_THREAD;
    }
}
