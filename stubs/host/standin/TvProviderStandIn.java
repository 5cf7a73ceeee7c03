// Stand-in for Android TV's TV provider (authority android.media.tv), which the host lacks; see the
// class comment.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Android TV's TV provider (authority android.media.tv), which the host lacks: keeps
 * the "channel" and "preview_program" tables in an in-memory SQLite database. A table gets a
 * column the first time a value names it. content://android.media.tv/TABLE[/ID][?channel=ID]
 * selects one row by id or the programs of one channel.
 */
public final class TvProviderStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE channel (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        db.execSQL("CREATE TABLE preview_program (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER)");
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    /** The selection the uri implies, and-ed with the caller's; its arguments go into args. */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        final List<String> parts = new ArrayList<String>();
        if (uri.getPathSegments().size() > 1) {
            parts.add("_id = ?");
            args.add(uri.getPathSegments().get(1));
        }
        if (uri.getQueryParameter("channel") != null) {
            parts.add("channel_id = ?");
            args.add(uri.getQueryParameter("channel"));
        }
        if (selection != null) {
            parts.add("(" + selection + ")");
            if (selectionArgs != null) {
                for (String a : selectionArgs) {
                    args.add(a);
                }
            }
        }
        return parts.isEmpty() ? null : String.join(" AND ", parts);
    }

    private void addColumns(String table, ContentValues values) {
        final List<String> known = new ArrayList<String>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                known.add(c.getString(1));
            }
        }
        for (String key : values.keySet()) {
            if (!known.contains(key)) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + key);
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Values are stored as the caller gives them, and any new key becomes a column. The
        // platform's TV provider instead keeps a fixed schema and records the calling app's
        // package name on each row it inserts.
        addColumns(table(uri), values);
        final long id = db.insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        final List<String> args = new ArrayList<String>();
        final String w = where(uri, selection, selectionArgs, args);
        return db.query(table(uri), projection, w, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        addColumns(table(uri), values);
        final List<String> args = new ArrayList<String>();
        return db.update(table(uri), values, where(uri, selection, selectionArgs, args),
                args.toArray(new String[0]));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final List<String> args = new ArrayList<String>();
        return db.delete(table(uri), where(uri, selection, selectionArgs, args),
                args.toArray(new String[0]));
    }

    @Override
    public String getType(Uri uri) {
        // Every uri gives null here, unlike the platform's TV provider, which answers with the
        // channel and program MIME types that TvContract defines.
        return null;
    }
}
