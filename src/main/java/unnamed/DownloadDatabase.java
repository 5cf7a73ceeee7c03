/*
 * Keeps one SQLite table of downloads and works out each download's state from its stored sizes
 * plus a marker string kept in the etag column. Rows are created by the two insert methods and
 * looked up by _id or by downloadId. updateState moves a row between states by rewriting sizes and
 * the marker, and getStateCode reads them back. cancelDownload only sets a flag, while
 * deleteDownload removes the row, after which getStateCode reports FAILED. getInstance hands out
 * one shared helper, so every caller opens the same database.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DownloadDatabase extends SQLiteOpenHelper
{
    /**
     * The order matches the CREATE TABLE columns, and getDownloadItem reads positions 0 to 18 from
     * queries using this array, so inserting or reordering a name shifts every field it fills;
     * getIdByDownloadId relies on _id being at index 0.
     */
    public static final String[] COLUMNS = {
        "_id", "filename", "path", "webpage", "time", "size", "currentSize", "isCloud",
        "cloudServer", "requestId", "downloadId", "cookie", "mimetype", "referrer", "userAgent",
        "rbsAddr", "rbsPort", "canceled", "etag"
    };

    // State flags for getStateCode()...
    public static final class DownloadState {
        /**
         * getStateCode returns one of these codes. updateState acts only on DONE,
         * IN_PROGRESS_TO_CLOUD, FAILED and UNKNOWN, and changes nothing for IDLE or IN_PROGRESS.
         */
        public static final int
             STATE_IDLE = 1,
             STATE_DONE = 2,
             STATE_FAILED = 3,
             STATE_IN_PROGRESS = 4,
             STATE_UNKNOWN = 5,
             STATE_IN_PROGRESS_TO_CLOUD = 6;

        private static final int[] STATE_VALUES = { STATE_IDLE, STATE_DONE, STATE_FAILED, STATE_IN_PROGRESS, STATE_UNKNOWN, STATE_IN_PROGRESS_TO_CLOUD };
    };

    private static DownloadDatabase instance;
    private DownloadDatabase(Context context) {
        // Version 1; raising it runs onUpgrade, which drops the table and discards every stored
        // download rather than migrating it.
        super(context, "downloadmanager.db", null, 1);
    }

    /**
     * Created on the first call and reused afterwards, so the context passed on later calls is
     * ignored.
     */
    public static DownloadDatabase getInstance(Context context) {
        if (instance == null) instance = new DownloadDatabase(context);
        return instance;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY,filename TEXT,path TEXT,webpage TEXT,time INTEGER,"
                   + "size INTEGER,currentSize INTEGER,isCloud INTEGER,cloudServer INTEGER,requestId INTEGER,downloadId TEXT,"
                   + "cookie TEXT,mimetype TEXT,referrer TEXT,userAgent TEXT,rbsAddr TEXT,rbsPort INTEGER,canceled INTEGER,etag TEXT);");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS downloads");
        onCreate(db);
    }

    /**
     * Records a download to a local path with nothing transferred yet: currentSize is 0,
     * cloudServer is -1, and the caller's etag goes into the etag column. Returns the new _id, or
     * -1 if SQLite rejects the insert. getStateCode treats currentSize equal to size as done, so a
     * row inserted with size 0 reads as DONE at once.
     */
    public final long insertLocalDownload(DownloadRequest downloadRequest, long size, long time, String etag) {
        synchronized (this) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put("filename", downloadRequest.filename);
            values.put("path", downloadRequest.path);
            values.put("webpage", downloadRequest.url);
            values.put("time", time);
            values.put("size", size);
            values.put("isCloud", 0);
            values.put("mimetype", downloadRequest.mimeType);
            values.put("currentSize", 0L);
            values.put("cloudServer", -1);
            values.put("requestId", -1);
            values.put("downloadId", "");
            values.put("cookie", downloadRequest.cookie);
            values.put("referrer", downloadRequest.referrer);
            values.put("userAgent", downloadRequest.userAgent);
            values.put("rbsAddr", downloadRequest.rbsAddr);
            values.put("rbsPort", downloadRequest.port);
            values.put("canceled", 0);
            values.put("etag", etag);

            return db.insert("downloads", null, values);
        }
    }

    /**
     * Records a download headed to cloud storage, with an empty path and etag and cloudServer 1.
     * isCloud holds the provider value that getCloudName maps back to a name, and the stored
     * downloadId is what getIdByDownloadId looks up.
     */
    public final long insertCloudDownload(DownloadRequest downloadRequest, long size, long time, long isCloud) {
        synchronized (this) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            
            values.put("filename", downloadRequest.filename);
            values.put("path", "");
            values.put("webpage", downloadRequest.url);
            values.put("time", time);
            values.put("size", size);
            values.put("isCloud", isCloud);
            values.put("mimetype", downloadRequest.mimeType);
            values.put("currentSize", 0);
            values.put("cloudServer", 1);
            values.put("requestId", -1);
            values.put("downloadId", downloadRequest.downloadId);
            values.put("cookie", downloadRequest.cookie);
            values.put("referrer", downloadRequest.referrer);
            values.put("userAgent", downloadRequest.userAgent);
            values.put("rbsAddr", downloadRequest.rbsAddr);
            values.put("rbsPort", downloadRequest.port);
            values.put("canceled", 0);
            values.put("etag", "");

            return db.insert("downloads", null, values);
        }
    }

    /**
     * Returns the _id of the first matching row, or -1 when none matches. String.valueOf turns a
     * null argument into the text null, so a null argument never matches a stored NULL.
     */
    public final long getIdByDownloadId(String downloadId) {
        SQLiteDatabase db = getReadableDatabase();
        String where = "downloadId = ?";
        Cursor cursor = db.query("downloads", COLUMNS, where, new String[] { String.valueOf(downloadId) }, null, null, null);

        if (!cursor.moveToFirst()) {
            cursor.close();
            return -1;
        }
        long id = cursor.getLong(0);
        cursor.close();
        return id;
    }

    /**
     * Passes a null context, so a DONE update made through here never starts the media scan in
     * updateCurrentSize. Unknown downloadIds are ignored.
     */
    public final void updateStateByDownloadId(String downloadId, int stateInt) {
        long id = getIdByDownloadId(downloadId);
        if (id != -1) updateState(null, id, stateInt);
    }

    /**
     * For DONE and IN_PROGRESS_TO_CLOUD, the sizes are settled first and the matching marker is
     * written after. FAILED and UNKNOWN only write their marker.
     */
    public final void updateState(Context context, long id, int stateInt) {
        if ((stateInt == DownloadState.STATE_DONE) || (stateInt == DownloadState.STATE_IN_PROGRESS_TO_CLOUD)) {
            long size = getSize(id);

            // With a known size, setting currentSize equal to it makes the row read as complete;
            // for example, size 5000 sets currentSize to 5000.
            if (size > 0) updateCurrentSize(context, id, size);
            else {
                // Size is unknown (0 or less). The state is read before the marker below is
                // written, so it reflects the previous marker or sizes. Outside
                // IN_PROGRESS_TO_CLOUD, the bytes received become the size: size 0 with
                // currentSize 5000 stores size 5000. While uploading to the cloud, the stored size
                // is kept.
                int stateCode = getStateCode(id);

                SQLiteDatabase db = getReadableDatabase();
                String where = "_id = " + id;
                Cursor cursor = db.query("downloads", new String[] { "currentSize", "size" }, where, null, null, null, null);
                cursor.moveToFirst();

                size = cursor.getLong(cursor.getColumnIndex((stateCode == DownloadState.STATE_IN_PROGRESS_TO_CLOUD) ? "size" : "currentSize"));
                cursor.close();
                updateSize(id, size);
            }

            if (stateInt == DownloadState.STATE_IN_PROGRESS_TO_CLOUD) {
                updateEtag(id, "d2c_state_in_progress_to_cloud_storage");
            } else {
                updateEtag(id, "d2c_state_done");
            }
        }
        else if (stateInt == DownloadState.STATE_FAILED) updateEtag(id, "d2c_state_failed");
        else if (stateInt == DownloadState.STATE_UNKNOWN) updateEtag(id, "d2c_state_unknown");
    }

    /**
     * Stores the received byte count. When the context is non-null and the row is now complete
     * (size equal to currentSize), it starts a media scan of the stored path with the stored
     * mimetype.
     */
    public final void updateCurrentSize(Context context, long id, long currentSize) {
        SQLiteDatabase db = getWritableDatabase();
        String where = "_id = " + id;

        ContentValues values = new ContentValues();
        values.put("currentSize", currentSize);
        db.update("downloads", values, where, null);

        if (context == null) return;

        where = where + " AND size = currentSize";
        Cursor cursor = db.query("downloads", new String[] { "path", "mimetype" }, where, null, null, null, null);

        if (cursor.getCount() == 0) {
            cursor.close();
            return;
        }

        cursor.moveToFirst();

        // Update the media database...
        new MediaScanClient(context, cursor.getString(cursor.getColumnIndex("path")), cursor.getString(cursor.getColumnIndex("mimetype")));
        cursor.close();
    }

    /**
     * The etag column doubles as the state marker, so this overwrites any server etag stored at
     * insert time.
     */
    private void updateEtag(long id, String etag) {
        SQLiteDatabase db = getWritableDatabase();
        String where = "_id = " + id;

        ContentValues values = new ContentValues();
        values.put("etag", etag);
        db.update("downloads", values, where, null);
    }

    public final void updateSize(long id, long size) {
        SQLiteDatabase db = getWritableDatabase();
        String where = "_id = " + id;

        ContentValues values = new ContentValues();
        values.put("size", size);
        db.update("downloads", values, where, null);
    }

    /**
     * Returns rows newest first by time and leaves out rows flagged by cancelDownload. The caller
     * owns the returned cursor and must close it.
     */
    public final Cursor queryNotCanceled() {
        return getReadableDatabase().query(
            "downloads", COLUMNS, "canceled = 0", null, null, null, "time DESC"
        );
    }

    /**
     * Returns null when no row has this _id. isCloud becomes true for any nonzero value, and
     * inProgressToCloud is true only when the etag column holds the cloud-upload marker.
     */
    public final DownloadItem getDownloadItem(long id) {
        SQLiteDatabase db = getReadableDatabase();
        String where = "_id = " + id;
        
        Cursor cursor = db.query("downloads", COLUMNS, where, null, null, null, null);
        DownloadItem item = new DownloadItem();
        
        if (!cursor.moveToFirst()) {
            item = null;
        } else {
            item.id = cursor.getLong(0);
            item.filename = cursor.getString(1);
            item.path = cursor.getString(2);
            item.webpage = cursor.getString(3);
            item.time = cursor.getLong(4);
            item.size = cursor.getLong(5);
            item.currentSize = cursor.getLong(6);
            item.isCloud = cursor.getLong(7) != 0;
            // Read as text from an INTEGER column, so a cloud row's 1 comes back as the string 1.
            item.cloudServer = cursor.getString(8);
            item.requestId = cursor.getLong(9);
            item.downloadId = cursor.getString(10);
            item.cookie = cursor.getString(11);
            item.mimeType = cursor.getString(12);
            item.referrer = cursor.getString(13);
            item.userAgent = cursor.getString(14);
            item.rbsAddr = cursor.getString(15);
            item.rbsPort = cursor.getLong(16);
            item.canceled = cursor.getLong(17) != 0;
            item.etag = cursor.getString(18);
            item.inProgressToCloud = (item.etag != null) && item.etag.equals("d2c_state_in_progress_to_cloud_storage");
        }
        
        cursor.close();
        return item;
    }
    
    /**
     * A missing row, such as a canceled download's while its card is still shown, counts as FAILED.
     * Markers take precedence over sizes: a failed marker stays FAILED even when currentSize equals size.
     */
    public final int getStateCode(long id)
    {
        SQLiteDatabase db = getReadableDatabase();
        String where = "_id = " + id;
        Cursor cursor = db.query("downloads", COLUMNS, where, null, null, null, null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return DownloadState.STATE_FAILED;
        }

        long currentSize = cursor.getLong(cursor.getColumnIndex("currentSize"));
        long size = cursor.getLong(cursor.getColumnIndex("size"));
        String etag = cursor.getString(cursor.getColumnIndex("etag"));
        // A missing etag counts as empty, so the size comparison decides.
        if (etag == null) etag = "";

        int stateCode;

        if (etag.equals("d2c_state_failed")) stateCode = DownloadState.STATE_FAILED;
        else if (etag.equals("d2c_state_unknown")) stateCode = DownloadState.STATE_UNKNOWN;
        else if (etag.equals("d2c_state_in_progress")) stateCode = DownloadState.STATE_IN_PROGRESS;
        else if (etag.equals("d2c_state_in_progress_to_cloud_storage")) stateCode = DownloadState.STATE_IN_PROGRESS_TO_CLOUD;
        else if (etag.equals("d2c_state_done") || (currentSize == size)) stateCode = DownloadState.STATE_DONE;
        else stateCode = DownloadState.STATE_IN_PROGRESS;

        cursor.close();
        return stateCode;
    }

    /**
     * Expects an existing _id. Maps the stored isCloud value to a display name by comparing it
     * with the CloudProvider ordinals, and returns an empty string for any other value.
     */
    public final String getCloudName(long id) {
        SQLiteDatabase db = getReadableDatabase();
        String where = "_id = " + id;
        Cursor cursor = db.query("downloads", new String[] { "isCloud" }, where, null, null, null, null);
        cursor.moveToFirst();

        int isCloud = cursor.getInt(cursor.getColumnIndex("isCloud"));
        cursor.close();

        if (isCloud == DownloadPrompt.CloudProvider.DROPBOX.ordinal()) return "Dropbox";
        else if (isCloud == DownloadPrompt.CloudProvider.GOOGLE_DRIVE.ordinal()) return "Google Drive";

        return "";
    }

    /**
     * Expects an existing _id, because the value is read straight after moveToFirst.
     */
    public final long getSize(long id) {
        SQLiteDatabase db = getReadableDatabase();
        String where = "_id = " + id;

        Cursor cursor = db.query("downloads", new String[]{ "size" }, where, null, null, null, null);
        cursor.moveToFirst();

        long size = cursor.getLong(cursor.getColumnIndex("size"));
        cursor.close();
        return size;
    }

    /**
     * After the row is removed, getStateCode reports the id as FAILED and getDownloadItem returns
     * null.
     */
    public final void deleteDownload(long id) {
        SQLiteDatabase db = getWritableDatabase();
        String where = "_id = " + id;

        db.delete("downloads", where, null);
    }

    /**
     * Marks a download canceled. The task transferring it polls this column after every chunk and
     * then removes the row, the file and the notification.
     */
    public final void cancelDownload(long id) {
        // Only sets the flag, so the row stays in place, but queryNotCanceled stops returning it
        // at once.
        ContentValues values = new ContentValues();
        values.put("canceled", 1);
        getWritableDatabase().update("downloads", values, "_id = ?", new String[] { String.valueOf(id) });
    }
}
