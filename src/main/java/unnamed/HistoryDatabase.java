/*
 * Keeps visited pages in one SQLite table through SQLiteOpenHelper, which creates the table on
 * first open. recordHistory updates the row of a known URL or inserts a new one, and
 * deleteHistoryBefore removes rows by their latest visit time.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite store of visited pages behind HistoryManager: one row per URL in table "histories", whose
 * created_at (ms) is the time of the latest visit.
 */
public final class HistoryDatabase extends SQLiteOpenHelper {
    private static final String LOGTAG = HistoryDatabase.class.getCanonicalName();

    private static final String DATABASE_NAME = "history.db";
    /**
     * onUpgrade only runs when this number is higher than the one stored in the database file; it
     * does nothing at present.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Column order id, title, url, created_at: SuggestionAdapter reads them by these positions.
     */
    public static final String[] HISTORY_COLUMNS = {"_id", "title", "url", "created_at"};

    public HistoryDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE on url backs the one-row-per-URL rule that recordHistory keeps.
        db.execSQL("CREATE TABLE histories (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, "
                + "url TEXT NOT NULL UNIQUE, created_at INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A URL seen before keeps its row and gets the new title and time, so it is listed once.
     */
    public synchronized void recordHistory(String url, String title) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("created_at", System.currentTimeMillis());
        // update returns the number of rows changed; 0 means the URL is new, so the same values
        // plus url are inserted. synchronized keeps two calls on this helper for one new URL from
        // both reaching the insert.
        if (db.update("histories", values, "url = ?", new String[]{url}) == 0) {
            values.put("url", url);
            db.insert("histories", null, values);
        }
    }

    /**
     * Deletes the rows last visited before time (ms).
     */
    public synchronized void deleteHistoryBefore(long time) {
        // Strict less-than: a row stamped exactly at time stays.
        getWritableDatabase().delete("histories", "created_at < ?", new String[]{String.valueOf(time)});
    }
}
