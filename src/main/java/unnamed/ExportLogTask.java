/*
 * Writes the connection log from BrowserClient to a file off the main thread, then shows a dialog
 * with either the saved path or a failure note. doInBackground calls writeLogFile, and
 * onPostExecute receives its File or null. The context passed to the constructor is used only to
 * build the dialog and read strings.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;

import com.fenvoro.lemonade.BrowserClient;
import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.puffinTV.YouTube.R;

import java.io.File;
import java.io.FileOutputStream;

final class ExportLogTask extends AsyncTask<Void, Void, File> {
    /**
     * Used on the main thread after the background work finishes, to build the dialog and look up
     * strings.
     */
    final Context context;

    ExportLogTask(Context context) {
        this.context = context;
    }

    @Override
    protected final File doInBackground(Void... params) {
        return writeLogFile();
    }

    @Override
    protected final void onPostExecute(File file) {
        DialogBuilder builder = new DialogBuilder(context);
        // Both outcomes append the no-connection message after a blank line.
        builder.setTitle(context.getString(R.string.connection_error_action_send_log))
                .setMessage((file != null ? "Saved connection log to:\n" + file.getAbsolutePath()
                        : "Could not save connection log")
                        + "\n\n"
                        + context.getString(R.string.connection_error_msg_no_rbs_connection))
                .setNegativeButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    // The OK button only closes the dialog.
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                })
                .show();
    }

    /**
     * Overwrites puffin.log at the external storage root each run. A write error gives null, so
     * the dialog does not claim a file that was not saved.
     */
    private static File writeLogFile() {
        byte[] content = BrowserClient.getInstance().gcle();
        File sdcard = Environment.getExternalStorageDirectory();
        File file = new File(sdcard, "puffin.log");
        FileOutputStream fop = null;
        try {
            fop = new FileOutputStream(file);
            fop.write(content);
        } catch (Exception e) {
            // The finally block still closes the stream before null is returned.
            return null;
        } finally {
            LemonUtilities.closeQuietly(fop);
        }

        return file;
    }
}
