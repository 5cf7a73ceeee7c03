/*
 * Downloads an update package over HTTP into the app's private files directory, then passes it to
 * the system installer through an ACTION_VIEW intent. start first obtains the storage permission,
 * re-entering itself once it is granted, then runs a DownloadTask in the background while a
 * progress dialog shows the percentage. The task reports back on the UI thread through onSuccess
 * or onDownloadFailed. Both outcomes, and cancelling the progress dialog, end in
 * showUpgradeDialog, whose OK button either starts the download again or reopens the installer, so
 * the user stays in that loop until a button leads out of it.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import androidx.core.content.FileProvider;
import android.widget.Toast;

import com.fenvoro.lemonade.BrowserClient;
import com.fenvoro.lemonade.LemonUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public final class AppUpdater {
    // Kept in the app's own files, where no other app can replace the package before it is
    // installed.
    private final String updateApkPath = new File(LemonUtilities.getApplicationContext().getFilesDir(), "PuffinUpdate.apk").getPath();
    /**
     * Hosts every dialog, toast and installer launch, and is the context the download task uses to
     * get the power service.
     */
    private Activity mActivity;
    /**
     * Chooses the required or suggested titles and bodies, and whether the final dialog offers a
     * cancel button.
     */
    private boolean requireUpgrade = false;
    /**
     * Fills the format placeholder in both dialog bodies.
     */
    private String newVersion;

    /**
     * Streams the URL passed to execute into apkPath. The background step returns null on success
     * or a message string on any failure, and onPostExecute maps that result to owner.onSuccess or
     * owner.onDownloadFailed.
     */
    final class DownloadTask extends AsyncTask<String, Integer, String> {
        private Context context;
        private ProgressDialog progressDialog;
        private PowerManager.WakeLock wakeLock;
        private AppUpdater owner;
        private String apkPath;

        public DownloadTask(AppUpdater owner, Context context, ProgressDialog progressDialog, String apkPath) {
            this.owner = owner;
            this.context = context;
            this.progressDialog = progressDialog;
            this.apkPath = apkPath;
        }

        /**
         * Only sUrl[0] is read. The explicit 301/302 case covers redirects that the connection
         * does not follow by itself, such as between http and https: each hop disconnects and
         * recurses with the Location header as a fresh URL.
         */
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(true);
                connection.connect();
                switch (connection.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                        break;

                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                        String newUrl = connection.getHeaderField("Location");
                        connection.disconnect();
                        return doInBackground(newUrl);

                    default:
                        // Any other status, for example 404, becomes "Server returned HTTP 404 Not
                        // Found", a non-null result that onPostExecute treats as a failure.
                        return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                }
                // This is -1 when the server sends no length. Progress is then never published,
                // and the dialog stays indeterminate for the whole download.
                int fileLength = connection.getContentLength();
                input = connection.getInputStream();
                output = new FileOutputStream(apkPath);
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // Checked once per 4096-byte chunk, so cancel(true) stops the copy within one
                    // read. The null returned here goes to onCancelled, not to onPostExecute, so
                    // it is not taken as success.
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    // total is a long, so total * 100 cannot overflow for large files. For
                    // example, 2,048,000 of 4,096,000 bytes publishes 50.
                    total += count;
                    if (fileLength > 0)
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            }
            catch (Exception e) {
                // Any exception, including a malformed URL or a file error, is turned into its
                // string so that it takes the failure path.
                return e.toString();
            }
            finally {
                // Runs however the method exits, including the cancel return and the redirect
                // recursion. A failed close is ignored so that it does not replace the result
                // already chosen.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                }
                catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            // Reached only after the whole body was copied; null is the success signal.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A partial wake lock keeps the CPU running while the screen is off, so the download
            // continues. The lock is tagged with the class name.
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // The first progress value switches the dialog from an indeterminate spinner to a 0 to
            // 100 bar.
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after a download that was not cancelled. The lock is released
            // and the dialog dismissed before either callback opens new UI.
            wakeLock.release();
            progressDialog.dismiss();
            if (result != null)
                owner.onDownloadFailed();
            else
                owner.onSuccess();
        }

        // A cancelled task never reaches onPostExecute, so the wake lock is released here.
        @Override
        protected void onCancelled(String result) {
            wakeLock.release();
        }
    }

    public AppUpdater(Activity activity, String newVersion, boolean requireUpgrade) {
        mActivity = activity;
        this.newVersion = newVersion;
        this.requireUpgrade = requireUpgrade;
    }

    /**
     * Only whether the "server" preference is empty matters: empty or unset selects the first
     * base, and any value selects the second; the value itself is never used. If the package
     * lookup fails, app_version is sent empty.
     */
    private static String buildDownloadUrl() {
        String url =
            PreferenceManager.getDefaultSharedPreferences(LemonUtilities.getApplicationContext()).getString("server", "").length() == 0 ? "https://downloads.example/updates" : "http://dev.example/updates/html";
        url += "/update/api/download.php";
        String appVersion = "";
        try {
            appVersion = LemonUtilities.getApplicationContext().getPackageManager().getPackageInfo(LemonUtilities.getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // The Uri builder encodes each value, so spaces or symbols in the brand, model or locale
        // are escaped in the query.
        return Uri.parse(url).buildUpon()
            .appendQueryParameter("app_package_id", LemonUtilities.getApplicationContext().getPackageName())
            .appendQueryParameter("app_version", appVersion)
            .appendQueryParameter("os_version", Build.VERSION.RELEASE)
            .appendQueryParameter("os_api_level", Integer.toString(Build.VERSION.SDK_INT))
            .appendQueryParameter("has_leanback", Boolean.toString(LemonUtilities.hasLeanback()))
            .appendQueryParameter("device_brand", Build.BRAND)
            .appendQueryParameter("device_model", Build.MODEL)
            .appendQueryParameter("device_locale", Locale.getDefault().toString())
            .build().toString();
    }

    public final void start() {
        String[] permissions = new String[1];
        permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // When the helper returns false, start stops here. Its callback later calls start again if
        // the permission was granted, or shows the failure dialog if it was refused or the result
        // came back empty.
        if (!PermissionHelper.requestPermissions(mActivity, permissions, new PermissionHelper.PermissionCallback() {
            @Override
            public final void onPermissionsResult(int[] grantResults) {
                if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    start();
                else
                    onDownloadFailed();
            }
        }))
            return;

        // Starts indeterminate and becomes a percentage bar only once the task publishes progress.
        final ProgressDialog progressDialog = new ProgressDialog(mActivity);
        progressDialog.setTitle(requireUpgrade ? mActivity.getText(AppResources.String.requireUpgrade_dialog_title) : mActivity.getText(AppResources.String.suggestUpgrade_dialog_title));
        progressDialog.setMessage(mActivity.getText(AppResources.String.downloading));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);

        final DownloadTask downloadTask = new DownloadTask(this, mActivity, progressDialog, updateApkPath);
        // The URL is built on every start, so a change to the server preference applies to the
        // next attempt.
        downloadTask.execute(buildDownloadUrl());
        // execute runs onPreExecute, and so shows the dialog, before this line. The user still
        // cannot cancel it before the listener is set, because both run on the same UI thread.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // Interrupts the download, then shows the dialog in its failed form, so OK starts
                // a fresh download.
                downloadTask.cancel(true);
                showUpgradeDialog(true);
            }
        });
    }

    /**
     * Reached from a failed or errored download and from a refused permission. A toast is shown,
     * then the dialog whose OK retries.
     */
    final void onDownloadFailed() {
        Toast.makeText(mActivity, mActivity.getText(AppResources.String.download_unsuccessful), Toast.LENGTH_LONG).show();
        showUpgradeDialog(true);
    }

    /**
     * downloadFailed picks both the title and what OK does: true calls start again, false calls
     * onSuccess to reopen the installer on the file already saved. Both variants are
     * non-cancelable, so only a button closes them.
     */
    private void showUpgradeDialog(final boolean downloadFailed) {
        if (requireUpgrade) {
            int title = AppResources.String.requireUpgrade_dialog_title;
            if (downloadFailed)
                title = AppResources.String.download_unsuccessful;
            // The required variant has only OK, so every path leads back to either downloading or
            // installing.
            new DialogBuilder(mActivity).setTitle(title)
                .setMessage(String.format(mActivity.getText(AppResources.String.requireUpgrade_dialog_body).toString(), newVersion))
                .setCancelable(false)
                .setPositiveButton(AppResources.String.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (downloadFailed)
                            start();
                        else
                            onSuccess();
                    }
                })
                .show();
        } else {
            int title = AppResources.String.suggestUpgrade_dialog_title;
            if (downloadFailed)
                title = AppResources.String.download_unsuccessful;
            // Unlike the required variant, this one adds a cancel button as the only way out of
            // the update loop.
            new DialogBuilder(mActivity).setTitle(title)
                .setMessage(String.format(mActivity.getText(AppResources.String.suggestUpgrade_dialog_body).toString(), newVersion))
                .setCancelable(false)
                .setPositiveButton(AppResources.String.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (downloadFailed)
                            start();
                        else
                            onSuccess();
                    }
                })
                .setNegativeButton(AppResources.String.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        BrowserClient.getInstance().b();
                    }
                })
                .show();
        }
    }

    final void onSuccess() {
        Toast.makeText(mActivity, "File downloaded", Toast.LENGTH_SHORT).show();
        final String path = "file://" + updateApkPath;

        final Context context = LemonUtilities.getApplicationContext();
        // Below API 24 the installer opens the file itself: it may read it, and still no one
        // else may write it.
        if (!LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.N))
            new File(updateApkPath).setReadable(true, false);
        // Built on every API level but used only from API 24 on. It needs a provider declared with
        // the authority package name + ".fileprovider".
        Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(updateApkPath));

        // The MIME type is guessed from the ".apk" extension of the path.
        String mimeType = URLConnection.guessContentTypeFromName(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (!LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.N))
            intent.setDataAndType(Uri.parse(path), mimeType);
        else
            intent.setDataAndType(contentUri, mimeType);
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK| // New things should be open as new task.
            Intent.FLAG_ACTIVITY_CLEAR_TOP // Activities above an existing instance are closed.
        );
        intent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION | // fine grant
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            );

        // If no activity accepts the first type, the intent is sent once more with the other of
        // the two types: octet-stream becomes the package-archive type, and any other type becomes
        // octet-stream.
        try {
            mActivity.startActivity(intent);
        } catch(Exception e) {
            // Retry with the alternative MIME type.
            if (mimeType.equals("application/octet-stream"))
                mimeType = "application/vnd.android.package-archive";
            else
                mimeType = "application/octet-stream";

            if (!LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.N))
                intent.setDataAndType(Uri.parse(path), mimeType);
            else
                intent.setDataAndType(contentUri, mimeType);

            try {
                mActivity.startActivity(intent);
            } catch (Exception retryError) {
                final String cannotOpenMessage = context.getString(AppResources.String.cannot_open_file);
                // The failure toast is posted through a handler on the main looper. The return
                // then skips the follow-up dialog.
                new Handler(LemonUtilities.getApplicationContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LemonUtilities.getApplicationContext(), cannotOpenMessage, Toast.LENGTH_SHORT).show();
                    }
                });

                return;
            }

        }

        // Reached once an installer activity has started. The dialog returns in its success form,
        // so OK reopens the installer.
        showUpgradeDialog(false);
    }
}
