/*
 * Hosts a WebView whose WebViewClient drives the overlay's whole life. onPageFinished creates and
 * shows the dialog, while onReceivedError and the page closing its own window both lead to hide(),
 * as does the back key when closeOnBack is set. Links are first offered to other apps as browsable
 * intents, and only if none takes them does the WebView load them. HTTP auth challenges are
 * answered from the app's proxy list. hide() is the single teardown path: it clears the dialog and
 * activity references and notifies the listener.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.lemonade.ProxySetting;

import java.util.ArrayList;

/**
 * Full-screen WebView overlay. It is shown in a dialog only after the first page loads without
 * error, and any load error hides it.
 */
public class WebViewOverlay extends RelativeLayout {
    private static final String LOGTAG = WebViewOverlay.class.getCanonicalName();
    // state
    private boolean pageLoaded = false;
    /**
     * When false, BACK is still swallowed but never closes the overlay.
     */
    private boolean closeOnBack = true;
    // webview
    private WebView webView;

    private Activity mActivity;
    private Listener listener = null;
    /**
     * Created on the first successful page finish; it is null before that and again after hide().
     */
    Dialog dialog = null;

    /**
     * This is the only way to build an overlay, since the constructor is private. The returned
     * overlay starts loading at once but shows nothing until its page finishes.
     */
    public static WebViewOverlay create(Activity activity, String url, boolean closeOnBack) {
        return new WebViewOverlay(activity, url, closeOnBack);
    }

    /**
     * Optional callbacks, set through setListener; while the listener is null, every notification
     * is skipped.
     */
    public interface Listener {
        void onError();

        void onHide();
    }

    private WebViewOverlay(Activity activity, String url, boolean closeOnBack) {
        super(activity);
        mActivity = activity;
        this.closeOnBack = closeOnBack;

        webView = new WebView(activity);
        WebSettings webSettings = webView.getSettings();
        // JavaScript runs, but pages cannot open windows on their own or use several windows, and
        // file access is off. The wide viewport with overview mode fits the page to the screen
        // width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportMultipleWindows(false);
        // Pinch zoom works while the on-screen zoom buttons stay hidden.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(false);
        webView.loadUrl(url);

        webView.setWebViewClient(new WebViewClient() {

            // Belongs to this one client, so it spans every navigation of this WebView, not just
            // the first URL.
            int mErrorCode = 0;

            @Override
            public void onPageFinished(WebView view, String url) {
                // mErrorCode stays nonzero after any error, so a failed load never shows the
                // dialog. pageLoaded makes sure the dialog is created only once.
                if (mErrorCode == 0 && !pageLoaded) {

                    // first successful load: show the overlay in a dialog
                    pageLoaded = true;
                    // The overlay itself becomes the dialog's content, shown in a black window
                    // with no title bar.
                    dialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar);
                    dialog.setContentView(WebViewOverlay.this);
                    dialog.show();

                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The listener gets onError first and then onHide from hide().
                mErrorCode = errorCode;
                if (listener != null) listener.onError();
                hide();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links that cannot be parsed as an intent URI are left for the WebView to load.
                Intent intent = null;
                try {
                    // URI_INTENT_SCHEME handles intent: URIs and also turns a plain http link into
                    // a VIEW intent for that URL, so ordinary links pass through here too.
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                } catch (Exception e) {
                    return false;
                }
                // Clearing the component and selector and requiring BROWSABLE means the link can
                // only open activities that accept browsable intents, not a named component.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                // setSelector exists only from API 15 onward.
                if (LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1))
                {
                    intent.setSelector(null);
                }
                try {
                    // A false result or an exception, such as no handler being found, lets the
                    // WebView load the URL itself.
                    if (mActivity.startActivityIfNeeded(intent, -1)) {
                        return true;
                    }
                } catch (Exception e) {
                }

                return false;
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Credentials are supplied only when the auth host equals a configured proxy's
                // "address:port", compared ignoring case. The first match wins.
                ArrayList<ProxySetting> proxies = LemonUtilities.getProxySettings();

                for ( int i = 0; i < proxies.size(); i++ ) {
                    // For example, a proxy with address A and port 8080 matches the host "A:8080"
                    // but not a bare "A".
                    String proxyUrl = proxies.get(i).mAddress + ":" + proxies.get(i).mPort;
                    if( proxyUrl.equalsIgnoreCase(host) ) {
                        handler.proceed(proxies.get(i).mUsername, proxies.get(i).mPassword);
                        return;
                    }
                }
                // No proxy matches: decline, so the request does not wait forever.
                handler.cancel();
            }

            @Override
            public void doUpdateVisitedHistory(WebView webview, String url, boolean update) {
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                // A page calling window.close() tears the overlay down just as a user close would.
                hide();
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });

        // The WebView fills the overlay, which in turn fills the dialog.
        addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Detaches the view, ends its WebView, dismisses the dialog and drops the activity. It can run
     * more than once, for example after an error and then a close, and onHide fires on every call.
     */
    public final void hide() {
        // Before the dialog exists, the overlay has no parent, so this removal is skipped.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        // The overlay is not shown again, so its page stops loading and running.
        webView.destroy();
        if (dialog != null) {
            dialog.dismiss();
            // Clearing the field keeps a second hide() from dismissing the dialog again.
            dialog = null;
        }
        // Releases the activity, so the closed overlay no longer holds a reference to it.
        mActivity = null;
        if (listener != null) listener.onHide();
    }

    /**
     * BACK is consumed on both key down and key up, and it hides the overlay only on key up when
     * closeOnBack is set. Other keys return false without calling super, so they never reach the
     * WebView.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (closeOnBack) {
                    hide();
                }
            }
            handled = true;
        }
        return handled;
    }
}
