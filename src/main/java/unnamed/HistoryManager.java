/*
 * Static front end to a single HistoryDatabase: init must run first, after which history rows are
 * queried newest first, added on the RxJava io scheduler and trimmed by timestamp.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.Callable;

import rx.Completable;
import rx.schedulers.Schedulers;

public final class HistoryManager {

    private static HistoryDatabase database;

    public static void init(Context context) {
        database = new HistoryDatabase(context);
    }

    /**
     * Requires init to have run, since database is used directly here; the caller owns the
     * returned cursor and must close it.
     */
    public static Cursor queryHistories(int limit) {
        final SQLiteDatabase db = database.getReadableDatabase();

        String selection = new SqlClauses.WhereClause()
            .and("created_at > 0")
            .toString();

        String limitStr = null;

        // A limit of zero or less leaves limitStr null, which returns all matching rows; e.g. 20
        // becomes LIMIT 20.
        if (limit > 0) {
            limitStr = String.valueOf(limit);
        }

        return db.query(
            "histories",
            HistoryDatabase.HISTORY_COLUMNS,
            selection,
            null, /*selectionArgs*/
            null, /*groupBy*/
            null, /*having*/
            "created_at DESC", /*orderBy*/
            limitStr);
    }

    public static void addHistory(final String url, final String title) {
        if (database == null) {
            return;
        }

        // The insert runs on an io thread and this method returns at once, with nothing handed
        // back to the caller.
        Completable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                database.recordHistory(url, title);
                return null;
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    /**
     * Deletes every page visited before now (the main menu's Clear Recent History).
     */
    public static void trimHistory() {
        if (database != null) {
            // Runs on the calling thread, with the current wall-clock time in milliseconds as the
            // cut-off.
            database.deleteHistoryBefore(System.currentTimeMillis());
        }
    }
}
