/*
 * Mirrors one engine page in Java: public methods forward loads, navigation, input and menu
 * actions to private natives, and the engine's NativeCallback methods come back to update local
 * state and pass events on to the controller and the tab. The local state is what the engine last
 * reported (URLs, title, history position, fullscreen), so canGoBack and isFullscreen answer
 * without a native call. The page also owns its overlays in the shared container view: the
 * fullscreen menu button and popup, the crash notice and the upload notice. destroy ends the
 * engine page and zeroes the handle.
 */
package com.fenvoro.lemonade;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenvoro.puffinTV.YouTube.R;

import org.chromium.base.annotations.CalledByNative;

import unnamed.AppResources;
import unnamed.DownloadPrompt;
import unnamed.HiddenInputView;
import unnamed.ImeAdapter;
import unnamed.InputState;
import unnamed.MousePadView;
import unnamed.PageCallbacks;
import unnamed.PageContextMenu;
import unnamed.PageCrashView;
import unnamed.PageInputChooser;
import unnamed.PuffinContentContainer;
import unnamed.PuffinPageListener;
import unnamed.TouchFeedbackView;
import unnamed.UploadProgressView;

/**
 * Java peer of one page of the engine. The engine owns the page (its handle is mNativeClass) and
 * renders it into the shared PuffinContentView; this class forwards input and navigation to it
 * and hands its page events on to the controller (PuffinPageListener) and to the page's tab
 * (PageCallbacks.Listener).
 */
public class PuffinPage {
    static final String LOGTAG = PuffinPage.class.getCanonicalName();

    /** What a page is made from: the activity, the client, the controller and its browse mode. */
    public static class Params {
        final Activity activity;
        final BrowserClient client;
        final PuffinPageListener listener;
        final boolean desktopMode;

        public Params(Activity activity, BrowserClient client, PuffinPageListener listener, boolean desktopMode) {
            this.activity = activity;
            this.client = client;
            this.listener = listener;
            this.desktopMode = desktopMode;
        }
    }

    /** What was long-pressed: a link, an image (imageId 0 when none) and the image's source. */
    public static class ContextInfo {
        public String linkUrl;
        public long imageId;
        public String srcUrl;

        @CalledByNative("ContextInfo")
        public ContextInfo(String linkUrl, long imageId, String srcUrl) {
            this.linkUrl = linkUrl;
            this.imageId = imageId;
            this.srcUrl = srcUrl;
        }
    }

    /** The engine's question whether to save a password; answered through page. */
    public static class SavePasswordRequest {
        public final PuffinPage page;
        public final int requestId;

        SavePasswordRequest(PuffinPage page, int requestId) {
            this.page = page;
            this.requestId = requestId;
        }
    }

    /**
     * startFullscreenFlash sends landscape only when orientationLock is Landscape; null or
     * Portrait sends false.
     */
    public enum Orientation {
        Landscape, Portrait
    }

    /** Flash content found in the page: where it is and where it comes from. */
    public static class FlashInfo {
        public long flashOffset;
        public byte[] flashBuffer;
        public String flashSource;
    }

    /** Told when the engine has new data-usage figures. */
    public interface DataUsageListener {
        void onDataUsageUpdated();
    }

    /** Handles the BACK key before the IME sees it; true when consumed. */
    public interface BackKeyHandler {
        boolean onBackPressed();
    }

    /**
     * The page's requests that concern other tabs: a link opened in a new tab and a file saved
     * from the page (handed to the controller, which has the media scanner index it).
     */
    public final class Tabs {
        public void openInNewWindow(String url) {
            pageListener.openInNewTab(url);
        }

        public void registerDownload(String path, String mimeType) {
            pageListener.registerDownload(path, mimeType);
        }
    }

    /** The engine's handle of this page; 0 until the engine has taken the page, and after destroy. */
    public long mNativeClass;
    /** The engine's id of the page, -1 until known. */
    public int pid = -1;

    /**
     * The tab's listener; it may be null, so each use here checks it first.
     */
    public PageCallbacks.Listener listener;
    public final BackKeyHandler backKeyHandler;
    /**
     * Non-null only while the fullscreen menu exists; onMenuDismissed clears it, not hideMenu.
     */
    public PopupWindow menuPopup;
    public final Tabs tabs = new Tabs();
    public final Activity mActivity;

    /**
     * url and currentUrl always change together in the engine callbacks; previousUrl changes only
     * when a load starts.
     */
    public String url;
    public String currentUrl;
    public String previousUrl;
    /**
     * Empty until the engine sends a title.
     */
    private String title = "";

    /** Written by the engine when the page paints its own background. */
    public boolean hasBackgroundColor;
    /** True for pages the app opened; false for windows the engine opened for a page. */
    public boolean initFromLocal;
    /** The JS dialog waiting for respondToDialog, or null. */
    public Object pendingRequest;
    /** Argument of stt() for the container's close button. */
    public int closeTarget;
    public boolean isActive;
    /** 2 in desktop mode, 1 in mobile mode. */
    public int browseMode;

    public boolean flashRequested;
    public boolean flashFullscreen;
    /**
     * Never set in this class; it only shapes startFullscreenFlash.
     */
    public Orientation orientationLock;
    public long flashOffset;
    public String flashSource;

    public DataUsageListener dataUsageListener;

    private final BrowserClient client;
    private final PuffinPageListener pageListener;
    private final ImeAdapter imeAdapter;
    /**
     * Only what the last setKeyboardShown call said; toggleKeyboard trusts it without asking the
     * IME.
     */
    private boolean keyboardShown;
    /**
     * Set and cleared only by the enter and exit fullscreen callbacks, never by exitFullscreen
     * itself.
     */
    private boolean fullscreen;
    /**
     * With -1 and length 0, before the first history callback, both canGoBack and canGoForward are
     * false.
     */
    private int historyIndex = -1;
    private int historyLength;
    /**
     * View coordinates of the last down and of the latest touch event, handed to the context menu.
     */
    private final Point initialTouchPoint = new Point();
    private final Point latestTouchPoint = new Point();
    /**
     * Exists only between the engine's enter and exit fullscreen callbacks.
     */
    private ImageView menuButton;
    /**
     * At most one crash notice and one upload notice are in the container at a time.
     */
    private PageCrashView crashView;
    private UploadProgressView uploadView;

    /**
     * The constructor makes no engine call; mNativeClass stays 0 until the engine takes the page.
     */
    private PuffinPage(Params params) {
        mActivity = params.activity;
        client = params.client;
        pageListener = params.listener;
        // browseMode stays 2 or 1 in step with desktopMode, as setRequestDesktopMode also keeps
        // it.
        browseMode = params.desktopMode ? 2 : 1;
        imeAdapter = new ImeAdapter(this);
        backKeyHandler = new BackKeyHandler() {
            @Override
            public boolean onBackPressed() {
                // An open in-page menu closes first, then fullscreen ends; otherwise BACK goes on.
                if (menuPopup != null && menuPopup.isShowing()) {
                    hideMenu();
                    return true;
                }
                if (isFullscreen()) {
                    exitFullscreen();
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * A page that the engine asked for (a window opened by another page). The engine takes it as
     * soon as this returns.
     */
    public static PuffinPage create(Params params) {
        return new PuffinPage(params);
    }

    /**
     * A page the app opens on url; the client queues it so the engine's page-creation callback
     * takes it, then loads url into it.
     */
    public static PuffinPage create(Params params, String url) {
        PuffinPage page = new PuffinPage(params);
        // Set before loadPage, so whatever the client does with the page already sees it as opened
        // by the app.
        page.initFromLocal = true;
        params.client.loadPage(page, url, 0, 0);
        return page;
    }

    public static PuffinContentContainer getContainerView() {
        return PuffinContentView.getContainerView();
    }

    /** True while the mouse pad's trackpad panel shows. */
    public static boolean isMousePadVisible() {
        MousePadView padView = getContainerView().getMousePadView();
        // Also false when no pad view has been made yet.
        return padView != null && padView.mousePad.getVisibility() == View.VISIBLE;
    }

    /**
     * Leaves only the mouse cursor: the pad view is made if missing (callers click through it
     * right after), and its trackpad panel is hidden.
     */
    public static void hideMousePad() {
        getContainerView().showMousePad();
        // showMousePad comes first because getMousePadView may give null before it.
        getContainerView().getMousePadView().mousePad.setVisibility(View.GONE);
    }

    public Context getContext() {
        return mActivity;
    }

    public PuffinContentView getContentView() {
        // One content view serves all pages; setActive chooses which page it shows.
        return PuffinContentView.getInstance();
    }

    public String getTitle() {
        return title;
    }

    /** Shows this page in the content view; an inactive page keeps loading but is not drawn. */
    public void setActive(boolean active) {
        isActive = active;
        // Only activation touches the content view; deactivating just tells the engine, and the
        // next active page takes the view over. The engine is told in both cases.
        if (active) {
            PuffinContentView.getInstance().setActivePage(this);
        }
        nativeSetActive(active);
    }

    public void destroy() {
        // The menu goes before the engine page, and the handle is zeroed last, so it is still set
        // while nativeDestroy runs.
        if (menuPopup != null) {
            menuPopup.dismiss();
        }
        nativeDestroy();
        mNativeClass = 0;
    }

    /** Drops a page the engine opened that the user did not want. */
    public void discard() {
        destroy();
    }

    public void setRequestDesktopMode(boolean desktopMode) {
        // Kept in step with what the engine is told, so browseMode reads right without a native
        // call.
        browseMode = desktopMode ? 2 : 1;
        nativeSetRequestDesktopMode(desktopMode);
    }

    public void loadUrl(String url) {
        nativeLoadUrl(url);
    }

    public void reload() {
        nativeReload();
    }

    public boolean canGoBack() {
        // Both tests read the engine's last history report. Example: index 1 of 3 entries allows
        // back (1 > 0) and forward (1 < 2); index 2 of 3 allows only back.
        return historyIndex > 0;
    }

    public boolean canGoForward() {
        return historyIndex >= 0 && historyIndex < historyLength - 1;
    }

    public void goBack() {
        // The check keeps the engine from being asked to go where the last report shows no entry.
        if (canGoBack()) {
            nativeGoBack();
        }
    }

    public void goForward() {
        if (canGoForward()) {
            nativeGoForward();
        }
    }

    /**
     * The navigate methods only delegate to the back and forward ones.
     */
    public boolean canNavigateToPrev() {
        return canGoBack();
    }

    public void navigateToPrev() {
        goBack();
    }

    public boolean canNavigateToNext() {
        return canGoForward();
    }

    public void navigateToNext() {
        goForward();
    }

    public void restoreNavigationHistory(NavigationHistoryInfo info) {
        // historyIndex and historyLength do not change here; they follow the engine's history
        // callback when it reports back.
        nativeRestoreNavigationHistory(info.mCurrentIndex, info.mUrl, info.mTitle);
    }

    /**
     * Touches go to the engine by their primary pointer; the points are kept for the context
     * menu's text selection.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Only a down sets the start point; every event, the down included, moves the latest
            // point.
            initialTouchPoint.set((int) event.getX(), (int) event.getY());
        }
        latestTouchPoint.set((int) event.getX(), (int) event.getY());
        // A tap is marked where it landed, so the user sees it was taken.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && TouchFeedbackView.isTap(mActivity, initialTouchPoint, event)) {
            // Only an up that isTap accepts against the down point is marked, so a drag ends with
            // no mark.
            new TouchFeedbackView(mActivity).showAt(getContainerView(), (int) event.getX(), (int) event.getY());
        }
        // getX and getY without an index give the first pointer only; the engine's answer decides
        // whether the touch counts as consumed.
        return nativeSendTouchEvent(event.getActionMasked(), event.getX(), event.getY(), event.getEventTime());
    }

    /**
     * type: 1 left click, 3 drag start, 4 drag end, 5 right-drag move, 6 move, 7 right click.
     */
    public boolean sendMouseEvent(int type, int screenX, int screenY, int viewX, int viewY) {
        return nativeSendMouseEvent(type, screenX, screenY, viewX, viewY);
    }

    /**
     * phase: 8 begin, 9 delta, 10 end.
     */
    public boolean sendMouseWheelEvent(int phase, int screenX, int screenY, int viewX, int viewY, float dx, float dy) {
        return nativeSendMouseWheelEvent(phase, screenX, screenY, viewX, viewY, dx, dy);
    }

    public void sendKeyEvent(int action, int keyCode) {
        nativeSendKeyEvent(action, keyCode);
    }

    /**
     * type: 3 key up, 10 key down with text, 14 key down / composition start, 15 composition end.
     */
    public void sendKeyboardEvent(int type, int keyCode, int modifiers, String text) {
        nativeSendKeyboardEvent(type, keyCode, modifiers, text);
    }

    /** Types text into the focused field, as a keyboard event of the given type. */
    public void insertText(int type, int keyCode, int modifiers, String text) {
        // The same engine call as sendKeyboardEvent; the two differ only in name.
        nativeSendKeyboardEvent(type, keyCode, modifiers, text);
    }

    public void commitText(String text) {
        nativeCommitText(text);
    }

    /** Clicks where the page's focus is. */
    public void sendClick() {
        nativeSendClick();
    }

    public void onKeyTyped() {
        nativeKeyTyped();
    }

    public void showKeyboard() {
        imeAdapter.showKeyboard(false);
    }

    public void hideKeyboard() {
        imeAdapter.hideKeyboard();
    }

    public void setKeyboardShown(boolean shown) {
        keyboardShown = shown;
    }

    /** The keyboard button of the browsing menu: opens the keyboard, or closes it when open. */
    public void toggleKeyboard() {
        if (keyboardShown) {
            hideKeyboard();
        } else {
            showKeyboard();
        }
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void exitFullscreen() {
        // Only asks the engine; fullscreen stays true until onExitFullscreenNativeCallback
        // arrives.
        nativeExitFullscreen();
    }

    public void startFullscreenFlash() {
        // flashOffset is whatever was stored last; landscape is true only for a Landscape lock.
        nativeStartFullscreenFlash(flashOffset, orientationLock == Orientation.Landscape);
    }

    /** Answers the pending JS dialog: OK or cancel, and the prompt's text. */
    public void respondToDialog(boolean ok, String text) {
        // The waiting dialog is forgotten here, whichever answer is given.
        pendingRequest = null;
        nativeRespondToDialog(ok, text);
    }

    public void cancelFileChooser() {
        nativeCancelFileChooser();
    }

    public void onDeviceShaken() {
        nativeOnDeviceShaken();
    }

    /** Asks the engine for a snapshot; it comes back to the tab's onBitmapReady under key. */
    public void requestThumbnail(int key) {
        nativeRequestThumbnail(key);
    }

    /** Opens the long-pressed link in a window behind this one. */
    public void openInBackgroundWindow() {
        nativeOpenInBackgroundWindow();
    }

    public void saveLink(String url) {
        nativeSaveLink(url);
    }

    /**
     * Sends the next download the engine asks for at url (saveLink follows) to the provider's
     * cloud store: the client attaches the provider to that request.
     */
    public void saveTo(String url, DownloadPrompt.CloudProvider provider) {
        client.pendingDownloads.put(url, provider);
    }

    /** Writes the image as PNG to path; false when nothing usable was written. */
    public boolean saveImage(long imageId, String path) {
        return nativeSaveImage(imageId, path);
    }

    public void selectText(Point start, Point end, boolean showHandles) {
        nativeSelectText(start.x, start.y, end.x, end.y, showHandles);
    }

    // ---- the in-page menu of a fullscreen page ----

    /** Shows or hides the menu of a fullscreen page: back, forward, reload and close. */
    public void onMenuButtonClick() {
        // A second press while the menu shows closes it instead.
        if (menuPopup != null && menuPopup.isShowing()) {
            hideMenu();
            return;
        }
        // The menu is built anew on each open, with its items always in this order.
        LinearLayout items = new LinearLayout(mActivity);
        items.setOrientation(LinearLayout.VERTICAL);
        items.setBackgroundColor(Color.DKGRAY);
        addMenuItem(items, R.string.tv_browsing_menu_button_title_back, new PuffinPageBackItemClickListener(this));
        addMenuItem(items, R.string.tv_browsing_menu_button_title_next, new PuffinPageForwardItemClickListener(this));
        addMenuItem(items, R.string.tv_browsing_menu_button_title_reload, new PuffinPageReloadItemClickListener(this));
        addMenuItem(items, R.string.tv_dialog_tab_action_close_tab, new PuffinPageCloseItemClickListener(this));
        // A focusable popup takes key focus, so the remote's keys reach its items.
        menuPopup = new PopupWindow(items, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        menuPopup.setOnDismissListener(new PuffinPageDismissListener(this));
        // Shown at the container's top right with no offset, the same corner as the menu button.
        menuPopup.showAtLocation(getContainerView(), Gravity.TOP | Gravity.RIGHT, 0, 0);
    }

    private void addMenuItem(LinearLayout items, int label, View.OnClickListener action) {
        TextView item = new TextView(mActivity);
        item.setText(label);
        item.setTextColor(Color.WHITE);
        // getDimension gives pixels and the cast drops the fraction: a dimension of 10.5 px gives
        // 10 px of padding.
        int padding = (int) mActivity.getResources().getDimension(AppResources.Dimen.size_8_dp);
        item.setPadding(padding, padding, padding, padding);
        item.setOnClickListener(action);
        items.addView(item);
    }

    public void hideMenu() {
        // Dismissing leaves menuPopup set; it becomes null in onMenuDismissed.
        if (menuPopup != null) {
            menuPopup.dismiss();
        }
    }

    /** The popup is gone, however it was closed. */
    void onMenuDismissed() {
        menuPopup = null;
    }

    public void onBackMenuItemClick() {
        goBack();
    }

    public void onForwardMenuItemClick() {
        goForward();
    }

    public void onReloadMenuItemClick() {
        reload();
    }

    /** Closes the page's window, as a script's window.close() does. */
    public void onCloseMenuItemClick() {
        pageListener.onCloseWindow(this);
    }

    private void showMenuButton(boolean show) {
        // Built once on entering fullscreen; a repeated show keeps the existing button.
        if (show && menuButton == null) {
            menuButton = new ImageView(mActivity);
            menuButton.setImageResource(AppResources.Drawable.icon_video_exit_fullscreen);
            menuButton.setOnClickListener(new PuffinPageMenuButtonClickListener(this));
            getContainerView().addView(menuButton, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        } else if (!show && menuButton != null) {
            getContainerView().removeView(menuButton);
            menuButton = null;
            // Leaving fullscreen also closes any open menu, since its button is gone.
            hideMenu();
        }
    }

    // ---- callbacks of the engine ----

    /**
     * A load started: the URL moves on and the controller sees progress 0.
     */
    @CalledByNative
    void onPageStartedNativeCallback(String url) {
        // previousUrl takes the old url before it is overwritten. Example: on page A, a load of B
        // gives previousUrl A and url B.
        previousUrl = this.url;
        this.url = url;
        currentUrl = url;
        pageListener.onPageLoadProgress(this, 0);
    }

    /**
     * The controller's onPageUrlChanged takes the page's URL; only then does the tab keep it, so
     * the controller still sees a change from the tab's URL (and opens a non-web link's app).
     */
    @CalledByNative
    void onUrlChangedNativeCallback(String url) {
        this.url = url;
        currentUrl = url;
        pageListener.onPageUrlChanged(this, url);
        if (listener != null) {
            listener.onPageUrlChanged(url);
        }
    }

    /** The controller's onPageTitleChanged takes the page's title (and records the page in history). */
    @CalledByNative
    void onTitleChangedNativeCallback(String title) {
        // Stored before the controller is told, so getTitle already gives the new title inside its
        // callback.
        this.title = title;
        pageListener.onPageTitleChanged(this, title);
    }

    @CalledByNative
    void onProgressChangedNativeCallback(int progress) {
        pageListener.onPageLoadProgress(this, progress);
    }

    @CalledByNative
    void onPageFinishedNativeCallback() {
        // Progress is set to 100 whatever the last progress callback said.
        pageListener.onPageLoadProgress(this, 100);
    }

    @CalledByNative
    void onPageLoadFailedNativeCallback(String url) {
        pageListener.onPageLoadFailed(this, url);
    }

    @CalledByNative
    void onNavigationHistoryChangedNativeCallback(int currentIndex, String[] urls, String[] titles) {
        // Only the index and the length are kept; the length comes from urls.length, so urls must
        // not be null. The arrays go on to the controller in a new NavigationHistoryInfo.
        historyIndex = currentIndex;
        historyLength = urls.length;
        pageListener.onNavigationHistoryChanged(this, new NavigationHistoryInfo(currentIndex, urls, titles));
    }

    /** This page is a window another page opened; the controller asks whether to keep it. */
    @CalledByNative
    void onCreatedAsNewWindowNativeCallback() {
        pageListener.onPageCreated(this);
    }

    /** The page's script closed its window; the controller's onCloseWindow removes the tab. */
    @CalledByNative
    void onCloseWindowNativeCallback() {
        pageListener.onCloseWindow(this);
    }

    /** The engine dropped the page's content; the controller's onPageClosed keeps its id. */
    @CalledByNative
    void onPageClosedNativeCallback(int pid) {
        // pid is stored before the controller is told, so onPageClosed can read it.
        this.pid = pid;
        pageListener.onPageClosed(this);
    }

    @CalledByNative
    void onFocusNativeCallback() {
        pageListener.onPageFocused(this);
    }

    @CalledByNative
    void onScrollChangedNativeCallback(int scrollX, int scrollY) {
        pageListener.onScrollChanged(scrollX, scrollY);
    }

    @CalledByNative
    void setInputEnabledNativeCallback(boolean enabled) {
        pageListener.setInputEnabled(enabled);
    }

    @CalledByNative
    boolean isHomeVisibleNativeCallback() {
        return pageListener.isHomeVisible();
    }

    /**
     * The page went fullscreen; mode goes to the controller's onEnterFullscreen (3 immersive,
     * 0 keep the system bars). A video also gets the controller's hint (onVideoFullscreen).
     */
    @CalledByNative
    void onEnterFullscreenNativeCallback(int mode, boolean isVideo) {
        // The flag is set and the button shown before the controller hears, so isFullscreen is
        // already true in its callbacks.
        fullscreen = true;
        showMenuButton(true);
        pageListener.onEnterFullscreen(mode);
        if (isVideo) {
            // A video gets both calls: the mode first, then the video hint.
            pageListener.onVideoFullscreen();
        }
    }

    /** Fullscreen ended; the controller's onExitFullscreen brings the bars back. */
    @CalledByNative
    void onExitFullscreenNativeCallback() {
        // As on entering, local state changes before the controller's call.
        fullscreen = false;
        showMenuButton(false);
        pageListener.onExitFullscreen();
    }

    /** A link asks for an intent: URL; the controller starts the app it names. */
    @CalledByNative
    void onStartIntentNativeCallback(String intentUrl) {
        pageListener.onStartIntent(this, intentUrl);
    }

    /** The page's file input; the controller's runFileChooser runs the chooser. */
    @CalledByNative
    void runFileChooserNativeCallback(boolean forImages, String acceptType, boolean capture) {
        pageListener.runFileChooser(this, forImages, acceptType, capture);
    }

    /** JS alert; the controller's onJavaScriptAlert shows it. */
    @CalledByNative
    void runJavaScriptAlertNativeCallback(String url, String message, boolean allowSuppress) {
        // pendingRequest holds the message text for alert, confirm and prompt, and a Boolean for
        // beforeunload; respondToDialog clears it.
        pendingRequest = message;
        pageListener.onJavaScriptAlert(this, url, message, allowSuppress);
    }

    /** JS confirm; the controller's onJavaScriptConfirm shows it. */
    @CalledByNative
    void runJavaScriptConfirmNativeCallback(String url, String message, boolean allowSuppress) {
        pendingRequest = message;
        pageListener.onJavaScriptConfirm(this, url, message, allowSuppress);
    }

    /** JS prompt; the controller's onJavaScriptPrompt shows it. */
    @CalledByNative
    void runJavaScriptPromptNativeCallback(String url, String message, String defaultValue, boolean allowSuppress) {
        pendingRequest = message;
        pageListener.onJavaScriptPrompt(this, url, message, defaultValue, allowSuppress);
    }

    /** beforeunload; the controller's onBeforeUnloadDialog shows it. */
    @CalledByNative
    void runBeforeUnloadDialogNativeCallback(boolean isReload, boolean allowSuppress) {
        pendingRequest = isReload;
        pageListener.onBeforeUnloadDialog(this, isReload, allowSuppress);
    }

    /** A colour input was clicked: the chooser opens on its colour (ARGB). */
    @CalledByNative
    void showColorChooserNativeCallback(int color) {
        PageInputChooser.showColorChooser(this, color);
    }

    /**
     * A date input was clicked. The value and the input's min and max are ms since the epoch at
     * UTC midnight; a NaN min or max means the input sets no such limit.
     */
    @CalledByNative
    void showDateChooserNativeCallback(double value, double min, double max) {
        PageInputChooser.showDateChooser(this, value, min, max);
    }

    /** A week input was clicked; as for a date, the week given by the ms of a day in it. */
    @CalledByNative
    void showWeekChooserNativeCallback(double value, double min, double max) {
        PageInputChooser.showWeekChooser(this, value, min, max);
    }

    /**
     * A select element opens its popup: its rows (types 0 option, 1 disabled option, 2 group
     * label), whether several may be picked, and the rows picked now.
     */
    @CalledByNative
    void showSelectPopupNativeCallback(String[] items, int[] types, boolean multiple, int[] selected) {
        PageInputChooser.showSelectPopup(this, items, types, multiple, selected);
    }

    @CalledByNative
    void onAskSavePasswordNativeCallback(String username, String realm, int requestId) {
        // The request carries this page and the engine's id together, so whoever answers has both.
        pageListener.onAskSavePassword(username, realm, new SavePasswordRequest(this, requestId));
    }

    /** A long press: the engine tells what is under the pointer, and the page offers its menu. */
    @CalledByNative
    void showContextMenuNativeCallback(ContextInfo info) {
        // Both points are view coordinates of the last press.
        new PageContextMenu(mActivity, info, this, initialTouchPoint, latestTouchPoint).show();
    }

    /**
     * The engine lost the page's content (reason: 1 the browser crashed, 2 a plug-in crashed,
     * 3 the page went over its memory limit): a notice over the page offers to load it again or
     * to close it.
     */
    @CalledByNative
    void onPageCrashedNativeCallback(int reason) {
        // Any earlier notice is removed first, so a second crash replaces it rather than stacking.
        hideCrashView();
        // reason indexes CrashReason by position, so a value outside its range throws.
        crashView = new PageCrashView(mActivity, PageCrashView.CrashReason.values()[reason],
                new PageCrashView.PageCrashListener() {
                    @Override
                    public void onContinue() {
                        // The notice goes before the reload, so the reloaded page is not covered.
                        hideCrashView();
                        reload();
                    }

                    @Override
                    public void onClose() {
                        hideCrashView();
                        // As a script's window.close(): the controller removes the tab.
                        pageListener.onCloseWindow(PuffinPage.this);
                    }
                });
        // The notice fills the container and sits above the page.
        getContainerView().addView(crashView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void hideCrashView() {
        if (crashView != null) {
            getContainerView().removeView(crashView);
            crashView = null;
        }
    }

    /**
     * The file given to the page's file input is being sent (percent done, 100 when it is
     * through): a notice over the page shows while it goes, and its cancel stops it.
     */
    @CalledByNative
    void onUploadProgressNativeCallback(int percent) {
        // Example: 40 then 80 update one notice; 100 or more removes it, and a first call with 100
        // makes no notice at all.
        if (percent >= 100) {
            hideUploadView();
            return;
        }
        // Built lazily on the first call below 100.
        if (uploadView == null) {
            uploadView = new UploadProgressView(mActivity);
            uploadView.setOnCancelListener(new UploadProgressView.CancelCallback() {
                @Override
                public void onCancel() {
                    // The notice goes first; the engine then hears the file chooser was cancelled.
                    hideUploadView();
                    cancelFileChooser();
                }
            });
            getContainerView().addView(uploadView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        uploadView.setProgress(percent);
    }

    private void hideUploadView() {
        if (uploadView != null) {
            getContainerView().removeView(uploadView);
            uploadView = null;
        }
    }

    @CalledByNative
    void onThumbnailReadyNativeCallback(int key, Bitmap bitmap) {
        // Without a tab listener the snapshot is dropped.
        if (listener != null) {
            listener.onBitmapReady(key, bitmap);
        }
    }

    /**
     * The page's focused field changed (or its text, selection or composition did): id -1 or
     * type 0 when no field is focused. The IME adapter shows the keyboard and follows the text.
     */
    @CalledByNative
    void onTextInputStateChangedNativeCallback(long id, int type, String value, int selectionStart, int selectionEnd,
                                               int composingStart, int composingEnd) {
        InputState state = new InputState();
        state.id = id;
        state.type = type;
        // A null value becomes empty, so the adapter always gets a string.
        state.value = value != null ? value : "";
        state.selectionStart = selectionStart;
        state.selectionEnd = selectionEnd;
        state.composingStart = composingStart;
        state.composingEnd = composingEnd;
        // Example: selection 3..3 is a caret and gives false; 2..5 gives true.
        state.hasSelection = selectionStart != selectionEnd;
        imeAdapter.updateInputState(state);
    }

    /**
     * A part of the page (a plug-in) wants typed characters one by one, or no longer: the hidden
     * input view takes them from the keyboard and the IME adapter sends them as keys.
     */
    @CalledByNative
    void onRawTextInputNativeCallback(boolean start) {
        if (start) {
            // The adapter's rawTextListener receives the typed characters while attached.
            HiddenInputView.getInstance().attach(imeAdapter.rawTextListener, true);
        } else {
            HiddenInputView.getInstance().detachAndHideKeyboard();
        }
    }

    @CalledByNative
    void onDataUsageUpdatedNativeCallback() {
        // Without a listener the update is dropped.
        if (dataUsageListener != null) {
            dataUsageListener.onDataUsageUpdated();
        }
    }

    // ---- the engine ----

    public native int gpid();

    /** Content width in dp. */
    public native int gcw();

    /** Content height in dp. */
    public native int gch();

    /** Updates the data-usage figures shown by the pull-to-refresh header. */
    public native void ccsu();

    /** JS dialogs of this page: don't ask again. */
    public native void sdjsd(boolean suppress);

    /** Uploads a cloud file (name, link, size in bytes) to the page's file input. */
    public native void nui(String name, String link, int size);

    /** The container's close button was pressed for target. */
    public native void stt(int target);

    public native boolean hasActiveMedia();

    /** Plays or pauses the video of a fullscreen player. */
    public native void ntpsfmpsfiv();

    /** Finds Flash content; its offset, 0 when there is none. */
    public native long esfiv(byte[] buffer);

    public native void nativeSetComposition(String text, int newCursorPosition);

    public native void nativeExtendSelectionAndDelete(int before, int after);

    public native void nativeRespondAskSavePassword(int requestId, int answer);

    /** The colour chosen for the page's colour input (on Cancel, the one it had). */
    public native void nativeOnColorChosen(int color);

    /** The date (ms at UTC midnight) or week (ms of its Monday) chosen for the page's input. */
    public native void nativeReplaceDateTime(double value);

    /** The date or week chooser closed without a value. */
    public native void nativeCancelDateTimeDialog();

    /** The rows picked in the select popup, or null when it was closed without a pick. */
    public native void nativeSelectPopupItems(int[] indices);

    private native void nativeSetActive(boolean active);

    private native void nativeDestroy();

    private native void nativeSetRequestDesktopMode(boolean desktopMode);

    private native void nativeLoadUrl(String url);

    private native void nativeReload();

    private native void nativeGoBack();

    private native void nativeGoForward();

    private native void nativeRestoreNavigationHistory(int currentIndex, String[] urls, String[] titles);

    /**
     * action is the masked action, so pointer-index bits are not sent; eventTime is the event's
     * uptime in ms.
     */
    private native boolean nativeSendTouchEvent(int action, float x, float y, long eventTime);

    private native boolean nativeSendMouseEvent(int type, int screenX, int screenY, int viewX, int viewY);

    private native boolean nativeSendMouseWheelEvent(int phase, int screenX, int screenY, int viewX, int viewY, float dx, float dy);

    private native void nativeSendKeyEvent(int action, int keyCode);

    private native void nativeSendKeyboardEvent(int type, int keyCode, int modifiers, String text);

    private native void nativeCommitText(String text);

    private native void nativeSendClick();

    private native void nativeKeyTyped();

    private native void nativeExitFullscreen();

    private native void nativeStartFullscreenFlash(long offset, boolean landscape);

    private native void nativeRespondToDialog(boolean ok, String text);

    private native void nativeCancelFileChooser();

    private native void nativeOnDeviceShaken();

    private native void nativeRequestThumbnail(int key);

    private native void nativeOpenInBackgroundWindow();

    private native void nativeSaveLink(String url);


    private native boolean nativeSaveImage(long imageId, String path);

    private native void nativeSelectText(int startX, int startY, int endX, int endY, boolean showHandles);
}
