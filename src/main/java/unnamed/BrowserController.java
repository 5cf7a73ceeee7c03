/*
 * Connects a remotely rendered browser engine to its hosting activity. It takes page, connection
 * and shake callbacks from BrowserClient and PuffinPage and turns them into TabManager tab
 * changes, dialogs and outgoing intents. A file input passes through runFileChooser, then
 * pickLocalFile or captureMedia, then startActivityForResult with code 2, 6 or 8, then
 * onActivityResult and handleFileResult. The FileUploader in uploadRequest is sent only while
 * BrowserClient reports a connection; otherwise onClientConnected sends it later. The activity
 * must call setBrowserView before onCreate and must forward its resume, pause, key and result
 * events here.
 */
package unnamed;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import androidx.core.content.FileProvider;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvoro.app.LemonActivity;
import com.fenvoro.lemonade.BrowserClient;
import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.lemonade.NavigationHistoryInfo;
import com.fenvoro.lemonade.PuffinPage;
import com.fenvoro.puffinTV.YouTube.R;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BrowserController implements
        BrowserClient.ConnectionListener,
        ShakeDetector.ShakeListener,
        PuffinPageListener {

    private static final String LOGTAG = BrowserController.class
            .getCanonicalName();

    protected LemonActivity activity;
    protected BrowserOverlay browserView;
    protected Handler mHandler = new Handler();

    /**
     * The file input now being served: set by runFileChooser and dropped once it is uploaded,
     * cancelled or failed, so every use must allow for null.
     */
    private FileUploader uploadRequest;
    /**
     * True from runFileChooser until a result is applied or cancelled. onResume uses it to tell
     * when a picker came back without delivering a result.
     */
    private boolean uploadPending = false;
    /**
     * Set only below API 21, so that revokePermissionToAllRelatedPackages can take back the grants
     * made for the capture file.
     */
    private Uri fileUri;
    /**
     * Absolute path of the capture file. handleFileResult falls back to it when a result carries
     * no URI, then resets it to null.
     */
    private String filePath;
    private CloudFileChooser cloudFileChooser = new CloudFileChooser("YOUR_APP_KEY");
    /**
     * Reused buffer that browserView.getWebViewSize fills before each addTab, giving a new page
     * the current view size.
     */
    private Point webViewSize = new Point();
    /**
     * Records whether the toolbar was showing at the moment fullscreen began.
     */
    private boolean toolbarVisible = false;

    /**
     * Set by a permission callback that has launched a picker itself. The next onResume clears it
     * and skips its no-result handling once.
     */
    boolean resultHandled = false;

    private static int timeoutMs = 8000;

    /**
     * Handed to FileUploader.setBufferSize once, in the constructor.
     */
    private static int bufferSize = 1024;
    /**
     * Set by a nonzero error code. It lets onConnectionStateChanged report recovery only once
     * after a failure.
     */
    private boolean connectionFailed;
    /**
     * Arms the double-back exit: a second back press within 2000 ms sends the task to the
     * background.
     */
    private boolean backPressedOnce;
    private ShakeDetector shakeDetector;

    /**
     * The shake detector starts active, but its sensor listener is registered only in onResume.
     * Each construction overwrites four preferences, including desktop mode off. apply updates the
     * in-memory values at once, so applyDesktopMode then reads false rather than its default of
     * true.
     */
    public BrowserController(LemonActivity activity) {
        this.activity = activity;
        this.shakeDetector = new ShakeDetector(this.activity, this);
        shakeDetector.active = true;

        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.activity).edit();
        editor.putBoolean("request_desktop_mode", false);
        editor.putBoolean("enable_http_tunnel_fallback", false);
        editor.putBoolean("enable_image_compression", true);
        editor.putString("settings_data_savings_mode", DisplayMode.OPTIMIZE.name());
        editor.apply();
        FileUploader.setBufferSize(bufferSize);
    }

    /**
     * Must run before onCreate and before any engine callback, since nearly every handler
     * dereferences browserView.
     */
    public final void setBrowserView(BrowserOverlay browserView) {
        this.browserView = browserView;
    }

    /**
     * Returns the saved "server" value, written by saveServer. When none is saved it falls back to
     * the R.string.static_rbs_address resource.
     */
    public final String getServerAddress() {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        return sharedPref.getString("server", activity.getString(R.string.static_rbs_address));
    }

    /**
     * Only the exact string "yes" enables debugging. A missing preference reads as "", which gives
     * false.
     */
    public final boolean isDebugConnection() {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        final String debug = sharedPref.getString("debugConnection", "");
        return debug.equals("yes");
    }

    /**
     * A failure only shows a toast. Success uploads unless the page that asked is gone. In both
     * cases uploadRequest is dropped, so a repeated call does nothing.
     */
    public final void finishUpload(final boolean failed) {
        if (uploadRequest != null) {
            if (failed) {
                Toast.makeText(activity, R.string.upload_failed, Toast.LENGTH_SHORT).show();
            } else {
                if (!uploadRequest.isPageGone()) {
                    uploadRequest.upload(activity);
                }
            }
            uploadRequest = null;
        }
    }

    /**
     * A string extra "RBS" replaces the saved server. Intents with no extras, or without that key,
     * leave it unchanged.
     */
    public final void applyServerExtra(Intent intent) {
        if (intent.getExtras() == null) {
            return;
        }
        String rbs = intent.getExtras().getString("RBS", null);
        if (rbs != null) {
            saveServer(rbs);
        }
    }

    /**
     * Relies on addTab making the new tab active, since the page configured next is whatever
     * getActivePage returns.
     */
    protected final void openHomePage() {
        browserView.getWebViewSize(webViewSize);
        TabManager.getInstance().addTab(activity, webViewSize.x, webViewSize.y, getDefaultHomepage());
        PuffinPage page = TabManager.getInstance().getActivePage();
        applyDesktopMode(page);
        page.setActive(true);
    }

    /**
     * Applies a picker or camera result to the pending upload. A cancelled result changes nothing
     * but still clears filePath and revokes the capture grants.
     */
    private void handleFileResult(final boolean resultOk, final Uri uri) {
        if (resultOk) {
            Uri resultUri = uri;
            if (resultUri == null) {
                // A camera that wrote to EXTRA_OUTPUT returns no URI, so the file created in
                // startCaptureIntent stands in. This relies on filePath having been set there.
                resultUri = Uri.fromFile(new File(filePath));
            }
            if (uploadPending && uploadRequest != null) {
                uploadRequest.setSource(true, resultUri);
                // When disconnected, the request keeps its source and stays in uploadRequest, and
                // onClientConnected sends it through finishUpload(false).
                if (BrowserClient.getInstance().isConnected()) {
                    if (!uploadRequest.isPageGone()) {
                        uploadRequest.upload(activity);
                    }
                    uploadRequest = null;
                }
                // Cleared in either case, so that onResume does not overwrite the chosen source
                // with an empty one.
                uploadPending = false;
            }
        }
        filePath = null;
        revokePermissionToAllRelatedPackages(activity);
    }

    /**
     * Below API 21, revokes the URI permission granted for the capture file.
     */
    private void revokePermissionToAllRelatedPackages(Activity activity) {
        // From API 21 the grants travel with the intent's flags and fileUri is never stored, so
        // there is nothing to revoke.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        if (fileUri != null) {
            activity.revokeUriPermission(fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        fileUri = null;
    }

    protected final String getDefaultHomepage() {
        return activity.getString(R.string.default_homepage);
    }

    /**
     * The default of true applies only when the preference is missing. The constructor always
     * writes false, so new tabs normally request mobile pages.
     */
    private void applyDesktopMode(PuffinPage page) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean defaultDesktopMode = sharedPref.getBoolean("request_desktop_mode", true);
        page.setRequestDesktopMode(defaultDesktopMode);
    }

    protected final void saveServer(String server) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putString("server", server);
        editor.apply();
    }

    /**
     * The inflated view becomes the dialog's custom view; the message set through setMessage still
     * shows above it. Each toggle is forwarded to page.sdjsd with the new checked state.
     */
    private void addCheckboxToDialog(AlertDialog.Builder dialog, final PuffinPage page) {
        final View checkbox = LayoutInflater.from(activity)
                .inflate(R.layout.js_dialog_checkbox, null);

        final CheckBox dontAsk = (CheckBox) checkbox.findViewById(R.id.js_checkbox);
        dontAsk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                page.sdjsd(isChecked);
            }
        });
        dontAsk.setText(R.string.js_dialog_checkbox_message);
        dontAsk.setTextSize(18.571428F);
        dialog.setView(checkbox);
    }

    /**
     * Tells the page that its file input got nothing, then forgets the request so later results
     * and resumes ignore it.
     */
    private void cancelUpload() {
        if (uploadRequest != null && uploadRequest.page != null) {
            uploadRequest.page.cancelFileChooser();
        }
        uploadPending = false;
        uploadRequest = null;
    }

    final void captureMedia() {
        final String mediaAction = uploadRequest.acceptType.startsWith(
                "video") ? MediaStore.ACTION_VIDEO_CAPTURE
                : MediaStore.ACTION_IMAGE_CAPTURE;

        final Intent captureIntent = new Intent(mediaAction);
        if (captureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // A true return starts capture at once. Otherwise the callback starts it only if the
            // first permission, write storage, was granted, marking resultHandled so the resume
            // after the permission dialog doesn't end the upload.
            if (PermissionHelper.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                    new PermissionHelper.PermissionCallback() {

                        @Override
                        public void onPermissionsResult(int[] grantResults) {
                            if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                                resultHandled = true;
                                startCaptureIntent(captureIntent);
                            }
                        }
                    })) {
                startCaptureIntent(captureIntent);
            }
        } else {
            // No installed app can handle the capture action, so the user is told and the upload
            // stays pending.
            showNoAppDialog();
        }
    }

    /**
     * Creates a file for the camera to fill and launches it with request code 8. That code is what
     * routes the result to the matching case in onActivityResult.
     */
    private void startCaptureIntent(Intent captureIntent) {
        File file = null;
        final String acceptType = uploadRequest.acceptType;
        try {
            String prefix;
            String suffix;
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                    .format(new Date());
            // Names follow "VID_yyyyMMdd_HHmmss" or "JPEG_yyyyMMdd_HHmmss". createTempFile inserts
            // a unique part before the suffix, so two captures in the same second don't collide.
            if (acceptType.startsWith("video")) {
                prefix = "VID_" + timeStamp;
                suffix = ".mp4";
            } else {
                prefix = "JPEG_" + timeStamp;
                suffix = ".jpg";
            }
            // Both videos and pictures go to the public Pictures directory.
            File dir = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            file = File.createTempFile(prefix, suffix, dir);
            filePath = file.getAbsolutePath();
        } catch (IOException ex) {
            // Error occurred while creating the File.
        }

        if (file != null) {
            // The authority is the package name plus ".fileprovider" and must match the provider
            // declared for this app, or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + ".fileprovider",
                    file);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            grantPermissionToAllRelatedPackagesIfNeeded(activity, captureIntent, uri);
            activity.startActivityForResult(captureIntent, 8);
        } else {
            // No file for the camera to write: the page is told its file input got nothing.
            cancelUpload();
        }
    }


    /**
     * Below API 21, grants URI permission to every activity that can handle the capture intent.
     */
    private void grantPermissionToAllRelatedPackagesIfNeeded(Activity activity, Intent captureIntent, Uri uri) {
        // Below API 21 the intent flags alone don't reach the camera through EXTRA_OUTPUT. Every
        // matching activity is therefore granted access directly, and the URI is kept so it can be
        // revoked afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        final List<ResolveInfo> resInfoList = activity.getPackageManager()
                .queryIntentActivities(captureIntent, PackageManager.MATCH_DEFAULT_ONLY);
        fileUri = uri;

        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }


    /**
     * Follows the same permission pattern as captureMedia. The chooser starts immediately when
     * requestPermissions returns true, otherwise only after read access is granted.
     */
    private void pickLocalFile() {

        if (PermissionHelper.requestPermissions(activity, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE},
                new PermissionHelper.PermissionCallback() {

                    @Override
                    public void onPermissionsResult(int[] grantResults) {
                        if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                            resultHandled = true;
                            launchFileChooser();
                        }
                    }
                })) {
            launchFileChooser();
        }
    }

    /**
     * Launches a system content picker under request code 2, whose result reaches handleFileResult
     * through onActivityResult.
     */
    private void launchFileChooser() {
        Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileIntent.addCategory(Intent.CATEGORY_OPENABLE);

        String mimeType = Intent.normalizeMimeType(uploadRequest.acceptType);
        if (mimeType.indexOf('/') != -1 && mimeType.indexOf(',') == -1) {
            fileIntent.setType(mimeType);
        } else {
            fileIntent.setType("*/*");
        }


        // Sets the client's location interval to 2 × 60 × 1000 = 120000 ms before leaving for the
        // picker.
        BrowserClient.getInstance().locationIntervalMs = 2 * 60 * 1000;
        try {
            activity.startActivityForResult(Intent.createChooser(fileIntent,
                            activity.getString(R.string.choosertitle_sendto)),
                    2);
        } catch (ActivityNotFoundException e) {
            showNoAppDialog();
        }
    }

    /**
     * The same resource serves as both title and message. The OK button only dismisses the dialog.
     */
    private void showNoAppDialog() {
        DialogBuilder builder = new DialogBuilder(activity);
        builder.setTitle(R.string.application_not_available)
                .setMessage(R.string.application_not_available)
                .setPositiveButton(R.string.alert_dialog_ok, null).show();
    }

    /**
     * With no earlier history entry, back closes the active tab instead.
     */
    static void navigateBack() {
        final PuffinPage page = TabManager.getInstance().getActivePage();
        if (page.canNavigateToPrev()) {
            page.navigateToPrev();
        } else {
            TabManager.getInstance().closeActiveTab();
        }
    }

    static void navigateForward() {
        final PuffinPage page = TabManager.getInstance().getActivePage();
        if (page.canNavigateToNext()) {
            page.navigateToNext();
        }
    }

    static void closeOtherTabs() {
        TabManager.getInstance().closeOtherTabs();
    }

    /**
     * The typed address is saved as the server and the activity is finished. Dismissing without OK
     * changes nothing.
     */
    public final void showServerDialog() {
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        new DialogBuilder(activity).setMessage("Please enter RBS ip").setView(input)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveServer(input.getText().toString());
                        activity.finish();
                    }
                }).show();
    }

    public static void onSessionEnd() {

    }

    public void onSettingChanged(final boolean bootstrapChanged) {}

    /**
     * A page that TabManager doesn't know, such as one the engine opened itself, is adopted as the
     * new active tab. The previous page is deactivated first and the toolbar is shown.
     */
    @Override
    public void onPageCreated(PuffinPage page) {
        if (TabManager.getInstance().findTab(page) == null) {
            TabManager.getInstance().getActivePage().setActive(false);
            TabManager.getInstance().restoreTab(page);
            page.setActive(true);
            browserView.setToolbarVisible(true);
        }
    }

    @Override
    public void setInputEnabled(boolean enabled) {}

    /**
     * Stores the page's id from gpid in TabManager when the engine closes the page.
     */
    @Override
    public void onPageClosed(PuffinPage page) {
        TabManager.getInstance().setPageId(page, page.gpid());
    }

    @Override
    public void onCloseWindow(PuffinPage page) {
        TabManager.getInstance().removeTab(page);
    }

    @Override
    public void onScrollChanged(int scrollX, int scrollY) {

    }

    public boolean onKeyLongPress(int keyCode) {
        return false;
    }

    /**
     * A negative position means the page isn't in TabManager, and focus is then ignored.
     */
    @Override
    public void onPageFocused(PuffinPage page) {
        int index = TabManager.getInstance().getTabPosition(page);
        if (index >= 0) {
            TabManager.getInstance().setActiveTab(index);
        }
    }

    @Override
    public void onPageUrlChanged(PuffinPage page, String url) {
        // Play Store web links count as external. Other http, https, about, javascript and data
        // URLs stay in the browser, while schemes such as "intent:" or "mailto:" do not.
        boolean validUrl = !url.startsWith("https://play.google.com/store")
                && (url.startsWith("http://") || url.startsWith("https://")
                || url.startsWith("about:") || url.startsWith("javascript:")
                || url.startsWith("data:"));

        // Hands off only when the tab already had a different URL. The first URL of a new tab, or
        // the same URL reported again, stays in the page. The URL is recorded either way.
        if (!validUrl && (TabManager.getInstance().getUrl(page) != null && !TabManager
                .getInstance().getUrl(page).equals(url))) {

            tryStartExternalActivity(url);
        }
        TabManager.getInstance().setUrl(page, url);
        browserView.updateUrl();
    }

    @Override
    public void onPageTitleChanged(PuffinPage page, String title) {
        String url = page.currentUrl;
        if (title.length() == 0) {
            if (url != null) {
                title = Uri.parse(url).getHost() != null ? Uri.parse(url)
                        .getHost() : "";
            } else
                title = "";
        }
        TabManager.getInstance().setTitle(page, title);
        browserView.updateTitle();
    }

    /**
     * Claims the search and menu keys and passes every other key on.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_SEARCH
                || keyCode == KeyEvent.KEYCODE_MENU;
    }

    @Override
    public void onPageLoadFailed(PuffinPage page, String url) {
        applyDesktopMode(page);
        browserView.updateNavButtons();
    }

    @Override
    public final void onPageLoadProgress(final PuffinPage page, final int progress) {
        browserView.onProgressChanged(page, progress);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    @Override
    public final void onStartIntent(PuffinPage page, String url) {
        // This exact string, with its trailing semicolon, is ignored.
        if (url.equals("about:blank;")) {
            return;
        }

        final Intent intent;
        try {
            intent = Intent.parseUri(url,
                    Intent.URI_INTENT_SCHEME);
        } catch (Exception ex) {
            return;
        }
        // Clearing the component and selector means only browsable activities matched by action
        // and data can be launched, never an activity named by the page.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        if (LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
            intent.setSelector(null);
        }
        try {
            activity.startActivityIfNeeded(intent, -1);
        } catch (ActivityNotFoundException ex) {
            // The fallbacks are tried in order: the intent's "browser_fallback_url" is loaded in
            // the same page; otherwise a named package opens its store app listing, or the store
            // web page if no store app exists; otherwise nothing happens.
            final String fallbackUrl = intent
                    .getStringExtra("browser_fallback_url");
            if (fallbackUrl != null && !fallbackUrl.equals("")) {
                page.loadUrl(fallbackUrl);
                return;
            }
            String packageName = intent.getPackage();
            if (packageName != null && !packageName.equals("")) {
                try {
                    activity.startActivityIfNeeded(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + packageName)),
                            -1);
                    return;
                } catch (ActivityNotFoundException marketEx) {
                    activity.startActivityIfNeeded(
                            new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id="
                                            + packageName)), -1);
                    return;
                }
            }
            return;
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private boolean tryStartExternalActivity(String url) {
        // External apps are launched only while the activity is resumed, and file URLs are never
        // handed off.
        if (LifecycleTracker.currentState != LifecycleTracker.State.RESUMED) {
            return false;
        }

        if (url.startsWith("file://")) {
            return false;
        }

        final Intent intent;
        try {
            intent = Intent.parseUri(url,
                    Intent.URI_INTENT_SCHEME);
        } catch (Exception ex) {
            return false;
        }
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        if (LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
            intent.setSelector(null);
        }
        try {
            // Returns true only when startActivityIfNeeded reports a launch. A parse failure, a
            // missing handler or any other exception gives false.
            if (activity.startActivityIfNeeded(intent, -1)) {
                return true;
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }

    @Override
    public final boolean onJavaScriptAlert(final PuffinPage page,
                                       final String url, final String message, final boolean allowSuppress) {
        // The host stays "" when the URL is null or fails to parse, and the title is built from
        // it.
        String host = "";
        try {
            if (url != null) {
                URI uri = new URI(url);
                host = uri.getHost();
            }
        } catch (URISyntaxException ex) {
        }

        // The dialog is not cancelable and has only OK, so the page always gets a positive answer.
        // Returning true tells the engine the alert is being shown.
        DialogBuilder builder = new DialogBuilder(activity);
        builder.setTitle(
                        String.format(activity.getString(R.string.js_popup_title),
                                host)).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        page.respondToDialog(true, "");
                    }
                });
        if (allowSuppress) {
            addCheckboxToDialog(builder, page);
        }
        builder.show();

        return true;
    }

    @Override
    public final void onAskSavePassword(String username, String realm, final PuffinPage.SavePasswordRequest request) {
        // Every save-password request is answered with 0 at once, without asking the user.
        request.page.nativeRespondAskSavePassword(request.requestId, 0);
    }

    @Override
    public final boolean onJavaScriptConfirm(final PuffinPage page,
                                         final String url, final String message,
                                         final boolean allowSuppress) {

        String host = "";
        try {
            if (url != null) {
                URI uri = new URI(url);
                host = uri.getHost();
            }
        } catch (URISyntaxException ex) {
        }

        // OK answers true. Cancel, the back key and any other cancellation answer false, so the
        // page is always answered.
        AlertDialog.Builder builder = new DialogBuilder(activity);
        builder.setTitle(
                        String.format(activity.getString(R.string.js_popup_title),
                                host))
                .setMessage(message)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        page.respondToDialog(true, "");
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                page.respondToDialog(false, "");
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                page.respondToDialog(false, "");
            }
        });
        if (allowSuppress) {
            addCheckboxToDialog(builder, page);
        }
        builder.show();

        return true;
    }


    /**
     * Handles release of the back and menu keys; back only acts on a tracked, uncanceled key event.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Menu is consumed here with no action.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }

        // Only a tracked, uncanceled release acts, which stops a release whose press went
        // elsewhere from triggering back.
        if (event.isTracking()
                && !event.isCanceled() &&
                TabManager.getInstance() != null) {

            PuffinPage page = TabManager.getInstance().getActivePage();

            // Back is tried in order: leave fullscreen, close the toolbar, go back in history,
            // close a tab that didn't start locally, then use the double-back exit.
            if (page != null && page.isFullscreen()) {
                page.exitFullscreen();
            } else if (!browserView.dismissToolbar()) {
                if (page != null && TabManager.getInstance().getActiveTab().canGoBack()) {
                    onNavigationBack();
                } else if (page != null && !page.initFromLocal) {
                    TabManager.getInstance().closeActiveTab();
                } else if (!backPressedOnce) {
                    backPressedOnce = true;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            backPressedOnce = false;
                        }
                    }, 2 * 1000);
                    Toast.makeText(activity, R.string.press_back_again,
                            Toast.LENGTH_SHORT).show();
                } else {
                    activity.moveTaskToBack(true);
                }
            }
        }
        return true;
    }

    @Override
    public void onExitFullscreen() {
        // Shows the bars again, clears keep-screen-on under the tag built from this activity's
        // hash, and leaves fullscreen.
        browserView.setBarsHidden(false);
        ScreenWakeLock.instance.setKeepScreenOn(false, "LemonActivity." + activity.hashCode());
        activity.setFullscreen(false);
    }

    @Override
    public void openInNewTab(String url) {
        // A null URL opens the default homepage. Any URL is normalized before a new active tab is
        // created at the current view size.
        if (url == null) {
            url = getDefaultHomepage();
        }
        url = LemonUtilities.normalizeUrl(url);
        browserView.getWebViewSize(webViewSize);
        TabManager.getInstance().addTab(activity, webViewSize.x, webViewSize.y, url);
        PuffinPage page = TabManager.getInstance().getActivePage();
        applyDesktopMode(page);
        page.setActive(true);
    }

    @Override
    public final void onNavigationHistoryChanged(final PuffinPage puffinPage, final NavigationHistoryInfo navigationHistoryInfo) {
        // Saves the history for the tab that TabManager holds for this page.
        TabManager.setNavigationHistory(TabManager.getInstance().findTab(puffinPage), navigationHistoryInfo);
    }

    @Override
    public boolean isHomeVisible() {
        return false;
    }

    public boolean onUrlPairHandled(String url1, String url2) {
        return false;
    }

    public boolean onUrlPairRejected(String url1, String url2) {
        return false;
    }

    /**
     * The engine waits for an answer: keep waiting for the server, or give up on it.
     */
    public void onServerNotResponding(boolean needToWait) {
        new DialogBuilder(activity).setMessage(AppResources.String.webpage_not_responding)
                .setCancelable(false)
                .setPositiveButton(AppResources.String.dialog_wait, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BrowserClient.getInstance().respondServerNotResponding(true);
                    }
                })
                .setNegativeButton(AppResources.String.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BrowserClient.getInstance().respondServerNotResponding(false);
                    }
                }).show();
    }


    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }


    @Override
    public void onVideoFullscreen() {
    }


    public boolean onSearchRequested() {
        return false;
    }

    public void onNavigationBack() {
        // Does nothing when the tab has no history, or while the page has a pending request.
        if (!TabManager.getInstance().getActiveTab().canGoBack()) {
            return;
        }
        PuffinPage page = TabManager.getInstance().getActivePage();

        if (page != null && page.pendingRequest == null) {
            page.goBack();
        }
    }

    @Override
    public final boolean onBeforeUnloadDialog(final PuffinPage page,
                                                final boolean reload, final boolean allowSuppress) {
        // The title depends on whether the page is reloading or leaving. OK answers true, and
        // Cancel or back answers false.
        AlertDialog.Builder builder = new DialogBuilder(activity);

        builder.setTitle(activity
                        .getString(reload ? R.string.js_before_unload_title_reload
                                : R.string.js_before_unload_title))
                .setMessage(activity.getString(R.string.js_before_unload_message))
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        page.respondToDialog(true, "");
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                page.respondToDialog(false, "");
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                page.respondToDialog(false, "");
            }
        });
        if (allowSuppress) {
            addCheckboxToDialog(builder, page);
        }
        builder.show();

        return true;
    }


    @Override
    public final boolean onJavaScriptPrompt(final PuffinPage page,
                                          final String url, final String message,
                                          final String defaultValue, final boolean allowSuppress) {
        // The title is built from the host as in the alert dialog, staying "" on a null or
        // unparsable URL.
        String host = "";
        try {
            if (url != null) {
                URI uri = new URI(url);
                host = uri.getHost();
            }
        } catch (URISyntaxException ex) {
        }

        final View promptView = LayoutInflater.from(activity).inflate(
                R.layout.js_prompt_dialog, null);

        TextView promptMsg = (TextView) promptView
                .findViewById(R.id.js_prompt_message);
        final EditText promptInput = (EditText) promptView
                .findViewById(R.id.js_prompt_input);
        promptMsg.setText(message);
        // A null default hides the input field, so OK then answers with "", the field's empty
        // text.
        if (defaultValue == null) {
            promptInput.setVisibility(View.GONE);
        } else {
            promptInput.setText(defaultValue);
        }

        AlertDialog.Builder builder = new DialogBuilder(activity);
        builder.setTitle(String.format(activity.getString(R.string.js_popup_title),
                        host)).setView(promptView)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        page.respondToDialog(true, promptInput.getText()
                                .toString());
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                page.respondToDialog(false, "");
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                page.respondToDialog(false, "");
            }
        });

        // The checkbox is already part of the prompt layout, so it is shown and wired only when
        // suppression is allowed, and hidden otherwise.
        final CheckBox dontAsk = (CheckBox) promptView
                .findViewById(R.id.js_checkbox);
        if (allowSuppress) {
            dontAsk.setVisibility(View.VISIBLE);
            dontAsk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {

                    page.sdjsd(isChecked);
                }
            });
            dontAsk.setText(R.string.js_dialog_checkbox_message);
            dontAsk.setTextSize(18.571428F);
        } else {
            dontAsk.setVisibility(View.GONE);
        }

        builder.show();

        return true;
    }


    /**
     * Stores the request and resets resultHandled. On Fire OS and operator builds it cancels at
     * once. Without a camera option, or in academy builds, it opens the local picker. Otherwise a
     * three-item dialog offers local file, camera or cancel.
     */
    @Override
    public void runFileChooser(PuffinPage page, boolean forImages,
                                      String acceptType, boolean includeCamera) {
        uploadPending = true;
        uploadRequest = new FileUploader(page, forImages, acceptType);
        resultHandled = false;
        if (!LemonUtilities.isFireOsDevice(true) && !LemonUtilities.isOperatorBuild()) {
            if (!includeCamera || LemonUtilities.isAcademy()) {
                pickLocalFile();
            } else {
                final ChooserItem items[] = {
                        new ChooserItem(activity
                                .getString(R.string.upload_choose_from_local),
                                R.drawable.btn_local),
                        new ChooserItem(activity
                                .getString(R.string.upload_take_picture), R.drawable.btn_camera),
                        new ChooserItem(activity
                                .getString(R.string.alert_dialog_cancel), R.drawable.btn_cancel) };

                // ArrayAdapter fills the row text from each item's toString, the label; getView
                // adds the matching icon.
                ListAdapter adapter = new ArrayAdapter<ChooserItem>(activity,
                        R.layout.file_chooser, R.id.file_chooser_desc, items) {
                    @Override
                    public View getView(final int position, final View convertView,
                                        final ViewGroup parent) {
                        View view = super.getView(position, convertView,
                                parent);
                        ImageView icon = (ImageView) view
                                .findViewById(R.id.file_chooser_icon);
                        icon.setImageResource(getItem(position).icon);
                        return view;
                    }
                };

                final DialogBuilder chooser = new DialogBuilder(activity);
                chooser.setTitle(activity.getString(R.string.upload_pick_source)).setAdapter(adapter,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int i) {
                                // Positions follow the items array: 0 is the local picker, 1 is
                                // the camera after camera permission, and 2 cancels. The dialog is
                                // not cancelable, so an item must be chosen.
                                if (i == 0) {
                                    pickLocalFile();
                                } else if (i == 1) {
                                    if (PermissionHelper.requestPermissions(activity, new String[]{
                                            Manifest.permission.CAMERA},
                                            new PermissionHelper.PermissionCallback() {
                                                @Override
                                                public void onPermissionsResult(
                                                        final int[] grantResults) {
                                                    if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                                                        resultHandled = true;
                                                        captureMedia();
                                                    }
                                                }
                                            })) {
                                        captureMedia();
                                    }
                                } else {
                                    cancelUpload();
                                }
                            }
                        }).setCancelable(false).show();
            }
        } else {
            cancelUpload();
        }
    }

    /**
     * A row of the upload-source dialog: its label is the row text and its icon a drawable
     * resource id.
     */
    static final class ChooserItem {

        public final int icon;
        public final String label;

        public ChooserItem(final String label, final int icon) {
            this.label = label;
            this.icon = icon;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Remembers the toolbar state and hides the bars. Mode 3 also hides the system UI and applies
     * immersive mode, any other nonzero mode only hides the system UI, and 0 keeps it.
     */
    @Override
    public void onEnterFullscreen(int mode) {
        toolbarVisible = browserView.toolBar.getVisibility() == View.VISIBLE;
        browserView.setBarsHidden(true);
        if (mode == 3) {
            activity.hideSystemUi();
            LemonActivity.applyImmersiveMode();
        } else if (mode != 0) {
            activity.hideSystemUi();
        }
    }

    /**
     * Opens the first tab before registering for connection events; browserView must already be
     * set.
     */
    public void onCreate() {
        openHomePage();
        BrowserClient.getInstance().addConnectionListener(this);
    }


    /**
     * Intents without data are ignored. Otherwise the toolbar is closed and the URI loads in the
     * active tab.
     */
    public void onNewIntent(final Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        browserView.dismissToolbar();
        TabManager.getInstance().getActivePage()
                .loadUrl(uri.toString());
    }

    /**
     * The sensor listener is registered here and removed in onPause.
     */
    public void onResume() {
        shakeDetector.sensorManager.registerListener(shakeDetector, shakeDetector.accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        // Android delivers onActivityResult before onResume, so a pending upload here means no
        // result was applied. For example, the browse result arrived with a null intent. The
        // upload is then ended with no source, either at once or when the client connects.
        if (uploadPending && uploadRequest != null) {
            if (resultHandled) {
                resultHandled = false;
                return;
            }
            uploadRequest.setSource(false, null);

            if (BrowserClient.getInstance().isConnected()) {
                if (!uploadRequest.isPageGone()) {
                    uploadRequest.upload(activity);
                }
                uploadRequest = null;
            }
        }
    }

    /**
     * Stops shake sensing while paused and updates the data usage tracker.
     */
    public void onPause() {
        shakeDetector.sensorManager.unregisterListener(shakeDetector);
        DataUsageTracker.getInstance().update();
    }

    /**
     * Drops the activity reference. Nothing here depending on the activity can be used afterwards.
     */
    public final void onDestroy() {
        this.activity = null;
    }

    /**
     * Routes results by the request codes this class used: 2 for the content picker, 6 for the
     * cloud chooser and 8 for the camera.
     */
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        final boolean codeOK = resultCode == Activity.RESULT_OK;

        switch (requestCode) {
            case 2: // browse
                // A null intent, as in a plain cancel, skips handling and leaves the pending
                // upload for onResume to end.
                if (intent != null) {
                    handleFileResult(codeOK, intent
                            .getData());
                }
                break;
            case 6: { // select file
                if (uploadRequest == null) {
                    break;
                }

                if (codeOK) {
                    final CloudFileChooser.Result selection = new CloudFileChooser.Result(
                            intent);

                    PuffinPage page = uploadRequest.page;
                    Bundle[] entries = selection.getEntries();
                    // The first entry supplies the name and a "bytes" size, cast to int. With no
                    // entries the name is null and the size -1. Both go to the page with the link
                    // through page.nui.
                    String name = entries.length == 0 ? null : entries[0].getString("name");
                    String link = selection.getLink().toString();
                    page.nui(name, link,
                            (int) (entries.length != 0 ? entries[0].getLong("bytes", -1L) : -1L));

                } else {
                    uploadRequest.page
                            .cancelFileChooser();
                }

                // Whether it succeeded or was cancelled, the request is finished here and never
                // reaches FileUploader.upload.
                uploadRequest = null;
                uploadPending = false;

                break;
            }
            case 8: {
                // A result for an upload that is gone, e.g. one a recreated activity never asked for.
                if (uploadRequest == null) {
                    break;
                }

                if (uploadRequest.acceptType.startsWith("video")) {
                    // A camera that wrote the file it was given may return no data at all.
                    handleFileResult(codeOK, intent != null ? intent.getData() : null);
                } else {
                    // Picture results ignore the returned data and always use the file path from
                    // startCaptureIntent.
                    handleFileResult(codeOK, null);
                }

                break;
            }
        }
    }


    public void onClientConnected() {
        // The overlay hides its splash on the next full load only once it knows of the
        // connection, and an upload picked while disconnected can go now.
        browserView.onConnected();
        finishUpload(false);
    }

    @Override
    public final void registerDownload(final String path, final String mimeType) {
        // Passes the downloaded file's path and MIME type to MediaScanClient along with the
        // application context.
        new MediaScanClient(LemonUtilities.getApplicationContext(), path, mimeType);
    }

    @Override
    public final void onShake() {
        // Shakes are passed on only when BrowserClient.iire returns true and a page is active.
        if (!BrowserClient.getInstance().iire()) {
            return;
        }
        PuffinPage page = TabManager.getInstance().getActivePage();
        if (page != null) {
            page.onDeviceShaken();
        }
    }

    @Override
    public final void onConnectionError(final int code) {
        // Code 0 counts as success. Any other code marks the connection failed and is passed to
        // the overlay.
        connectionFailed = code != 0;
        browserView.onConnectionChanged(!connectionFailed, code);
    }

    @Override
    public void onConnectionStateChanged(int state) {
        // State 2 after a failure reports recovery once with code -1. Clearing the flag stops
        // repeat reports until the next error.
        if (state == 2
                && connectionFailed) {
            connectionFailed = false;
            browserView.onConnectionChanged(true, -1);
        }
    }
}
