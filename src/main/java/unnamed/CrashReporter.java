/*
 * Finds minidump files (names ending in .dmp) in the app's files directory. For each one it writes
 * a trace file of build and device details, then either uploads the pair at once or asks the user
 * first. The upload runs on its own thread as a multipart POST with three parts: the device id,
 * the minidump and the trace. Both files are deleted only when the user declines or the server
 * answers with a 2xx status. Any other outcome leaves the minidump to be listed again by the next
 * call of showCrashDialogs.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.puffinTV.YouTube.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class CrashReporter {
    private static final String LOGTAG = CrashReporter.class.getCanonicalName();

    /**
     * Needs a live Activity, since each dialog is built on it and the button listeners keep it to
     * delete files and start uploads. Each dump gets its own dialog, so three dumps create and
     * show three dialogs.
     */
    public static void showCrashDialogs(final Activity activity)
    {
        final String appid = AppInfo.getAppId(activity);

        String[] dumps;
        if (activity.getFilesDir() != null) {
            File dir = new File(activity.getFilesDir() + "/");
            // mkdir returns false when the directory already exists, so exists() is checked as
            // well; if neither holds, no dumps are listed.
            if (dir.mkdir() || dir.exists()) {
                dumps = dir.list(new FilenameFilter() {
                    @Override
                    public final boolean accept(File file, String name) {
                        return name.endsWith(".dmp");
                    }
                });
            } else {
                dumps = new String[0];
            }
        } else {
            dumps = new String[0];
        }

        // dump is a bare file name from the listing. deleteFile and the upload's new
        // File(getFilesDir(), dump) both expect that form.
        for (final String dump: dumps) {
            final String trace = writeFakeTrace(activity);
            // Without a trace file the dump is neither offered nor deleted, so it stays on disk to
            // be listed again later.
            if (trace == null) {
                continue;
            }

            // The loop finishes before any button can be pressed, so the neutral button takes
            // effect from the next call; every dialog of this call is already showing.
            if (!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("always_send_crash_reports", false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                String appName = AppInfo.getAppName(activity);
                builder.setTitle(String.format(activity.getString(R.string.hockeyapp_crash_dialog_title), appName));
                builder.setMessage(R.string.hockeyapp_crash_dialog_message);
                builder.setNegativeButton(R.string.hockeyapp_crash_dialog_negative_button, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Declining removes both files, so this dump is never offered again.
                        activity.deleteFile(trace);
                        activity.deleteFile(dump);
                    }
                });
                builder.setNeutralButton(R.string.hockeyapp_crash_dialog_neutral_button, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                        SharedPreferences.Editor editor = preferences.edit();
                        // Stores the choice so later calls upload without asking; apply() writes
                        // in the background and does not block the click.
                        editor.putBoolean("always_send_crash_reports", true);
                        editor.apply();
                        CrashReporter.sendCrashReport(activity, appid, dump, trace);
                    }
                });
                builder.setPositiveButton(R.string.hockeyapp_crash_dialog_positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        CrashReporter.sendCrashReport(activity, appid, dump, trace);
                    }
                });
                builder.create().show();
            } else {
                sendCrashReport(activity, appid, dump, trace);
            }
        }
    }

    /**
     * Returns a name relative to the files directory, which is what deleteFile and the upload
     * expect. Returns null on any exception, and leaves no partial trace file behind.
     */
    private static String writeFakeTrace(Context context) {
        Date date = new Date();
        String filename = UUID.randomUUID().toString();
        String path = context.getFilesDir() + "/" + filename + ".faketrace";
        // FileWriter creates or truncates the file. The random UUID name keeps the traces written
        // for several dumps from overwriting each other.
        try (BufferedWriter trace = new BufferedWriter(new FileWriter(path))) {
            trace.write("Package: " + BuildInfo.PACKAGE_NAME + "\n");
            trace.write("Version Code: " + BuildInfo.VERSION_CODE + "\n");
            trace.write("Version Name: " + BuildInfo.VERSION_NAME + "\n");
            trace.write("Android: " + BuildInfo.ANDROID_VERSION + "\n");
            trace.write("Manufacturer: " + BuildInfo.MANUFACTURER + "\n");
            trace.write("Model: " + BuildInfo.MODEL + "\n");
            trace.write("Date: " + date + "\n");
            trace.write("\n");
            trace.write("MinidumpContainer");
            trace.flush();
            trace.close();
            return filename + ".faketrace";
        } catch (Exception e) {
            new File(path).delete();
            return null;
        }
    }

    /**
     * Returns at once, and the upload runs on a new thread named SendCrashReport. dump and trace
     * are names relative to activity.getFilesDir(). An IOException, such as a missing file or a
     * failed connection, ends the thread quietly and leaves both files in place.
     */
    public static void sendCrashReport(final Activity activity, final String appid, final String dump, final String trace)
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    URL url = new URL("https://rink.hockeyapp.net/api/2/apps/" + appid + "/crashes/upload");
                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    conn.setRequestMethod("POST");

                    int random1 = (int)(Math.random() * Integer.MAX_VALUE);
                    int random2 = (int)(Math.random() * Integer.MAX_VALUE);
                    // Each int lies in 0 to Integer.MAX_VALUE, and %08X pads it to eight hex
                    // digits, e.g. 255 becomes 000000FF. The boundary is the dash run plus 16 hex
                    // digits.
                    final String boundary = String.format(Locale.ENGLISH, "---------------------------%08X%08X", random1, random2);

                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    conn.setRequestProperty("Accept", "*/*");
                    OutputStream out = conn.getOutputStream();

                    // deviceId
                    String deviceIdValue = LemonUtilities.getDeviceId();
                    out.write(("--" + boundary + "\r\n"
                               + "Content-Disposition: form-data; name=\"userID\"\r\n\r\n"
                               + deviceIdValue + "\r\n").getBytes());
                    out.write("\r\n".getBytes());

                    // minidump
                    File minidump = new File(activity.getFilesDir(), dump);
                    out.write(("--" + boundary + "\r\n"
                               + "Content-Disposition: form-data; name=\"attachment0\"; filename=\"" + minidump.getName() + "\"\r\n"
                               + "Content-Type: application/octet-stream\r\n\r\n").getBytes());
                    FileChannel minidumpInput = new FileInputStream(minidump).getChannel();
                    // transferTo copies the file's bytes straight into the request body, using out
                    // wrapped as a channel.
                    minidumpInput.transferTo(0, minidumpInput.size(), Channels.newChannel(out));
                    minidumpInput.close();
                    out.write("\r\n".getBytes());

                    // trace file
                    File traceFile = new File(activity.getFilesDir(), trace);
                    out.write(("--" + boundary + "\r\n"
                               + "Content-Disposition: form-data; name=\"log\"; filename=\"" + traceFile.getName() + "\"\r\n"
                               + "Content-Type: application/octet-stream\r\n\r\n").getBytes());
                    FileChannel traceInput = new FileInputStream(traceFile).getChannel();
                    traceInput.transferTo(0, traceInput.size(), Channels.newChannel(out));
                    traceInput.close();

                    // end
                    out.write(("\r\n--" + boundary + "--\r\n").getBytes());

                    // submit
                    out.flush();
                    out.close();
                    // Integer division maps 200 to 299 onto 2. So 201/100 = 2 deletes both files,
                    // while 404/100 = 4 keeps them. getResponseCode waits for the reply on this
                    // thread.
                    if (conn.getResponseCode() / 100 == 2) {
                        activity.deleteFile(trace);
                        activity.deleteFile(dump);
                    }
                } catch (IOException io) {
                }
            }
        }, "SendCrashReport");
        thread.start();
    }
}
