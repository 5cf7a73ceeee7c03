/*
 * Drives a TV browser from a remote control: key events become navigation, clicks, media commands
 * or keys forwarded to the page, the D-pad emulates a cursor and touch scrolling, and the main
 * menu activity can replace browsing. Keys flow from dispatchKeyEvent to onKeyDown, onKeyLongPress
 * and onKeyUp. Held directions become bits in pressedDirections, which a MousePadScrollRunnable on
 * mHandler turns into cursor moves or touch gestures via startScroll, moveScroll, updateScroll and
 * endScroll. Menu requests made while connecting or during an upgrade dialog wait in
 * mainMenuPending under the object lock. nativeMode and the key or scroll control modes decide
 * whether keys reach the page.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.fenvoro.app.LemonActivity;
import com.fenvoro.appTV.data.DeleteUrlCallback;
import com.fenvoro.appTV.data.JicamaClient;
import com.fenvoro.appTV.ui.TVBrowsingMenuActivity;
import com.fenvoro.appTV.ui.TVMainActivity;
import com.fenvoro.appTV.ui.TVSearchActivity;
import com.fenvoro.lemonade.BrowserClient;
import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.lemonade.PuffinContentView;
import com.fenvoro.lemonade.PuffinMediaPlayer;
import com.fenvoro.lemonade.PuffinPage;
import com.fenvoro.puffinTV.YouTube.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.squareup.otto.Subscribe;

import rx.Completable;
import rx.functions.Action0;

public class LemonTVController extends BrowserController {
    private static final String LOGTAG = LemonTVController.class.getCanonicalName();


    /**
     * connecting starts true, so any non-forced showMainMenu is deferred until
     * onConnectionStateChanged reports state 2. connectedOnce turns true at the first state 2;
     * below Lollipop it lets only that first connection replay a deferred menu. mainMenuPending
     * holds such a deferred request. All three are read and written under synchronized(this).
     */
    private boolean connecting = true, connectedOnce = false, mainMenuPending = false;
    /**
     * True from a first back press until either a second press within 500 ms or BackButtonRunnable
     * running. It is package-visible because BackButtonRunnable reads and clears it.
     */
    boolean doubleBackPending = false;
    /**
     * Created on first use and then reused, so removeCallbacks on a second back press cancels the
     * very instance that was posted.
     */
    private Runnable backPendingRunnable = null;
    /**
     * The no-argument constructor binds it to the looper of the thread that builds the controller.
     * Every delayed action here (back window, exit window, D-pad repeat, menu results) runs
     * through it.
     */
    Handler mHandler = new Handler();
    /**
     * Set when the browsing menu asks to keep the screen on (menu action 10). onPageUrlChanged
     * clears the window flag and this field on the next URL change.
     */
    private boolean keepScreenOn = false;
    /**
     * Both come from the extras of request 1 and are handed to TVBrowsingMenuActivity. Menu action
     * 11 deletes pushedUrl from the pushed list, and bookmarkedUrl replaces the active URL in the
     * bookmark toggle. Both are cleared when an activity returns no data.
     */
    String pushedUrl = null;
    String bookmarkedUrl = null;
    /**
     * True during the 4000 ms after handleBackExit shows its toast; a second handleBackExit inside
     * that window leaves the app.
     */
    private boolean exitPending = false;
    /**
     * When set, Menu and media keys are forwarded to the page, the long centre key and the blue
     * key open no menu, a single back press navigates instead of opening the browsing menu, and
     * leaving the last tab finishes the activity. Recomputed in onCreate and onNewIntent; request
     * 1 clears it.
     */
    boolean nativeMode = false;
    /**
     * Both come from the same string, "key" or "scroll", so at most one is true, and
     * isNativeControlMode is their OR. keyControlMode forwards D-pad keys to the page.
     * scrollControlMode turns them into fixed-step touch scrolls.
     */
    private boolean keyControlMode = false;
    boolean scrollControlMode = false;

    /**
     * Built once, on the first qualifying null-data result, and reused. It reposts itself every
     * 100 ms until the activity is started or resumed.
     */
    private Runnable activityResultRunnable = null;

    private final long dwellMillis = 1000;
    /**
     * Step sizes for moveScroll. Scroll control mode uses the fixed horizontal and vertical steps;
     * the cursor modes scale mouseSpeed by the delta's magnitude.
     */
    private float mouseSpeed = 30.0f, horizontalScrollSpeed = 150.0f, verticalScrollSpeed = 90.0f;
    /**
     * After this many ACTION_MOVE events, updateScroll ends the touch gesture and starts a new one
     * from the cursor or from the page centre.
     */
    private final int scrollUpdateCount = 20;
    /**
     * Distance thresholds for endScroll: 900 for scroll control mode and 100 for the cursor modes.
     * See endScroll for how each picks CANCEL or UP.
     */
    private final int scrollCancelDistanceKey = (int) (1800 * 0.5);
    private final int scrollCancelDistance = 100;

    /**
     * True while an upgrade dialog is on screen; like connecting, it makes showMainMenu(false)
     * defer.
     */
    private boolean upgradeDialogShowing = false;

    /**
     * URL for which the video prompt was last shown, so the prompt appears once per URL; a failed
     * page load resets it.
     */
    private String lastPromptUrl = "";

    /**
     * URL for which the fullscreen hint toast was last shown; the hint repeats only after the
     * active URL changes.
     */
    private String lastFullscreenUrl = "";

    /**
     * The page waiting for confirmation in newTabDialog. Each dialog listener acts only while this
     * still equals the page it was built for, so a replaced dialog cannot act on a newer page.
     */
    private PuffinPage newTabPage = null;
    private AlertDialog newTabDialog = null;

    /**
     * Milliseconds between repeat-loop ticks while the cursor moves; scrollRepeatDelay is used
     * instead while a touch gesture runs.
     */
    int dpadRepeatDelay = 20;

    int scrollRepeatDelay = 20;

    /**
     * Writes the five default browser preferences on every construction, overwriting whatever
     * those keys held; apply() saves them asynchronously. History is initialised afterwards.
     */
    public LemonTVController(LemonActivity activity) {
        super(activity);

        //Default browser preferences
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putBoolean("request_desktop_mode", true);
        editor.putBoolean("enable_http_tunnel_fallback", false);
        editor.putString("settings_data_savings_mode", DisplayMode.CUSTOMIZE.name());
        editor.putBoolean("enable_image_compression", false);
        editor.putString("flash_quality", "VERY_HIGH");
        editor.apply();

        HistoryManager.init(activity);
    }

    /**
     * nativeMode starts true only for a custom homepage. The control mode comes from a string
     * resource, and onNewIntent may later replace both from intent extras.
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        JicamaClient.setContext(LemonUtilities.getApplicationContext());

        nativeMode = hasCustomHomepage();

        String mode = activity.getString(R.string.native_control_mode);
        keyControlMode = (mode != null && mode.equals("key"));
        scrollControlMode = (mode != null && mode.equals("scroll"));

    }

    /**
     * Two-step exit. The first call arms exitPending for 4000 ms and shows the press-back-to-exit
     * toast; a second call inside that window leaves the app. Below Lollipop it brings the home
     * screen forward as a new task and then kills its own process; from Lollipop on it only
     * finishes the activity. Example: calls at 0 s and 3 s exit, while calls at 0 s and 5 s show
     * the toast twice.
     */
    final void handleBackExit() {
        if (!exitPending) {
            exitPending = true;
            mHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    exitPending = false;
                }
            }, 4000);
            Toast.makeText(activity, R.string.tv_toast_press_back_to_exit, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
            Process.killProcess(Process.myPid());
        } else {
            activity.finish();
        }
    }

    /**
     * True when a homepage other than about:blank is configured.
     */
    private boolean hasCustomHomepage() {
        // compareTo is case-sensitive, so any other spelling or casing of the blank page counts as
        // custom.
        return getDefaultHomepage().compareTo("about:blank") != 0;
    }

    /**
     * True in either native control mode. The mouse pad is then kept shown, and the centre key
     * sends Enter to the page.
     */
    public final boolean isNativeControlMode() {
        return keyControlMode || scrollControlMode;
    }

    /**
     * Chooses between opening the main menu and hiding the splash before the base controller
     * handles the URL, then sets mouse-pad visibility for the control mode. isShowingMenu needs
     * the active tab at position 0 with no back history; isInHome also needs no custom homepage.
     */
    @Override
    public final void onPageUrlChanged(PuffinPage page, String url) {
        TabManager.getInstance().getTabPosition(page);
        LemonUtilities.isUnsupported();
        boolean isShowingMenu = TabManager.getInstance().getActiveTabPosition() == 0
                && !TabManager.getInstance().getActiveTab().canGoBack();
        boolean isInHome = isShowingMenu && !hasCustomHomepage();
        boolean showMainMenu = false;
        // The main menu opens when the home tab's URL still equals the homepage URL and the
        // internet lock is free. Any other URL hides the splash.
        if (isInHome && url.compareTo(getDefaultHomepage()) == 0) {
            if (!InternetLock.isLocked()) {
                showMainMenu(false);
                showMainMenu = true;
            }
        } else {
            ((TvBrowserView) browserView).setSplashVisible(false);
        }
        // The base controller runs after the splash decision and before the mouse pad and the view
        // state are refreshed.
        super.onPageUrlChanged(page, url);
        if (isNativeControlMode()) {
            PuffinPage.getContainerView().showMousePad();
        } else {
            PuffinPage.hideMousePad();
        }
        if (!showMainMenu) {
            TvBrowserView.refreshState();
        }
        // Clear a keep-screen-on request made from the browsing menu
        if (keepScreenOn && (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Toast.makeText(activity, activity.getString(R.string.tv_toast_keep_screen_on_cleared), Toast.LENGTH_SHORT).show();
            keepScreenOn = false;
        }
    }

    /**
     * Handles a new launch intent. puffin-feature URIs run maintenance commands: log export, data
     * reset, or otherwise the main menu. Any other URI is rewritten to http or https, and its
     * native and control modes are re-read from the extras. It is then opened as the only tab once
     * the tab thumbnail capture finishes.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        // Stored first so that the later getIntent().getData() checks in onResume and in the
        // activity-result runnable see this intent's data.
        activity.setIntent(intent);
        String action = intent.getAction();
        final Uri uri = intent.getData();
        // An intent without data changes nothing, not even the modes.
        if (uri == null) return;
        if (uri.getScheme() != null
                && uri.getScheme().equals("puffin-feature")) {
            if (uri.getHost() != null && uri.getHost().equals("save_log")) {
                ExternalLogExporter.exportLogWithPermission(activity);
                return;
            }

            // The reset host clears the stored server string, then deletes every entry in
            // app_support except puffin_id and reports the outcome in a dialog.
            if (uri.getHost() != null && uri.getHost().equals("reset")) {

                // Clear static RBS data
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                editor.putString("server", "");
                editor.commit();
                Toast.makeText(activity, "Removed static RBS data.", Toast.LENGTH_LONG).show();

                // Clear cached RBS data, keeping the puffin_id file
                File rbsDataDir = new File(LemonUtilities.getDataDir() + File.separator + "app_support");

                try {
                    // A missing or non-directory app_support, like any exception while deleting,
                    // ends at the failure dialog below; only the success dialog returns early.
                    if (rbsDataDir.isDirectory()) {
                        String[] children = rbsDataDir.list();
                        for (int i = 0; i < children.length; i++) {
                            File childItem = new File(rbsDataDir, children[i]);
                            if (!childItem.getName().equals("puffin_id")) {
                                childItem.delete();
                            }
                        }
                        new StringBuilder("Cleared RBS data. path=").append(rbsDataDir.getAbsolutePath());
                        DialogBuilder builder;
                        builder = new DialogBuilder(activity);
                        builder.setTitle("Clear RBS data")
                                .setMessage("Cached GD/RBS data cleared successfully")
                                .setNegativeButton(R.string.alert_dialog_ok, new RbsClearedDialogListener(this))
                                .setCancelable(true)
                                .show();
                        return;
                    }
                } catch (Exception ex) {
                    new StringBuilder("Clear RBS data failed. path=").append(rbsDataDir.getAbsolutePath())
                            .append(" message=").append(ex.getMessage());
                }

                DialogBuilder builder;
                builder = new DialogBuilder(activity);
                builder.setTitle("Clear RBS data")
                        .setMessage("Clearing cached GD/RBS data failed!")
                        .setNegativeButton(R.string.alert_dialog_ok, new RbsClearFailedDialogListener(this))
                        .setCancelable(true)
                        .show();
                return;
            }

            // Any other puffin-feature host just opens the main menu.
            showMainMenu(false);
            return;
        }
        String url = uri.toString().replace("puffin://", "http://").replace("puffins://", "https://");
        String mimetype = intent.getType();
        new StringBuilder("==============onNewIntent action=").append(action).append(" url=").append(url)
                .append(" mimetype=").append(mimetype);

        InternetLock.markUsed();

        // A custom homepage forces native mode. Otherwise only a NATIVE_MODE extra of exactly
        // "true" enables it, and an absent extra disables it.
        nativeMode = hasCustomHomepage();
        if (!nativeMode) {
            String mode = intent.getStringExtra("NATIVE_MODE");
            if (mode != null && mode.compareTo("true") == 0) {
                nativeMode = true;
            } else {
                nativeMode = false;
            }
        }

        // A NATIVE_CONTROL_MODE extra overrides the resource value. "key" gives key mode, "scroll"
        // gives scroll mode, and anything else gives neither control mode.
        String mode = intent.getStringExtra("NATIVE_CONTROL_MODE");
        if (mode == null) {
            mode = activity.getString(R.string.native_control_mode);
        }

        keyControlMode = (mode != null && mode.equals("key"));
        scrollControlMode = (mode != null && mode.equals("scroll"));

        // Open the URL in a single tab once captureThumbnailAsync completes.
        final String targetUrl = url;
        Completable thumbnailCapture = TabManager.getInstance().captureThumbnailAsync();
        Action0 onCaptured = new Action0() {
            @Override
            public final void call() {
                TabManager.getInstance().closeOtherTabs();
                openInNewTab(targetUrl);
            }
        };
        thumbnailCapture.subscribe(onCaptured);
    }

    /**
     * Registers with BusRegistry while resumed, and onPause unregisters. Then decides whether to
     * show the main menu. A held internet lock always leads to the menu. A lone home tab on the
     * homepage, or native mode without a custom homepage, leads to it only when the intent carries
     * no data. Otherwise the splash is hidden. From Lollipop the check runs at once; below it,
     * 1000 ms later.
     */
    @Override
    public final void onResume() {
        super.onResume();
        BusRegistry.register(this);
        Runnable r = new Runnable() {
            @Override
            public final void run() {
                if (InternetLock.isLocked()) {
                    showMainMenu(false);
                } else if (TabManager.getInstance().tabs.size() == 1 && !TabManager.getInstance().getActiveTab().canGoBack() && !hasCustomHomepage()
                        && TabManager.getInstance().getActiveTabUrl().equals(getDefaultHomepage())
                        && activity.getIntent() != null && activity.getIntent().getData() == null) {
                    showMainMenu(false);
                } else if (nativeMode && !hasCustomHomepage() && activity.getIntent() != null && activity.getIntent().getData() == null){
                    showMainMenu(false);
                } else {
                    ((TvBrowserView) browserView).setSplashVisible(false);
                }
            }
        };
        if (LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            r.run();
        } else {
            mHandler.postDelayed(r, 1000);
        }
    }

    /**
     * Mirrors onResume: unregisters from the bus, shows the splash again while the internet lock
     * is held, and refreshes the home-screen channel.
     */
    @Override
    public final void onPause() {
        super.onPause();
        BusRegistry.unregister(this);
        if (InternetLock.isLocked()) {
            ((TvBrowserView) browserView).setSplashVisible(true);
        }
        HomeScreenChannelUpdater.updateHomeScreenChannel();
    }

    /**
     * Always returns a completed Completable. Its only effect is the history insert, which
     * happens during this call, before any subscription. about: URLs in any case are skipped. Old
     * URLs and null URLs are never recorded.
     */
    private static Completable handleUrlRequest(String url, String title, boolean isOldUrl) {
        if (url != null) {
            // Skip about: pages.
            int len = "about:".length();
            // The length check keeps substring from throwing on URLs shorter than "about:".
            if (url.length() >= len && url.substring(0, len).equalsIgnoreCase("about:")) {
                return Completable.complete();
            }
            if (!isOldUrl) {
                HistoryManager.addHistory(url, title);
            }
        }
        return Completable.complete();
    }

    /**
     * Records a page's URL and title in history, but only for pages TabManager tracks. Callers
     * pass page.url on title changes and closes, and the failed URL with a null title on load
     * failures.
     */
    private void updatePageUrl(final PuffinPage page, final String url, final String title, Bitmap favicon,
                               boolean updateHistory) {
        final Completable historyUpdate;
        // Pages that TabManager does not track add nothing to history.
        if (TabManager.getInstance().findTab(page) == null) {
            historyUpdate = Completable.complete();
        } else {
            Completable oldUrlUpdate = Completable.complete();
            final String oldUrl = page.previousUrl;
            if (oldUrl != null) {
                // The slash form makes a previousUrl "h" and a url "h/" count as the same, while
                // "h/" against "h" still differs.
                String fixedOldUrl = oldUrl.endsWith("/") ? oldUrl : oldUrl + "/";
                if (!oldUrl.equalsIgnoreCase(url) && !fixedOldUrl.equalsIgnoreCase(url)) {
                    oldUrlUpdate = oldUrlUpdate.mergeWith(handleUrlRequest(oldUrl, title, true));
                }
            }
            // The history insert happens inside handleUrlRequest while this chain is built; the
            // subscribe below only consumes an already-completed Completable.
            historyUpdate = oldUrlUpdate.mergeWith(handleUrlRequest(url, title, false));
        }
        historyUpdate.subscribe();
    }

    @Override
    public final void onPageTitleChanged(PuffinPage page, String title) {
        super.onPageTitleChanged(page, title);
        new StringBuilder("onReceivedTitle title=").append(title).append(" PuffinPage=").append(page);

        // The title is recorded with page.url; an empty one records nothing.
        if (!StringCheck.isNullOrEmpty(title)) {
            updatePageUrl(page, page.url, title, null, false);
        }
    }

    /**
     * Records the failed URL with a null title and hides the mouse pad outside native control
     * mode. It refreshes the view state and clears lastPromptUrl, so the video prompt may show
     * again for the same URL.
     */
    @Override
    public final void onPageLoadFailed(PuffinPage page, String failedUrl) {
        super.onPageLoadFailed(page, failedUrl);
        updatePageUrl(page, failedUrl, null, null, true);

        if (!isNativeControlMode()) {
            PuffinPage.hideMousePad();
        }

        TvBrowserView.refreshState();
        lastPromptUrl = "";
    }

    /**
     * Back handling in priority order. A fullscreen page leaves fullscreen. Active media only
     * stops the D-pad repeat and swallows the press. Otherwise a 500 ms two-press window decides,
     * except that a lone home tab on the homepage without a custom homepage goes straight to the
     * exit path with no window. A second press inside the window cancels BackButtonRunnable and
     * then exits (custom homepage) or forces the main menu. Example: presses at 0 and 300 ms open
     * the menu. A single press at 0 lets BackButtonRunnable run the single-press action at 500 ms.
     */
    @Override
    public final void onNavigationBack() {
        PuffinPage page = TabManager.getInstance().getActivePage();
        if (page != null && page.isFullscreen()) {
            Analytics.sendFeatureEvent("LeaveFullscreen", "LemonTVController");
            page.exitFullscreen();
            return;
        }
        boolean isMediaPlaying = false;
        page = TabManager.getInstance().getActivePage();
        if (page != null) {
            isMediaPlaying = page.hasActiveMedia();
        }
        // With media playing, back only stops the D-pad repeat; any armed double-press state is
        // left as it was.
        if (isMediaPlaying) {
            stopDpadRepeat();
            return;
        }
        if (!doubleBackPending) {
            if (TabManager.getInstance().tabs.size() == 1 && !TabManager.getInstance().getActiveTab().canGoBack()
                    && !hasCustomHomepage() && TabManager.getInstance().getActiveTabUrl().equals(getDefaultHomepage())) {
                Analytics.sendFeatureEvent("ExitAppBeforeConnected_ByBackButton", "LemonTVController");
                handleBackExit();
            } else {
                if (backPendingRunnable == null) {
                    backPendingRunnable = new BackButtonRunnable(this);
                }
                doubleBackPending = true;
                mHandler.postDelayed(backPendingRunnable, 500);
            }
        } else {
            mHandler.removeCallbacks(backPendingRunnable);
            doubleBackPending = false;
            if (hasCustomHomepage()) {
                Analytics.sendFeatureEvent("ExitApp_ByDoubleBackButton_forCustomApp", "LemonTVController");
                handleBackExit();
            } else {
                Analytics.sendTouchEvent("OpenTVMainMenu_ByDoubleClickBackButton", "LemonTVController");
                // force=true opens the menu even while connecting or while an upgrade dialog is
                // open.
                showMainMenu(true);
            }
        }
    }

    /**
     * Reports the request as handled in all cases. On isFireOs() devices it does nothing;
     * elsewhere it opens TVSearchActivity.
     */
    @Override
    public final boolean onSearchRequested() {
        if (LemonUtilities.isFireOs()) {
            return true;
        }
        TVSearchActivity.start(activity);
        return true;
    }

    /**
     * A page scroll stops the D-pad repeat. This also ends any synthetic gesture, clears
     * pressedDirections and turns dpadMouseMode off.
     */
    @Override
    public final void onScrollChanged(int newX, int newY) {
        super.onScrollChanged(newX, newY);
        TvBrowserView.refreshState();
        stopDpadRepeat();
    }

    /**
     * Every page the engine creates waits in a yes/no dialog before it becomes a tab, and a dialog
     * still open for an earlier page is cancelled first. The message shows the page URL unless it
     * is about:blank.
     */
    @Override
    public final void onPageCreated(final PuffinPage page) {
        if (newTabDialog != null) {
            newTabDialog.cancel();
        }
        newTabPage = page;
        String msg = (!page.url.equals("about:blank") ? page.url + "\n\n" : "\n")
                + LemonUtilities.getApplicationContext().getString(R.string.tv_dialog_open_new_tab_description);
        newTabDialog = new DialogBuilder(activity).setTitle(R.string.tv_dialog_open_new_tab_title)
                .setMessage(msg)
                .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        // Yes: a page TabManager does not hold yet is restored as a tab and made
                        // the active page, with a white background when it has no colour of its
                        // own. Then its tab is selected and its URL recorded in history.
                        if (newTabPage != page) return;

                        if (TabManager.getInstance().findTab(page) == null) {
                            TabManager.getInstance().getActivePage().setActive(false);

                            TabManager.getInstance().restoreTab(page);
                            page.setActive(true);
                            if (!page.hasBackgroundColor) {
                                PuffinContentView.getInstance().setBackgroundColor(Color.WHITE);
                            }
                        }
                        TabManager.getInstance().setActiveTab(TabManager.getInstance().getTabPosition(page));
                        newTabPage = null;
                        newTabDialog = null;
                        updatePageUrl(page, page.url, page.getTitle(), null, true);
                    }
                }).setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        // No and cancel both drop the pending state and discard the page.
                        if (newTabPage != page) return;

                        newTabPage = null;
                        newTabDialog = null;
                        page.discard();
                    }
                }).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (newTabPage != page) return;

                        newTabPage = null;
                        newTabDialog = null;
                        page.discard();
                    }
                }).show();
    }

    @Override
    public final void onPageClosed(PuffinPage page) {
        super.onPageClosed(page);
        // A page still waiting in the new-tab dialog was never recorded, so closing it adds
        // nothing to history.
        if (newTabPage == page) return;
        updatePageUrl(page, page.url, page.getTitle(), null, true);
    }

    @Override
    public final void onCloseWindow(PuffinPage page) {
        // While a new-tab dialog is open, closing cancels the dialog and super is not called.
        if (newTabDialog != null) {
            newTabDialog.cancel();
        } else {
            super.onCloseWindow(page);
        }
    }

    @Override
    public final void onPageFocused(PuffinPage page) {
        // Read before super so the tab active before the focus change is known. Example: with tabs
        // [home, A, B], focusing home after tab 1 was active selects tab 2; after tab 2 was active
        // it selects tab 1.
        int lastActiveTabPosition = TabManager.getInstance().getActiveTabPosition();
        super.onPageFocused(page);
        if (TabManager.getInstance().getActiveTabPosition() == 0 && TabManager.getInstance().getActiveTabUrl().equals(getDefaultHomepage())
                && TabManager.getInstance().tabs.size() > 1) {
            // When the home tab gets focus while other tabs are open, switch to one of them.
            TabManager.getInstance().setActiveTab(lastActiveTabPosition == 1 ? TabManager.getInstance().tabs.size() - 1 : 1);
        }
    }

    /**
     * Entering fullscreen, including theater mode with mode 3, shows the mouse pad whenever a page
     * is active.
     */
    @Override
    public final void onEnterFullscreen(int mode) {
        super.onEnterFullscreen(mode);
        if (TabManager.getInstance().getActivePage() != null) {
            PuffinPage.getContainerView().showMousePad();
        }
    }

    @Override
    public final void onExitFullscreen() {
        super.onExitFullscreen();
        if (TabManager.getInstance().getActivePage() != null) {
            // Outside native control mode the pad is hidden again right after being shown, the
            // same state onPageUrlChanged sets.
            PuffinPage.getContainerView().showMousePad();
            if (!isNativeControlMode()) {
                PuffinPage.hideMousePad();
            }
        }
    }

    @Override
    public final void openInNewTab(String url) {
        super.openInNewTab(url);

        // Set white background if the current page has no background color
        PuffinPage page = TabManager.getInstance().getActivePage();
        if (page != null) {
            if (!page.hasBackgroundColor) {
                PuffinContentView.getInstance().setBackgroundColor(Color.WHITE);
            }
        }
    }

    /**
     * Any change, whatever bootstrapChanged says, shows the reconnect toast and calls
     * BrowserClient.orc().
     */
    @Override
    public final void onSettingChanged(boolean bootstrapChanged) {
        Toast.makeText(activity, activity.getString(R.string.reconnect), Toast.LENGTH_SHORT).show();
        BrowserClient.getInstance().orc();
    }

    /**
     * With force true, the menu is forced even while connecting or while an upgrade dialog
     * is open. Otherwise the request is stored in mainMenuPending and replayed on connection state
     * 2 or when the upgrade dialog closes. resetUsage() runs even when the request is deferred.
     */
    private void showMainMenu(boolean force) {
        InternetLock.resetUsage();
        // The check of the flags and the setting of mainMenuPending share the object lock with
        // onConnectionStateChanged and the upgrade dialog listeners. A request therefore cannot
        // slip between their read of the flags and their clear.
        synchronized (this) {
            if (force) {
                new StringBuilder("Force showing main menu, isConnecting=").append(connecting);
            } else {
                if (connecting || upgradeDialogShowing) {
                    mainMenuPending = true;
                    return;
                }
            }
        }

        ((TvBrowserView) browserView).setSplashVisible(true);

        // Tab 0 becomes active before the other tabs are closed, and then the main menu activity
        // launches over it.
        TabManager.getInstance().setActiveTab(0);
        TabManager.getInstance().closeOtherTabs();

        TVMainActivity.launch(activity);
    }

    /**
     * Back without the double-press window: go back in history if possible, else close the active
     * tab, else leave or show the menu. tabCount is read before removal. More than two tabs shows
     * a closing toast. Exactly two leaves one tab, and then the activity finishes in native mode
     * or the main menu opens. Example: 3 tabs gives a toast with 2 remaining; 2 tabs leaves 1 and
     * opens the menu.
     */
    final void goBackOrClose() {
        if (TabManager.getInstance().getActiveTab().canGoBack()) {
            Analytics.sendFeatureEvent("NavigateBack_ByGoBack", "LemonTVController");
            TabManager.getInstance().getActivePage().goBack();
        } else if (TabManager.getInstance().tabs.size() > 1) {
            Analytics.sendFeatureEvent("CloseTab_ByGoBack", "LemonTVController");

            int tabCount = TabManager.getInstance().tabs.size();
            TabManager.getInstance().removeTab(TabManager.getInstance().getActivePage());
            if (tabCount > 2) {
                Toast.makeText(activity, R.string.tv_toast_closing_tab, Toast.LENGTH_SHORT).show();
            } else {
                if (nativeMode) {
                    activity.finish();
                } else {
                    Analytics.sendFeatureEvent("OpenTVMainMenu_ByGoBack", "LemonTVController");
                    showMainMenu(false);
                }
            }
        } else {
            if (nativeMode) {
                activity.finish();
            } else {
                Analytics.sendFeatureEvent("OpenTVMainMenu_ByGoBack_should_not_happen", "LemonTVController");
                showMainMenu(false);
            }
        }
    }

    /**
     * Acts on TabManager's active page; used by the green key and by menu action 2, as reloadPage
     * is by the yellow key and action 3.
     */
    private static void goForward() {
        TabManager.getInstance().getActivePage().goForward();
    }

    private static void reloadPage() {
        PuffinPage page = TabManager.getInstance().getActivePage();
        page.reload();
    }

    /**
     * Resets all D-pad state. lastReleaseTime is stamped only if some direction was held. Any
     * synthetic gesture ends, dpadMouseMode turns off and the pending repeat tick is removed, so
     * the loop stays stopped until the next first press.
     */
    public final void stopDpadRepeat() {
        if (pressedDirections != 0) {
            lastReleaseTime = System.currentTimeMillis();
        }
        pressedDirections = 0;
        dpadStartTime = 0;
        endScroll();
        dpadMouseMode = false;
        dpadHeld = false;
        mHandler.removeCallbacks(dpadRepeatRunnable);
    }

    // Scrolling is emulated by sending touch events to the active page.
    final synchronized boolean startScroll() {
        // Returns false while a gesture is already running, so the repeat loop may call it every
        // tick and only the first call sends ACTION_DOWN. In scroll control mode the touch starts
        // at half of page.gcw() and page.gch(), scaled by screen density. Otherwise it starts at
        // the cursor's top-left plus getMouseCursorPadding(). Example: cursor left 200 and padding
        // 10 give scrollX 210.
        if (scrolling) {
            return false;
        }

        PuffinPage page = PuffinContentView.getInstance().getActivePage();
        if (scrollControlMode) {
            scrollX = (int) (page.gcw() * LemonUtilities.getDensity() / 2.0f);
            scrollY = (int) (page.gch() * LemonUtilities.getDensity() / 2.0f);
        } else {
            MousePadView padView = null;
            if (page != null) {
                padView = PuffinPage.getContainerView().getMousePadView();
            }
            if (padView == null) {
                return false;
            }
            Rect cursorRect = padView.getMouseCursorRect();
            int padding = -padView.getMouseCursorPadding();
            scrollX = cursorRect.left - padding;
            scrollY = cursorRect.top - padding;
        }
        // Counters are reset per gesture; scrollDistance later feeds endScroll's choice between
        // CANCEL and UP.
        scrolling = true;
        scrollStartTime = System.currentTimeMillis();
        scrollMoveCount = 0;
        scrollDistance = 0;
        scrollPastLimit = false;
        new StringBuilder("ScrollStart ").append(scrollX).append(",").append(scrollY);
        // downTime and eventTime are both the start time. Later MOVE and final events reuse
        // scrollStartTime as downTime, so the page sees one continuous gesture.
        page.onTouchEvent(MotionEvent.obtain(scrollStartTime, scrollStartTime, MotionEvent.ACTION_DOWN,
                scrollX, scrollY, 0));
        return true;
    }

    /**
     * Shifts the touch point against the delta, so a positive delta (right or down) drags the
     * point left or up. In scroll control mode only the sign matters: each call moves 150 sideways
     * or 90 vertically. Otherwise the step is 30 × |delta|^0.2, rounded: delta 1 gives 30 and
     * delta 32 gives 60. A zero delta leaves its axis untouched, which also keeps 0/0 out of the
     * sign division. Ignored when no gesture is running.
     */
    synchronized void moveScroll(float deltaX, float deltaY) {
        if (!scrolling) {
            return;
        }

        if (deltaX != 0) {
            int x;
            if (scrollControlMode) {
                x = Math.round(deltaX / Math.abs(deltaX) * horizontalScrollSpeed);
            } else {
                x = (int) Math.round(deltaX / Math.abs(deltaX) * mouseSpeed * Math.pow(Math.abs(deltaX), 0.2));
            }
            scrollX -= x;
            scrollDistance += Math.abs(x);
        }

        if (deltaY != 0) {
            int y;
            if (scrollControlMode) {
                y = Math.round(deltaY / Math.abs(deltaY) * verticalScrollSpeed);
            } else {
                y = (int) Math.round(deltaY / Math.abs(deltaY) * mouseSpeed * Math.pow(Math.abs(deltaY), 0.2));
            }
            scrollY -= y;
            scrollDistance += Math.abs(y);
        }
    }

    /**
     * Sends one ACTION_MOVE at the current point and returns true, which tells the repeat loop to
     * use scrollRepeatDelay. After 20 moves the gesture is ended and restarted at the cursor or
     * the centre. The new gesture is marked scrollPastLimit, which decides how endScroll finishes
     * it.
     */
    final synchronized boolean updateScroll() {
        if (!scrolling) {
            return false;
        }

        PuffinPage page = PuffinContentView.getInstance().getActivePage();
        if (page == null) {
            return false;
        }

        page.onTouchEvent(MotionEvent.obtain(scrollStartTime, System.currentTimeMillis(), MotionEvent.ACTION_MOVE,
                scrollX, scrollY, 0));
        new StringBuilder("ScrollUpdate ").append(scrollX).append(",").append(scrollY);
        if (++scrollMoveCount >= scrollUpdateCount) {
            endScroll();
            startScroll();
            scrollPastLimit = true;
        }
        return true;
    }

    /**
     * Lets the repeat loop send a cursor move only when no gesture is running.
     */
    final synchronized boolean isScrolling() {
        return scrolling;
    }

    /**
     * Finishes the gesture with ACTION_CANCEL or ACTION_UP and returns true; returns false if none
     * was running. Scroll control mode cancels a restarted gesture or one that moved 900 or less.
     * The cursor modes cancel only a first gesture of 100 or less. Example in cursor mode: one
     * 30-step tick then release sends CANCEL, while four steps (120) send UP. Without an active
     * page the flag is just cleared and false is returned.
     */
    final synchronized boolean endScroll() {
        if (!scrolling) {
            return false;
        }

        PuffinPage page = PuffinContentView.getInstance().getActivePage();
        if (page == null) {
            scrolling = false;
            return false;
        }

        boolean sendCancel;
        if (scrollControlMode) {
            sendCancel = scrollPastLimit || scrollDistance <= scrollCancelDistanceKey;
        } else {
            sendCancel = !scrollPastLimit && scrollDistance <= scrollCancelDistance;
        }

        page.onTouchEvent(MotionEvent.obtain(scrollStartTime, System.currentTimeMillis(),
                sendCancel ? MotionEvent.ACTION_CANCEL : MotionEvent.ACTION_UP, scrollX, scrollY, 0));
        new StringBuilder("ScrollEnd ").append(scrollX).append(",").append(scrollY).append(" distance=")
                .append(scrollDistance).append(" sendCancel=").append(sendCancel);
        scrolling = false;

        MousePadView padView = null;
        if (page != null && PuffinPage.getContainerView() != null) {
            padView = PuffinPage.getContainerView().getMousePadView();
        }
        if (padView != null) {
            padView.sendMove();
        }
        return true;
    }

    /**
     * Bitmask of held D-pad directions, using keyToDirection's bits. onKeyDown and onKeyUp write
     * it, MousePadScrollRunnable reads it, and stopDpadRepeat clears it.
     */
    int pressedDirections = 0;
    /**
     * Created on the first direction press and reused, so stopDpadRepeat's removeCallbacks finds
     * the instance that was posted.
     */
    Runnable dpadRepeatRunnable = null;
    /**
     * Stamped by stopDpadRepeat when directions were held, and zeroed when the last direction is
     * released.
     */
    private long lastReleaseTime = 0;

    private boolean dpadHeld = false;

    /**
     * When true, the cursor modes scroll the page with the D-pad instead of moving the cursor.
     * Menu action 12 toggles it and stopDpadRepeat clears it.
     */
    boolean dpadMouseMode = false;
    /**
     * Time of the first repeat tick of a press, with 0 meaning not yet started;
     * MousePadScrollRunnable scales its steps by the time since it.
     */
    long dpadStartTime = 0;

    /**
     * State of the current synthetic touch gesture, read and written inside the synchronized
     * scroll methods.
     */
    private int scrollX = 0, scrollY = 0;
    private int scrollMoveCount = 0;
    private int scrollDistance = 0;
    private boolean scrollPastLimit = false;
    private boolean scrolling = false;
    private long scrollStartTime = 0;

    /**
     * Set on a centre-key down, so a key-up with no matching down sends no click.
     */
    private boolean centerKeyPressed = false;
    /** Set when a held back went back already, so its release does no second back. */
    private boolean backLongPressed = false;
    /**
     * Holds the last value passed to setInputEnabled; while true, the repeat loop ends any gesture
     * and stops.
     */
    boolean cursorHidden = false;

    @Override
    public final boolean dispatchKeyEvent(KeyEvent ev) {
        // Each listed key is consumed on both down and up. A long-press down goes to
        // onKeyLongPress instead of onKeyDown.
        int keycode = ev.getKeyCode();

        // Unlisted keys return false so the activity's default handling applies. Auto-repeated
        // downs of a held D-pad key change nothing in onKeyDown, because the bit is already set
        // and the loop is posted only when the mask was empty.
        switch (keycode) {
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
            case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
            case KeyEvent.KEYCODE_PROG_BLUE:
            case KeyEvent.KEYCODE_PROG_GREEN:
            case KeyEvent.KEYCODE_PROG_RED:
            case KeyEvent.KEYCODE_PROG_YELLOW:
                switch (ev.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        if (ev.isLongPress()) {
                            onKeyLongPress(keycode);
                            return true;
                        }
                        onKeyDown(keycode, ev);
                        return true;
                    case KeyEvent.ACTION_UP:
                        onKeyUp(keycode, ev);
                        return true;
                }
            // Reached by unlisted keys and, through fall-through, by listed keys whose action is
            // neither down nor up; both return false.
            default:
                return false;
        }
    }

    /**
     * The field stores the argument as given; passing true also runs stopDpadRepeat, so no held
     * direction survives.
     */
    @Override
    public final void setInputEnabled(boolean enabled) {
        cursorHidden = enabled;
        if (enabled) {
            stopDpadRepeat();
        }
    }

    /**
     * Treated as a back press, and always reports true.
     */
    @Override
    public final boolean isHomeVisible() {
        onNavigationBack();
        return true;
    }

    /**
     * Only the listed keys are consumed, and all of them return true. Direction keys either go to
     * the page as key-down events (key control mode) or set bits in pressedDirections, starting
     * the repeat loop when the mask was empty. Example: holding left (2) and then up (1) gives
     * mask 3 and posts the loop only once, for left.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent e) {
        final PuffinPage page = TabManager.getInstance().getActivePage();

        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
            case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
            case KeyEvent.KEYCODE_PROG_BLUE:
            case KeyEvent.KEYCODE_PROG_GREEN:
            case KeyEvent.KEYCODE_PROG_RED:
            case KeyEvent.KEYCODE_PROG_YELLOW:
                break;
            default:
                return false;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (page != null && !PuffinPage.isMousePadVisible() && !isNativeControlMode()) {
                    PuffinPage.hideMousePad();
                }

                if (keyControlMode) {
                    PuffinPage tmppage = TabManager.getInstance().getActivePage();
                    if (tmppage != null) {
                        tmppage.sendKeyEvent(KeyEvent.ACTION_DOWN, keyCode);
                    }
                    return true;
                }

                int oldPressedDirections = pressedDirections;
                int mask = keyToDirection(keyCode);
                if (mask > 0) {
                    pressedDirections |= mask;
                    if (oldPressedDirections == 0) {
                        if (dpadRepeatRunnable == null) {
                            dpadRepeatRunnable = new MousePadScrollRunnable(this);
                        }
                        mHandler.post(dpadRepeatRunnable);
                    }
                }

                return true;

            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Start tracking so that a long press can be detected; the click is handled on key up.
                e.startTracking();
                centerKeyPressed = true;
                return true;

            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_B:
                // Tracking lets a long press reach onKeyLongPress. A short press acts on key up.
                e.startTracking();
                return true;
        }

        return true;
    }

    /**
     * A long press of centre or Enter opens the browsing menu unless in native mode. A long back
     * press sets backLongPressed so its release is ignored, then goes back or closes at once,
     * bypassing the double-press window. Other keys, including BUTTON_A and BUTTON_B, return
     * false.
     */
    @Override
    public final boolean onKeyLongPress(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            {
                if (!nativeMode) {
                    Analytics.sendFeatureEvent("OpenTVBrowsingMenu_ByLongPressCenterButton", "LemonTVController");
                    TVBrowsingMenuActivity.start(activity, pushedUrl, bookmarkedUrl, dpadMouseMode);
                }
                return true;
            }

            case KeyEvent.KEYCODE_BACK:
                backLongPressed = true;
                goBackOrClose();
                return true;

            default:
                return false;
        }
    }

    /**
     * Acts on key releases. Unlisted keys, and a SEARCH release on isFireOs() devices, return
     * false.
     */
    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        PuffinPage page = TabManager.getInstance().getActivePage();
        boolean handled = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_B:
                new StringBuilder(" onkeyup back event.isTracking()=").append(event.isTracking()).append(" event.isCanceled()=").append(event.isCanceled());
                // Cancelled key-ups, and the release of a back already handled as held, do nothing.
                if (!event.isCanceled() && !backLongPressed && TabManager.getInstance() != null) {
                    if (page != null && page.isFullscreen()) {
                        page.exitFullscreen();
                        // This early break skips the reset below. That does no harm, because the
                        // branch is reached only with backLongPressed already false.
                        break;
                    }
                    // onNavigationBack applies the double-press window.
                    onNavigationBack();
                }
                backLongPressed = false;
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                if (keyControlMode) {
                    PuffinPage tmppage = TabManager.getInstance().getActivePage();
                    if (tmppage != null) {
                        tmppage.sendKeyEvent(KeyEvent.ACTION_UP, keyCode);
                    }
                    break;
                }

                int mask = keyToDirection(keyCode);
                if (mask > 0) {
                    // Clearing one bit leaves the others: releasing up from mask 3 leaves 2. With
                    // no bit left, the repeat loop ends its gesture and stops on its next tick.
                    pressedDirections &= ~mask;

                    if (pressedDirections == 0) {
                        lastReleaseTime = 0;
                    }
                }
                break;
            }

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
                // A click needs an active page, a release that was not cancelled, and a matching
                // down.
                if (page != null && !event.isCanceled() && centerKeyPressed) {
                    if (isNativeControlMode()) {
                        PuffinPage.getContainerView().showMousePad();
                    } else if (!PuffinPage.isMousePadVisible()) {
                        PuffinPage.hideMousePad();
                    }

                    // needed for keyboard event
                    if (isNativeControlMode()) {
                        page.sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
                        page.sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
                    } else {
                        // No click is sent while a synthetic scroll gesture is running, so
                        // releasing centre mid-scroll does not click.
                        if (!scrolling) {
                            page.sendClick();
                            PuffinPage.getContainerView().getMousePadView().sendLeftClick();
                        }
                    }
                }
                centerKeyPressed = false;
                break;

            case KeyEvent.KEYCODE_MENU:
                // Native mode forwards a Menu key pair to the page. Otherwise the browsing menu
                // opens with the current pushed and bookmarked URLs and the mouse mode.
                if (nativeMode) {
                    page.sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
                    page.sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
                } else {
                    Analytics.sendFeatureEvent("OpenTVBrowsingMenu_ByMenuButton", "LemonTVController");
                    TVBrowsingMenuActivity.start(activity, pushedUrl, bookmarkedUrl, dpadMouseMode);
                }
                break;

            case KeyEvent.KEYCODE_SEARCH: {
                boolean start = false;
                boolean openSearch = false;
                if (!LemonUtilities.isFireOs()) {
                    // Voice input needs an active page, Lollipop or later, and an input connection
                    // proxy on the container view; the spoken result comes back as request 10.
                    // Without a matching recogniser, or when any of these conditions fails, the
                    // activity's own search runs instead.
                    if (page != null && LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)
                            && PuffinContentView.getInstance().checkInputConnectionProxy(PuffinPage.getContainerView())) {
                        // Check to see if we can run a voice recognition process
                        Intent checkIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        Configuration configuration = activity.getResources().getConfiguration();
                        Locale locale = configuration.locale;
                        checkIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale);
                        checkIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        checkIntent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                                activity.getString(R.string.speak_to_input_text));
                        PackageManager packageManager = activity.getPackageManager();
                        List<ResolveInfo> info = packageManager.queryIntentActivities(checkIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        if (info.size() > 0) {
                            InternetLock.recordUsage(30000);
                            activity.startActivityForResult(checkIntent, 10);
                            start = true;
                        } else {
                            openSearch = true;
                        }
                    } else {
                        openSearch = true;
                    }
                }
                if (openSearch) {
                    activity.onSearchRequested();
                } else {
                    handled = start;
                }
                break;
            }

            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (page != null) {
                    // The native modes send a play/pause pair for any of the three keys, so play
                    // and pause both toggle there. Outside them, only a fullscreen page is
                    // handled, through page.ntpsfmpsfiv(); other pages get a hint toast.
                    if (nativeMode || isNativeControlMode()) {
                        page.sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                        page.sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                    } else if (page.isFullscreen()) {
                        page.ntpsfmpsfiv();
                    } else {
                        Toast.makeText(activity, R.string.video_player_fullscreen_hint,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_NEXT:
            {
                if (page != null) {
                    if (nativeMode || isNativeControlMode()) {
                        page.sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
                        page.sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
                    } else {
                        // Outside the native modes the key pair reaches the page only when it is
                        // not fullscreen, and in fullscreen the press is dropped. The previous and
                        // skip keys below follow the same rule.
                        if (!page.isFullscreen()) {
                            page.sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
                            page.sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
                        }
                    }
                }
                break;
            }

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            {
                if (page != null) {
                    if (nativeMode || isNativeControlMode()) {
                        page.sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                        page.sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                    } else {
                        if (!page.isFullscreen()) {
                            page.sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                            page.sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                        }
                    }
                }
                break;
            }

            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (page != null) {
                    if (nativeMode || isNativeControlMode()) {
                        page.sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_REWIND);
                        page.sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_REWIND);
                    } else {
                        // Each player that forEachMediaPlayer visits moves back 5000 ms, clamped
                        // at 0, so position 3000 goes to 0. Players with a duration of 0 or less
                        // are left alone.
                        BrowserClient.getInstance().forEachMediaPlayer(new BrowserClient.MediaPlayerVisitor() {
                            @Override
                            public final void visit(PuffinMediaPlayer mediaPlayer) {
                                if (mediaPlayer.getDuration() > 0) {
                                    final int seekStepMillis = 5 * 1000;
                                    int pos = mediaPlayer.mPlayer.getCurrentPosition();
                                    pos = Math.max(0, pos - seekStepMillis);
                                    mediaPlayer.seekTo(pos);
                                }
                            }
                        });
                    }
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (page != null) {
                    if (nativeMode || isNativeControlMode()) {
                        page.sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
                        page.sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
                    } else {
                        // Fast forward clamps at the duration: with duration 60000, position 58000
                        // goes to 60000.
                        BrowserClient.getInstance().forEachMediaPlayer(new BrowserClient.MediaPlayerVisitor() {
                            @Override
                            public final void visit(PuffinMediaPlayer mediaPlayer) {
                                int duration = mediaPlayer.getDuration();
                                if (duration > 0) {
                                    final int seekStepMillis = 5 * 1000;
                                    int pos = mediaPlayer.mPlayer.getCurrentPosition();
                                    pos = Math.min(duration, pos + seekStepMillis);
                                    mediaPlayer.seekTo(pos);
                                }
                            }
                        });
                    }
                }
                break;

            // The coloured keys act in every mode, except that blue opens the main menu only
            // outside native mode.
            case KeyEvent.KEYCODE_PROG_RED:
                Analytics.sendFeatureEvent("GoBack_ByProgRedButton", "LemonTVController");
                goBackOrClose();
                break;

            case KeyEvent.KEYCODE_PROG_GREEN:
                Analytics.sendFeatureEvent("GoNext_ByProgGreenButton", "LemonTVController");
                goForward();
                break;

            case KeyEvent.KEYCODE_PROG_YELLOW:
                Analytics.sendFeatureEvent("Reload_ByProgYellowButton", "LemonTVController");
                reloadPage();
                break;

            case KeyEvent.KEYCODE_PROG_BLUE:
            {
                Analytics.sendFeatureEvent("OpenTVHomePage_ByProgBlueButton", "LemonTVController");
                if (!nativeMode) {
                    showMainMenu(false);
                }
                break;
            }

            case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
            {
                if (page != null) {
                    if (nativeMode || isNativeControlMode()) {
                        page.sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD);
                        page.sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD);
                    } else {
                        if (!page.isFullscreen()) {
                            page.sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD);
                            page.sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD);
                        }
                    }
                }
                break;
            }

            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
            {
                if (page != null) {
                    if (nativeMode || isNativeControlMode()) {
                        page.sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD);
                        page.sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD);
                    } else {
                        if (!page.isFullscreen()) {
                            page.sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD);
                            page.sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD);
                        }
                    }
                }
                break;
            }

            default:
                handled = false;
                break;
        }

        return handled;
    }

    /**
     * States 0 and 1 mark the connection as in progress. State 2 marks it up and replays a
     * deferred main menu when no upgrade dialog is open and either the SDK is Lollipop or later or
     * this is the first connection. Below Lollipop, a later reconnection leaves mainMenuPending
     * set. Other state values change nothing here.
     */
    @Override
    public final void onConnectionStateChanged(int state) {
        super.onConnectionStateChanged(state);

        switch (state) {
            case 0:
            case 1:
                synchronized (this) {
                    connecting = true;
                }
                break;
            case 2: {
                boolean showMenu = false;
                synchronized (this) {
                    connecting = false;
                    if (mainMenuPending && !upgradeDialogShowing
                            && (LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP) || !connectedOnce)) {
                        showMenu = true;
                        mainMenuPending = false;
                    }
                    connectedOnce = true;
                }
                // showMainMenu runs after the lock is released, and it takes the lock again
                // itself.
                if (showMenu) {
                    showMainMenu(false);
                }
                break;
            }
        }
    }

    @Override
    public final boolean onUrlPairHandled(final String version, final String url) {
        synchronized (this) {
            upgradeDialogShowing = true;
        }
        new DialogBuilder(activity).setTitle(R.string.suggestUpgrade_dialog_title)
                .setMessage(
                        String.format(activity.getString(R.string.suggestUpgrade_dialog_body),
                                version))
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        // The suggested upgrade is optional, so its dialog no longer defers the menu.
                        synchronized (LemonTVController.this) {
                            upgradeDialogShowing = false;
                        }
                        if (!(LemonUtilities.hasLeanback() && !LemonUtilities.isTvMinorVersionZero()
                                && !LemonUtilities.isFireOs() && !LemonUtilities.isTvAis())
                                || !url.startsWith("market://")) {
                            new AppUpdater(activity, version, false).start();
                        } else {
                            LemonUtilities.openMarketPage(activity);
                        }
                    }
                }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        boolean showMenu;
                        synchronized (LemonTVController.this) {
                            upgradeDialogShowing = false;
                            showMenu = mainMenuPending && !connecting;
                            if (showMenu) {
                                mainMenuPending = false;
                            }
                        }
                        if (showMenu) {
                            showMainMenu(false);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        boolean showMenu;
                        synchronized (LemonTVController.this) {
                            upgradeDialogShowing = false;
                            showMenu = mainMenuPending && !connecting;
                            if (showMenu) {
                                mainMenuPending = false;
                            }
                        }
                        if (showMenu) {
                            showMainMenu(false);
                        }
                    }
                })
                .show();
        return true;
    }

    /**
     * Requires an upgrade. The dialog cannot be cancelled, and nothing here clears
     * upgradeDialogShowing, so deferred main-menu requests stay pending. OK starts AppUpdater with
     * true as its third argument. On the market path it opens the market page and posts this
     * method again, so the dialog returns.
     */
    @Override
    public final boolean onUrlPairRejected(final String version, final String url) {
        synchronized (this) {
            upgradeDialogShowing = true;
        }
        new DialogBuilder(activity).setTitle(R.string.requireUpgrade_dialog_title)
                .setMessage(
                        String.format(activity.getString(R.string.requireUpgrade_dialog_body),
                                version)).setCancelable(false)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        if (!(LemonUtilities.hasLeanback()
                                && !LemonUtilities.isTvMinorVersionZero()
                                && !LemonUtilities.isFireOs() && !LemonUtilities.isTvAis())
                                || !url.startsWith("market://")) {
                            new AppUpdater(activity, version, true).start();
                        } else {
                            LemonUtilities.openMarketPage(activity);
                            // The upgrade is required, so show the dialog again.
                            mHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    onUrlPairRejected(version, url);
                                }
                            });
                        }
                    }
                }).show();
        return true;
    }

    @Override
    public final void runFileChooser(
            PuffinPage page,
            boolean forImages,
            String acceptType,
            boolean includeCamera) {
        // The base controller's chooser runs first, and the notice follows it.
        super.runFileChooser(page, forImages, acceptType, includeCamera);
        // The dialog appears only on Fire OS devices or TV AIS, and it appears on every file
        // input there.
        if (!(LemonUtilities.isFireOsDevice(true) || LemonUtilities.isTvAis())) {
            return;
        }
        new DialogBuilder(activity)
                .setTitle(R.string.tv_dialog_not_supported_title)
                .setMessage(R.string.tv_dialog_upload_not_supported_description)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    /**
     * Dispatches results by request code. 1 opens a URL chosen in the menu, 10 inserts recognised
     * speech, 12 runs a browsing-menu action and 801 opens a search query. Other codes go to the
     * base controller. Many actions are posted through mHandler with a 500 ms delay.
     */
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        LemonUtilities.isUnsupported();
        // A null intent means the called activity returned no data. pushedUrl and bookmarkedUrl
        // are cleared. On the home tab with no fixed homepage, the main menu is considered. A
        // camera capture (8) returns none too: the base controller takes its picture from the
        // file it gave the camera.
        if (intent == null && requestCode != 10 && requestCode != 8) {
            pushedUrl = null;
            bookmarkedUrl =  null;

            if (TabManager.getInstance().getActiveTabPosition() == 0 &&
                    !TabManager.getInstance().getActiveTab().canGoBack() &&
                    !hasCustomHomepage() &&
                    TabManager.getInstance().getActiveTabUrl().compareTo(getDefaultHomepage()) == 0) {

                // onActivityResult can run before the activity is started again, so the runnable
                // polls LifecycleTracker every 100 ms. It shows the menu only once the activity is
                // started or resumed, the launch intent has no data, and the internet lock is
                // free.
                if (activityResultRunnable == null) {
                    activityResultRunnable = new Runnable() {

                        @Override
                        public void run() {
                            if (LifecycleTracker.currentState != LifecycleTracker.State.STARTED
                                    && LifecycleTracker.currentState != LifecycleTracker.State.RESUMED) {
                                mHandler.postDelayed(activityResultRunnable, 100);
                                return;
                            }
                            if ( (activity.getIntent() == null || activity.getIntent().getData() == null)
                                    && !InternetLock.isLocked()) {
                                showMainMenu(false);
                            }
                        }

                    };
                }

                mHandler.postDelayed(activityResultRunnable, 100);
            } else {
                ((TvBrowserView) browserView).setSplashVisible(false);
            }
            return;
        }

        switch (requestCode) {
            // URL to open
            case 1: {
                // The menu returns a URL in the intent data, plus optional pushed and bookmarked
                // URLs. Every native mode is cleared, so the page opens in cursor mode. With no
                // SpecialAction the URL opens as the only tab. "ExitApp" finishes the activity and
                // ends the process. Any other value only resets the modes.
                String fromPushedUrl = intent.getStringExtra("FromPushedUrl");
                if (fromPushedUrl != null) {
                    pushedUrl = fromPushedUrl;
                } else {
                    pushedUrl = null;
                }

                String fromBookmarkedUrl = intent.getStringExtra("FromBookmarkedUrl");
                if (fromBookmarkedUrl != null) {
                    bookmarkedUrl = fromBookmarkedUrl;
                } else {
                    bookmarkedUrl = null;
                }

                nativeMode = false;
                keyControlMode = false;
                scrollControlMode = false;

                String action = intent.getStringExtra("SpecialAction");
                if (action == null) {
                    TabManager.getInstance().closeOtherTabs();
                    openInNewTab(intent.getData().toString());
                } else if (action.compareTo("ExitApp") == 0) {
                    LemonUtilities.isUnsupported();
                    activity.finish();
                    System.exit(0);
                }
                break;
            }

            // Speech recognition result: set the text in the active field
            case 10: {
                // The first recognised phrase is passed to page.insertText. A cancelled or failed
                // recognition shows a retry toast and refocuses the container view.
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<String> matches = intent
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    String spokenText = matches.get(0);

                    PuffinPage page = TabManager.getInstance().getActivePage();
                    if (page != null) {
                        page.insertText(10, 0, 0, spokenText);
                    }
                } else {
                    Toast.makeText(activity, R.string.tv_toast_try_again,
                            Toast.LENGTH_SHORT).show();
                    PuffinPage page = TabManager.getInstance().getActivePage();
                    PuffinPage.getContainerView().requestFocus();
                }
                break;
            }

            // Menu action result
            case 12:
                // Only RESULT_OK acts; a missing ResultAction reads as 0 and matches no case.
                if (resultCode == Activity.RESULT_OK) {
                    switch (intent.getIntExtra("ResultAction", 0)) {
                        case 1: {
                            goBackOrClose();
                            break;
                        }

                        case 2: {
                            goForward();
                            break;
                        }

                        case 3: {
                            reloadPage();
                            break;
                        }

                        // Toggle the active URL in the bookmarks
                        case 4: {
                            // Bookmarks live in numbered preference slots 1 to count. Removal
                            // blanks a slot but keeps the count, so slots are never reused and the
                            // count only grows. Example: count 3 with the URL in slot 2 blanks
                            // slot 2 and leaves the count at 3, and the next add writes slot 4.
                            // Blank slots never match. bookmarkedUrl, when set, replaces the
                            // active URL, but the stored title is always the active tab's.
                            synchronized (this) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                                int bookmarkCount = prefs.getInt("PuffinTV_TmpBookmark_Count", 0);
                                String activeUrl = TabManager.getInstance().getActiveTabUrl();
                                if (bookmarkedUrl != null) {
                                    activeUrl = bookmarkedUrl;
                                }
                                int pos = -1;
                                String url;
                                for (int i = 1; i <= bookmarkCount; i++) {
                                    url = prefs.getString("PuffinTV_TmpBookmark_Url_" + i, "");
                                    if (!url.isEmpty() && url.compareTo(activeUrl) == 0) {
                                        pos = i;
                                        break;
                                    }
                                }

                                if (pos != -1) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("PuffinTV_TmpBookmark_Title_" + pos, "");
                                    editor.putString("PuffinTV_TmpBookmark_Url_" + pos, "");
                                    editor.commit();

                                    Toast.makeText(activity, R.string.tv_toast_removed_from_bookmarks,
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    int newPos = bookmarkCount + 1;
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("PuffinTV_TmpBookmark_Title_" + newPos, TabManager.getInstance().getActiveTabTitle());
                                    editor.putString("PuffinTV_TmpBookmark_Url_" + newPos, activeUrl);
                                    editor.putInt("PuffinTV_TmpBookmark_Count", newPos);
                                    editor.commit();

                                    prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                                    int check = prefs.getInt("PuffinTV_TmpBookmark_Count", 0);

                                    Toast.makeText(activity, R.string.tv_toast_added_to_bookmarks,
                                            Toast.LENGTH_SHORT).show();
                                    JicamaClient.getInstance().markOpened(activeUrl);
                                }
                                // The home-screen channel is refreshed after every toggle, whether
                                // it added or removed.
                                HomeScreenChannelUpdater.updateHomeScreenChannel();
                            }
                            break;
                        }

                        case 5: {
                            showMainMenu(false);
                            break;
                        }

                        case 6: {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    TVSearchActivity.launch(activity, null, true);
                                }
                            }, 500);
                            break;
                        }

                        // Play detected Flash content in fullscreen
                        case 7: {
                            // page.esfiv() fills a FlashInfo buffer and returns an offset. An
                            // offset of 0 shows the no-flash toast; any other value starts
                            // fullscreen playback locked to landscape at that offset.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    PuffinPage page = TabManager.getInstance().getActivePage();
                                    if (page != null) {
                                        long flashOffset = 0;
                                        if (page != null) {
                                            PuffinPage.FlashInfo info = new PuffinPage.FlashInfo();
                                            info.flashOffset = page.esfiv(info.flashBuffer);
                                            info.flashSource = page.flashSource;
                                            flashOffset = info.flashOffset;
                                        }
                                        if (flashOffset == 0) {
                                            Toast.makeText(activity, R.string.tv_toast_no_flash_detected,
                                                    Toast.LENGTH_SHORT).show();
                                        } else {
                                            PuffinPage.getContainerView().showMousePad();
                                            PuffinPage.Orientation orientationLock = PuffinPage.Orientation.Landscape;
                                            page.flashRequested = true;
                                            page.flashFullscreen = true;
                                            page.orientationLock = orientationLock;
                                            page.flashOffset = flashOffset;
                                            page.startFullscreenFlash();
                                        }
                                    }
                                }
                            }, 500);
                            break;
                        }

                        case 8: {
                            PuffinPage page = TabManager.getInstance().getActivePage();
                            if (page != null) {
                                // browseMode 2 is treated as desktop and any other value as
                                // mobile; the mode flips and the toast names the new one.
                                boolean isMobileBrowse = (page.browseMode != 2);
                                String mode = isMobileBrowse ? activity
                                        .getString(R.string.tv_toast_browse_mode_desktop) : activity
                                        .getString(R.string.tv_toast_browse_mode_mobile);
                                page.setRequestDesktopMode(isMobileBrowse);
                                Toast.makeText(
                                        activity,
                                        activity.getString(R.string.tv_toast_switched_to_browse_mode) + " "
                                                + mode, Toast.LENGTH_SHORT).show();

                            }
                            break;
                        }

                        case 9: {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    PuffinPage page = TabManager.getInstance().getActivePage();
                                    page.toggleKeyboard();
                                }
                            }, 500);
                            break;
                        }

                        case 10: {
                            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            Toast.makeText(activity, activity.getString(R.string.tv_toast_keep_screen_on_set),
                                    Toast.LENGTH_SHORT).show();
                            // Cleared again on the next URL change.
                            keepScreenOn = true;
                            break;
                        }

                        // Delete the pushed URL from the pushed list
                        case 11: {
                            // urlToDelete is captured now, because pushedUrl may change before the
                            // asynchronous delete answers, and both callbacks clear pushedUrl.
                            // With no valid token, or a URL that is not in the pushed list,
                            // onResult runs at once, so the same deleted toast appears without
                            // calling the service.
                            JicamaClient jicamaClient = JicamaClient.getInstance();
                            final String urlToDelete = pushedUrl;
                            JicamaClient.OnResultCallback<Boolean> cb = new JicamaClient.OnResultCallback<Boolean>() {
                                @Override
                                public void onResult(Boolean bool) {
                                    Toast.makeText(activity, activity.getString(R.string.tv_toast_url_deleted_from_pushed_list),
                                            Toast.LENGTH_SHORT).show();
                                    pushedUrl = null;
                                }

                                @Override
                                public void onError(String msg) {
                                    new StringBuilder("failure in deleting url from pushed list, url=").append(pushedUrl);
                                    pushedUrl = null;
                                }

                            };
                            if (jicamaClient.isTokenValid()) {
                                if (!jicamaClient.isPushed(urlToDelete)) {
                                    cb.onResult(false);
                                } else {
                                    jicamaClient.service.deleteURL(
                                            jicamaClient.token,
                                            urlToDelete,
                                            new DeleteUrlCallback(
                                                    jicamaClient,
                                                    urlToDelete,
                                                    cb
                                            )
                                    );
                                }
                            } else {
                                cb.onResult(false);
                            }
                            break;
                        }

                        case 12: {
                            // Toggles dpadMouseMode after 500 ms, and only when a page is active;
                            // the cursor modes then scroll with the D-pad.
                            PuffinPage page = TabManager.getInstance().getActivePage();
                            if (page == null) {
                                break;
                            }
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dpadMouseMode = !dpadMouseMode;
                                }
                            }, 500);
                            break;
                        }

                        case 13:
                        case 14:
                        case 15: {
                            LemonUtilities.isUnsupported();
                            break;
                        }

                        case 16: {
                            Toast.makeText(activity, activity.getString(R.string.reconnect),
                                    Toast.LENGTH_SHORT).show();

                            // The same reconnect as onSettingChanged, delayed by 500 ms.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BrowserClient client = BrowserClient.getInstance();
                                    client.orc();
                                }
                            }, 500);
                            break;
                        }

                        case 17: {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    TVSearchActivity.startWithUrl(activity, TabManager.getInstance().getActiveTabUrl());
                                }
                            }, 500);
                            break;
                        }

                        case 18: {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    PuffinPage page = TabManager.getInstance().getActivePage();
                                    MousePadView mousePad = PuffinPage.getContainerView().getMousePadView();
                                    if (mousePad != null) {
                                        mousePad.sendRightClick();
                                    }
                                }
                            }, 500);
                            break;
                        }
                    }
                }
                break;

            // Search query result
            case 801:
                // A non-empty query is passed unchanged to openInNewTab, as the only tab, after
                // 500 ms.
                if (resultCode == Activity.RESULT_OK) {
                    final String query = intent.getStringExtra("ResultQuery");
                    if (query != null && (!query.isEmpty())) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                TabManager.getInstance().closeOtherTabs();
                                openInNewTab(query);
                            }
                        }, 500);
                    }
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    /**
     * A page entered theater mode (its video fills the screen): the browser's bars go as for a
     * fullscreen page in immersive mode, and come back when it leaves.
     */
    @Subscribe
    public void onTheaterModeEvent(TheaterModeEvent event) {
        if (event.enabled) {
            onEnterFullscreen(3);
        } else {
            onExitFullscreen();
        }
    }

    /**
     * Shows a notice once per active URL, only on the TV model that matchesTvModel checks and on
     * SDK levels from Lollipop up to, but not including, M. lastPromptUrl remembers the URL, and a
     * failed page load resets it.
     */
    @Subscribe
    public void onPrepareToPlayVideoEvent(PrepareToPlayVideoEvent event) {
        if (LemonUtilities.matchesTvModel("BRAVIA 4K 2015")
                && LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)
                && !LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.M)) {
            final String activeTabUrl = TabManager.getInstance().getActiveTabUrl();
            if (!activeTabUrl.equals(lastPromptUrl)) {
                new DialogBuilder(activity)
                        .setTitle(R.string.tv_suggest_upgrade_bravia_tv_os_dialog_title)
                        .setMessage(R.string.tv_suggest_upgrade_bravia_tv_os_dialog_message)
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
                lastPromptUrl = activeTabUrl;
            }
        }
    }

    /**
     * The fullscreen hint appears once per active URL and never in native control mode. Unlike
     * lastPromptUrl, lastFullscreenUrl is not reset on load failures.
     */
    @Override
    public final void onVideoFullscreen() {
        final String activeTabUrl = TabManager.getInstance().getActiveTabUrl();
        if (!activeTabUrl.equals(lastFullscreenUrl) && !isNativeControlMode()) {
            Toast.makeText(activity, R.string.video_player_fullscreen_hint,
                    Toast.LENGTH_LONG).show();
            lastFullscreenUrl = activeTabUrl;
        }
    }

    // Bit of a D-pad direction: up 1, left 2, right 4, down 8.
    private static int keyToDirection(int keyCode) {
        // Any other key maps to 0, which callers treat as no direction.
        return keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? 2 : (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 4 : (keyCode == KeyEvent.KEYCODE_DPAD_UP ? 1 : (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 8 : 0)));
    }
}
