/*
 * Sends each level straight to android.util.Log under one fixed tag: both error calls go to Log.e,
 * both warnings to Log.w, info to Log.i and verbose to Log.v. Nothing is filtered here, so the
 * platform log's settings decide what shows.
 */
package unnamed;

import android.util.Log;

/** The LogSink TagManagerLog starts with: writes to the Android log. */
final class DefaultLog implements LogSink {
    private static final String LOGTAG = "DefaultLog";

    @Override
    public void errorWithException(String message, Throwable throwable) {
        Log.e(LOGTAG, message, throwable);
    }

    @Override
    public void error(String message) {
        Log.e(LOGTAG, message);
    }

    @Override
    public void info(String message) {
        Log.i(LOGTAG, message);
    }

    @Override
    public void warnWithException(String message, Throwable throwable) {
        Log.w(LOGTAG, message, throwable);
    }

    @Override
    public void verbose(String message) {
        Log.v(LOGTAG, message);
    }

    @Override
    public void warning(String message) {
        Log.w(LOGTAG, message);
    }
}
