/*
 * Browser overlay for TV that inflates its own layout and hosts the shared page content view, a
 * splash screen, page and connection progress bars and a connection message. Connection reports
 * drive the message text, a 30-second timeout and a one-time escalation to an error message with
 * log export. Page progress hides the splash and spinner on the first full load after a
 * connection, using the wasConnected flag set by the constructor or onConnected. Overscan margins
 * follow the overscan_fix preference, watched until destroy unregisters the listener, and the web
 * view size is reported in density-independent pixels.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvoro.lemonade.BrowserClient;
import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.lemonade.PuffinContentView;
import com.fenvoro.lemonade.PuffinPage;
import com.fenvoro.puffinTV.YouTube.R;

public class TvBrowserView extends BrowserOverlay
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String LOGTAG = TvBrowserView.class.getCanonicalName();

    private FrameLayout webViewContainer;
    private Activity mActivity;
    private View rootView;

    private RelativeLayout.LayoutParams splashLayoutParams;

    private Handler mHandler;

    private ProgressBar connectionProgressBar;
    private ProgressBar pageProgressBar;
    private TextView connectionErrorText;
    private View splashView;
    private RelativeLayout overscanContainer;
    private TextView overlayTitle;
    private int alertTapCount;

    private BrowserController navigator;

    private boolean wasConnected = false;

    public TvBrowserView(Activity activity, BrowserController navigator) {
        super(activity, navigator);
        mHandler = new Handler();

        mActivity = activity;
        this.navigator = navigator;

        // Inflated with no parent; getContentView hands this root to the caller to attach.
        rootView = LayoutInflater.from(activity).inflate(R.layout.tv_activity, null);

        webViewContainer = (FrameLayout) rootView.findViewById(R.id.webview);
        splashView = rootView.findViewById(R.id.splash_view);
        overscanContainer = (RelativeLayout) rootView.findViewById(R.id.overscan_fix_container);
        connectionProgressBar = (ProgressBar) rootView.findViewById(R.id.connection_progress_bar);
        pageProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar_view);
        connectionErrorText = (TextView) rootView.findViewById(R.id.no_connection_view);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // Paired with the unregister in destroy; the listener stays registered until then.
        sp.registerOnSharedPreferenceChangeListener(this);

        // Margins are applied once here from the current preference and again whenever it changes.
        applyOverscanMargins();
        refreshState();

        splashView.setVisibility(View.VISIBLE);

        // When the activity was started with intent data, the splash is detached right away
        // instead of being shown.
        if (mActivity.getIntent() != null && mActivity.getIntent().getData() != null) {
            setSplashVisible(false);
        }

        ImageView alertImg = (ImageView) rootView.findViewById(R.id.no_connection_alert_img);
        if (alertImg != null) {
            alertImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertTapCount++;
                    // The count is never reset, so the seventh tap and every later one open the
                    // server dialog.
                    if (alertTapCount >= 7) {
                        TvBrowserView.this.navigator.showServerDialog();
                    }
                }
            });
        }

        if (overlayTitle != null) {
            overlayTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DataUsageTracker.getInstance().savedBytes <= 0) {
                        connectionProgressBar.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        // Refreshes the tracker before reading savedBytes. A positive count hides the
        // connection spinner.
        DataUsageTracker.getInstance().update();
        if (DataUsageTracker.getInstance().savedBytes > 0) {
            connectionProgressBar.setVisibility(View.GONE);
        }

        // If the client is already connected, the next page load reaching 100 hides the splash
        // without waiting for onConnected.
        if (BrowserClient.getInstance().isConnected()) {
            wasConnected = true;
        }
    }

    public void setSplashVisible(boolean on) {
        // Hiding removes the splash from the overscan container and saves its layout params;
        // showing re-adds it at child index 1 with those saved params, so showing only re-attaches
        // after an earlier hide.
        if (!on && splashView.getParent() != null) {
            splashLayoutParams = (RelativeLayout.LayoutParams) splashView.getLayoutParams();
            overscanContainer.removeView(splashView);
        } else if (on && splashView.getParent() == null) {
            overscanContainer.addView(splashView, 1, splashLayoutParams);
        }
        // Visibility is set in every case, including when the splash is already attached or
        // detached as requested.
        splashView.setVisibility(on
                ? View.VISIBLE
                : View.GONE);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the overscan_fix key is handled; changes to other keys are ignored.
        if ("overscan_fix".equals(key)) {
            applyOverscanMargins();
            refreshState();
            // Conditionally, the change is also sent as a UX setting_change analytics event
            // labelled with the key.
            if (LemonUtilities.isFacebook()) {
                Analytics.getTracker().set("&cd", "PuffinTVUI");
                Analytics.getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("setting_change")
                        .setLabel(key)
                        .build().toMap());
            }
            return;
        }
    }

    private void applyOverscanMargins() {
        Context context = LemonUtilities.getApplicationContext();
        boolean overscan = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("overscan_fix", false);

        // The cast requires the overscan container to sit in a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) overscanContainer.getLayoutParams();
        if (overscan) {
            Resources r = LemonUtilities.getApplicationContext().getResources();
            // Example: at density 2.0 the overscan margins are 96 px left and right and 54 px top
            // and bottom.
            float leftRight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    48, r.getDisplayMetrics());
            float topBottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    27, r.getDisplayMetrics());
            params.setMargins((int) leftRight, (int) topBottom, (int) leftRight, (int) topBottom);
        } else if (LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.O)) {
            // On API 26 and above a 1px margin is kept.
            params.setMargins(1, 1, 1, 1);
        } else {
            params.setMargins(0, 0, 0, 0);
        }
        // Setting the mutated params back makes the new margins take effect in layout.
        overscanContainer.setLayoutParams(params);
    }


    public static void refreshState() {
        if (TabManager.getInstance() != null &&
                TabManager.getInstance().getActivePage() != null) {
            TabManager.getInstance().getActivePage();
        }
    }

    /**
     * Cumulative counts, one for reasons 4 or 5 and one for reasons 1 or 3; neither is reset, so
     * the third report of a kind escalates even if connected reports came between.
     */
    private int connectingCount = 0;
    private int noInternetCount = 0;
    /**
     * Pending 30-second error task, or null; each connection report cancels it before possibly
     * arming a new one.
     */
    private Runnable connectionTimeoutTask = null;
    /**
     * Keeps the error message and log export to at most once for this view, whichever of the three
     * escalation paths fires first.
     */
    private boolean errorShown = false;

    @Override
    public final void onConnectionChanged(boolean connected, int reason) {
        if (connected) {
            // Once any connected report arrives, later connecting reports use the reconnecting
            // wording.
            reconnecting = true;
        }

        // While disconnected the message and spinner are visible, and on connect both are hidden.
        int vis = splashView.getVisibility();
        if (vis == View.VISIBLE) {
            connectionErrorText.setVisibility(connected
                    ? View.GONE
                    : View.VISIBLE);
            connectionProgressBar.setVisibility(connected
                    ? View.GONE
                    : View.VISIBLE);
        } else {
            connectionErrorText.setVisibility(connected
                    ? View.GONE
                    : View.VISIBLE);
            connectionProgressBar.setVisibility(connected
                    ? View.GONE
                    : View.VISIBLE);
        }

        // Every report cancels the pending timeout, so the error appears only after 30 seconds
        // with no further connection report.
        if (connectionTimeoutTask != null) {
            mHandler.removeCallbacks(connectionTimeoutTask);
            connectionTimeoutTask = null;
        }

        // A connected report stops here, leaving the message and spinner hidden and no timer
        // armed.
        if (connected) return;
        if (reason != 0) {
            // Show the connection error if still not connected after 30 seconds.
            connectionTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    // If the activity is not resumed when the timer fires, nothing is shown.
                    if (LifecycleTracker.currentState != LifecycleTracker.State.RESUMED) return;
                    if (!errorShown) {
                        connectionErrorText.setText(R.string.connection_error_msg_no_rbs_connection);
                        ExternalLogExporter.exportLogWithPermission(mActivity);
                        errorShown = true;
                    }
                    connectionTimeoutTask = null;
                }
            };
            mHandler.postDelayed(connectionTimeoutTask, 30000);
        }
        // Example: three reports with reason 1 or 3 show the no-internet text twice and the error
        // message on the third; a reason outside 0 to 5 keeps the previous text but still arms the
        // timer.
        switch (reason) {
            case 1:
            case 3:
                connectionErrorText.setText(R.string.no_internet_connection);

                noInternetCount += 1;
                if (noInternetCount == 3 && !errorShown) {
                    connectionErrorText.setText(R.string.connection_error_msg_no_rbs_connection);
                    ExternalLogExporter.exportLogWithPermission(mActivity);
                    errorShown = true;
                }
                return;
            case 0:
                // Reason 0 hides both views and arms no timer, since the timeout is only posted
                // for non-zero reasons.
                connectionErrorText.setVisibility(View.GONE);
                connectionProgressBar.setVisibility(View.GONE);
                return;
            case 2:
                // Reason 2 shows a network login message and adds to neither escalation counter.
                connectionErrorText.setText(R.string.network_test_result_need_wifi_login);
                return;
            case 4:
            case 5:
                if (reconnecting) {
                    connectionErrorText.setText(R.string.connection_reconnecting);
                } else {
                    connectionErrorText.setText(R.string.connection_connecting);
                }

                connectingCount += 1;
                if (connectingCount == 3 && !errorShown) {
                    connectionErrorText.setText(R.string.connection_error_msg_no_rbs_connection);
                    ExternalLogExporter.exportLogWithPermission(mActivity);
                    errorShown = true;
                }
                return;
        }
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    /**
     * Last page reported by onProgressChanged.
     */
    private PuffinPage currentPage;

    int progress = -1;

    @Override
    public void onProgressChanged(PuffinPage puffinPage, int _progress) {
        currentPage = puffinPage;
        progress = _progress;
        // The page bar is hidden only at exactly 100; any other value shows it.
        pageProgressBar.setVisibility(progress == 100
                ? View.GONE
                : View.VISIBLE);
        pageProgressBar.setProgress(progress);

        // wasConnected is cleared right after, so only the first full load after each connection
        // posts the hide; later loads leave the splash alone.
        if (progress == 100 && wasConnected) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // This hides the splash without detaching it, unlike setSplashVisible(false).
                    splashView.setVisibility(View.GONE);
                    connectionProgressBar.setVisibility(View.GONE);
                }
            });
            wasConnected = false;
        }
    }

    @Override
    public void onConnected() {
        wasConnected = true;
    }

    private Point displaySize = new Point();

    @Override
    public void getWebViewSize(Point point) {
        new StringBuilder("getWebViewWidth=").append(webViewContainer.getWidth());
        mActivity.getWindowManager().getDefaultDisplay().getSize(displaySize);
        // Each axis falls back to the display size on its own when the container has no measured
        // size yet, such as before layout.
        point.x = webViewContainer.getWidth() == 0 ? displaySize.x : webViewContainer.getWidth();
        point.y = webViewContainer.getHeight() == 0 ? displaySize.y : webViewContainer.getHeight();
        // Pixels are divided by LemonUtilities.getDensity() and rounded up; 1920 px at density 2.0
        // gives 960.
        point.x = (int) Math.ceil(point.x / LemonUtilities.getDensity());
        point.y = (int) Math.ceil(point.y / LemonUtilities.getDensity());
        new StringBuilder("getWebViewSize w=").append(point.x).append(" h=").append(point.y);
    }

    @Override
    public void detachWebView(PuffinPage page) {
        new StringBuilder("===========detachWebView page=").append(page);
        if (page == null) return;
        // The removed view is the shared PuffinPage container, not one tied to the page argument,
        // which is only checked for null.
        webViewContainer.removeView(PuffinPage.getContainerView());
    }

    @Override
    public void attachWebView(PuffinPage page) {
        new StringBuilder("===========attachWebView page=").append(page).append(" this=").append(this);
        // The page must not be null here, since its hasBackgroundColor flag is read; the shared
        // container view fills this container from the top.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = 0;
        params.topMargin = 0;
        params.gravity = Gravity.TOP;

        // Remove ContentView from previous parent (if exist)
        if (PuffinPage.getContainerView().getParent() != null) {
            ((ViewGroup) PuffinPage.getContainerView().getParent()).removeView(PuffinPage.getContainerView());
        }

        if (!page.hasBackgroundColor) {
            // Set background of the content view
            PuffinContentView.getInstance().setBackgroundColor(Color.WHITE);
        }

        // Then add to this container
        webViewContainer.addView(PuffinPage.getContainerView(), params);
        webViewContainer.requestLayout();
    }

    @Override
    public void destroy() {
        PreferenceManager.getDefaultSharedPreferences(mActivity).unregisterOnSharedPreferenceChangeListener(this);
        // Methods that use the activity, such as getWebViewSize, must not be called after this.
        mActivity = null;
    }


    @Override
    public void setBarsHidden(final boolean hidden) {
        // Each call posts its own task with a 3-second delay and none are cancelled, so the
        // container size is read when the task runs, not when the call is made.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                View contentViewRenderView = PuffinContentView.getContainerView();
                ViewGroup.LayoutParams layoutParams = contentViewRenderView.getLayoutParams();
                if (hidden) {
                    // Example: with the container at 1280 by 720 px, hidden bars give the content
                    // view 1281 by 721 px.
                    layoutParams.width = webViewContainer.getWidth() + 1;
                    layoutParams.height = webViewContainer.getHeight() + 1;
                } else {
                    layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
                }
                contentViewRenderView.setLayoutParams(layoutParams);
            }
        }, 3000);
    }


    /**
     * Set by the first connected report and never cleared.
     */
    private boolean reconnecting = false;
}
