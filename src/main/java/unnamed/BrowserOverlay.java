/*
 * Builds and runs the browser screen's views. The constructor inflates one layout, binds its views
 * and wires the toolbar, menu, retry and server-dialog listeners, and getContentView returns the
 * root to the host. Connection callbacks switch between the splash, spinner, error banner and
 * data-savings summary. Page callbacks drive the thin progress bar and hide the splash after a
 * full load. One UsageRefreshView is stored as the tag of PuffinPage's shared container view and
 * reused across pages, and progress that arrives while the toolbar is hidden is replayed when
 * setToolbarVisible finishes its slide-in.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvoro.lemonade.BrowserClient;
import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.lemonade.PuffinContentView;
import com.fenvoro.lemonade.PuffinPage;
import com.fenvoro.puffinTV.YouTube.R;

public class BrowserOverlay {
    private static final String LOGTAG = BrowserOverlay.class.getCanonicalName();
    private BrowserController controller;

    Activity mActivity;
    private View rootView;
    private FrameLayout webViewContainer;

    private RelativeLayout splashView;
    private ProgressBar connectionProgressBar;
    private TextView noConnectionView;
    private LinearLayout noConnectionLargeView;
    private TextView noConnectionLargeText;
    private TextView retryButton;

    private Point screenSize = new Point();
    /**
     * Set by onConnected, or by the constructor when the client already reports a connection.
     * onProgressChanged uses it on the next full load to hide the splash, then clears it.
     */
    private boolean connected = false;
    private Handler mHandler = new Handler();
    /**
     * Becomes true on the first connected callback and is never reset. For error 5 it selects the
     * reconnecting text instead of the connecting text.
     */
    private boolean hasConnectedBefore = false;

    /**
     * Records that setBarsHidden, and not a finished load, hid the progress bar, so showing the
     * bars again restores the bar only in that case.
     */
    private boolean progressHiddenByBars = false;

    /**
     * Counts taps on the no-connection image for the life of the overlay; nothing resets it.
     */
    private int errorTapCount;

    private TextView dataSavingPercent;
    private TextView dataSavingSavingMonth;
    private TextView dataSavingOriginalMonth;
    private LinearLayout dataSavingLayout;

    // toolbar
    LinearLayout toolBar;
    private ProgressBar progressBarView;
    private ImageView closeButton;

    private ImageView navBackButton;
    private ImageView navForwardButton;
    private TextView titleView;
    private TextView urlView;
    private ImageView menuButton;
    /**
     * Holds the open menu popup. MenuItemClickListener dismisses it and MenuDismissListener sets
     * it back to null.
     */
    PopupWindow popupMenu;

    private Animation slideAnimation;
    private LinearLayout animationDialogView;

    /**
     * The last progress update received while the toolbar was hidden. A null page with progress -1
     * means nothing is pending.
     */
    private PuffinPage pendingPage;
    int pendingProgress = -1;

    /**
     * Must run on a thread that has a Looper, because the no-argument Handler field binds to the
     * constructing thread's looper.
     */
    public BrowserOverlay(Activity activity, BrowserController controller) {
        mActivity = activity;
        this.controller = controller;
        rootView = LayoutInflater.from(mActivity).inflate(R.layout.fb_activity, null);
        webViewContainer = (FrameLayout) rootView.findViewById(R.id.webview);
        splashView = (RelativeLayout) rootView.findViewById(R.id.splash_view);
        connectionProgressBar = (ProgressBar) rootView.findViewById(R.id.connection_progress_bar);
        noConnectionView = (TextView) rootView.findViewById(R.id.no_connection_view);
        noConnectionLargeView = (LinearLayout) rootView.findViewById(R.id.no_connection_view_large);
        noConnectionLargeText = (TextView) rootView.findViewById(R.id.no_connection_textview_large);
        retryButton = (TextView) rootView.findViewById(R.id.retry_btn);

        dataSavingLayout = (LinearLayout) rootView.findViewById(R.id.data_saving_layout);
        dataSavingPercent = (TextView) rootView.findViewById(R.id.data_saving_percent);
        dataSavingSavingMonth = (TextView) rootView.findViewById(R.id.data_saving_saving_month);
        dataSavingOriginalMonth = (TextView) rootView.findViewById(R.id.data_saving_original_month);

        // toolbar
        toolBar = (LinearLayout) rootView.findViewById(R.id.tool_bar);
        progressBarView = (ProgressBar) rootView.findViewById(R.id.progress_bar_view);
        closeButton = (ImageView) rootView.findViewById(R.id.close_button);
        navBackButton = (ImageView) rootView.findViewById(R.id.nav_back);
        navForwardButton = (ImageView) rootView.findViewById(R.id.nav_forward);
        titleView = (TextView) rootView.findViewById(R.id.browser_view_title);
        urlView = (TextView) rootView.findViewById(R.id.browser_view_url);
        menuButton = (ImageView) rootView.findViewById(R.id.menu);
        animationDialogView = (LinearLayout) rootView.findViewById(R.id.animation_dialog_view);


        ((ImageView) rootView.findViewById(R.id.no_connection_alert_img))
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        errorTapCount++;
                        // Because the test is >= and the count is never reset, the dialog opens on
                        // the seventh tap and again on every later tap.
                        if (errorTapCount >= 7) {
                            controller.showServerDialog();
                        }
                    }
                });

        // Prevent Buttons and Progress Bars in |splashView| From Being Pressed
        splashView.setClickable(true);

        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                noConnectionLargeView.setVisibility(View.GONE);
                // Same rule as onConnectionChanged: the savings summary replaces the spinner
                // whenever saved bytes were recorded.
                if (DataUsageTracker.getInstance().savedBytes > 0) {
                    dataSavingLayout.setVisibility(View.VISIBLE);
                } else {
                    connectionProgressBar.setVisibility(View.VISIBLE);
                }
            }
        });

        toolBar.setVisibility(View.GONE);
        // The old drawable's bounds are kept and copied onto the new drawable, so the replacement
        // draws in the same area of the bar.
        Rect bounds = progressBarView.getProgressDrawable().getBounds();
        progressBarView.setProgressDrawable(mActivity.getResources()
                .getDrawable(R.drawable.progress_bar_loading));
        progressBarView.getProgressDrawable().setBounds(bounds);
        progressBarView.setVisibility(View.GONE);

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissToolbar();
            }
        });
        navBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BrowserController.navigateBack();
            }
        });
        navForwardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BrowserController.navigateForward();
            }
        });
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = LayoutInflater.from(mActivity);
                // getDimension returns float pixels, and adding 0.5 before the int cast rounds to
                // the nearest pixel; for example, 240.6 becomes 241.
                int width = (int) (mActivity.getResources().getDimension(R.dimen.browser_menu_width) + 0.5);
                String[] list = mActivity.getResources().getStringArray(R.array.browser_view_menu_list);
                FrameLayout popupView = (FrameLayout) inflater.inflate(R.layout.browser_view_menu, null);
                ListView menu = (ListView) popupView.findViewById(R.id.menu_list);
                menu.setAdapter(new ArrayAdapter<String>(mActivity,
                        R.layout.browser_view_menu_item, list));
                menu.setOnItemClickListener(new MenuItemClickListener(BrowserOverlay.this));
                // A new popup is built on every tap and replaces the previous reference in
                // popupMenu.
                popupMenu = new PopupWindow(popupView, width, WindowManager.LayoutParams.WRAP_CONTENT);
                popupMenu.setFocusable(true);
                popupMenu.setOutsideTouchable(true);
                // The background drawable is set so that touches outside the popup can dismiss it
                // on platform versions that need one.
                popupMenu.setBackgroundDrawable(new BitmapDrawable());
                popupMenu.setOnDismissListener(new MenuDismissListener(BrowserOverlay.this));
                popupMenu.showAsDropDown(menuButton);
            }
        });

        // Refresh the tracker first so savedBytes and serverBytesTotal describe the same
        // snapshot.
        DataUsageTracker.getInstance().update();
        long dataSavingBytes = DataUsageTracker.getInstance().savedBytes;
        if (dataSavingBytes > 0) {
            connectionProgressBar.setVisibility(View.GONE);
            dataSavingLayout.setVisibility(View.VISIBLE);
            Animation slideInAnim = AnimationUtils.loadAnimation(mActivity, R.anim.show);
            dataSavingLayout.setAnimation(slideInAnim);

            long browserServerBytesTotal = DataUsageTracker.getInstance().serverBytesTotal;
            dataSavingSavingMonth.setText(ByteFormatter.formatBytes(dataSavingBytes));
            dataSavingOriginalMonth.setText("/" + ByteFormatter.formatBytes(browserServerBytesTotal));
            // The division is done in float and then truncated; for example, 30 MB saved of 120 MB
            // gives 0.25 × 100 = 25.
            int percent = (int) ((float) dataSavingBytes / browserServerBytesTotal * 100);
            dataSavingPercent.setText(String.valueOf(percent));
        }

        // This catches a connection made before the overlay existed, so the first full page load
        // still hides the splash.
        if (BrowserClient.getInstance().isConnected()) {
            connected = true;
        }
    }

    public View getContentView() {
        return rootView;
    }

    /**
     * Set the visibility of the Buttons, URL bar and Menu.
     *
     * @param barsHidden
     *            Set to false to show the bars, or true to hide them
     */
    public void setBarsHidden(boolean barsHidden) {
        if (barsHidden) {
            toolBar.setVisibility(View.GONE);
            // This records the flag only when the bar was actually showing, so a bar hidden for
            // another reason is not brought back later.
            if (progressBarView.getVisibility() == View.VISIBLE) {
                progressHiddenByBars = true;
            }
            progressBarView.setVisibility(View.GONE);
        } else {
            toolBar.setVisibility(View.VISIBLE);
            if (progressHiddenByBars) {
                progressBarView.setVisibility(View.VISIBLE);
                progressHiddenByBars = false;
            }
        }
    }

    public void onProgressChanged(PuffinPage page, int newProgress) {
        if (toolBar.getVisibility() == View.VISIBLE) {
            // At 100 the bar becomes INVISIBLE rather than GONE, so it keeps its layout space.
            progressBarView.setVisibility(newProgress == 100 ? View.INVISIBLE : View.VISIBLE);
            progressBarView.setProgress(newProgress);
            pendingPage = null;
            pendingProgress = -1;
        } else {
            // While the toolbar is hidden, the update is only stored; setToolbarVisible replays it
            // after the slide-in.
            pendingPage = page;
            pendingProgress = newProgress;
        }

        if (newProgress == 100) {
            // This assumes attachWebView has already stored a UsageRefreshView as the container's
            // tag.
            View containerView = PuffinPage.getContainerView();
            ((UsageRefreshView) containerView.getTag()).onPageLoaded();

            if (connected) {
                // The hiding is posted to the handler's looper rather than done inline.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        splashView.setVisibility(View.GONE);
                        connectionProgressBar.setVisibility(View.GONE);
                    }
                });

                // Clearing the flag means later full loads do not post the hiding again until
                // onConnected sets it.
                connected = false;
            }
        }
    }

    public void onConnected() {
        connected = true;
    }

    public void getWebViewSize(Point outSize) {
        // Before the first layout the container reports 0, so the display size is used as a
        // fallback.
        mActivity.getWindowManager().getDefaultDisplay().getSize(screenSize);
        outSize.x = webViewContainer.getWidth() == 0 ? screenSize.x : webViewContainer.getWidth();
        outSize.y = webViewContainer.getHeight() == 0 ? screenSize.y : webViewContainer.getHeight();

        // Pixels are converted to density-independent units and rounded up; for example, 1081 px
        // at density 3.0 gives 360.33, which becomes 361.
        outSize.x = (int) Math.ceil(outSize.x / LemonUtilities.getDensity());
        outSize.y = (int) Math.ceil(outSize.y / LemonUtilities.getDensity());
    }

    public void detachWebView(PuffinPage page) {
        if (page == null) {
            return;
        }

        View contentView = PuffinPage.getContainerView();
        UsageRefreshView usageRefreshView = (UsageRefreshView) contentView.getTag();
        // The page is cleared only if the shared view still holds it, so detaching an old page
        // does not unhook the page that replaced it.
        if (usageRefreshView.getPuffinPage() == page) {
            usageRefreshView.setPuffinPage(null);
        }
    }

    public void attachWebView(PuffinPage page) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = 0;
        params.topMargin = 0;
        params.gravity = Gravity.TOP;

        UsageRefreshView refreshView;
        View contentView = PuffinPage.getContainerView();
        // The first attach creates the refresh view and stores it as the tag. Later attaches only
        // swap in the new page.
        if (contentView.getTag() == null) {
            refreshView = new UsageRefreshView(mActivity, page);
            contentView.setTag(refreshView);
        } else {
            refreshView = (UsageRefreshView) contentView.getTag();
            refreshView.setPuffinPage(page);
        }

        // The view is added only when it has no parent, because Android rejects adding a view that
        // already has one.
        if (refreshView.getParent() == null) {
            webViewContainer.addView(refreshView, params);
            webViewContainer.requestLayout();
        }

        // These calls do nothing while the toolbar is hidden.
        updateNavButtons();
        updateTitle();
        updateUrl();
    }

    /**
     * The parameter hides the field of the same name, so this method never changes the flag that
     * onProgressChanged reads.
     */
    public void onConnectionChanged(boolean connected, int errorCode) {
        if (connected) {
            hasConnectedBefore = true;
        }

        // While the splash is up, only one of three things shows: the large error when not
        // connecting, otherwise the savings summary if bytes were saved, otherwise the spinner.
        if (splashView.getVisibility() == View.VISIBLE) {
            // error 5 means a connection attempt is still in progress
            boolean connecting = connected || errorCode == 5;
            noConnectionLargeView.setVisibility(connecting ? View.GONE : View.VISIBLE);
            connectionProgressBar
                    .setVisibility((connecting && DataUsageTracker.getInstance().savedBytes <= 0) ? View.VISIBLE
                            : View.GONE);
            dataSavingLayout
                    .setVisibility((connecting && DataUsageTracker.getInstance().savedBytes > 0) ? View.VISIBLE
                            : View.GONE);
        } else {
            // Once past the splash, a disconnect shows the small banner together with the spinner.
            noConnectionView.setVisibility(connected ? View.GONE : View.VISIBLE);
            connectionProgressBar.setVisibility(connected ? View.GONE : View.VISIBLE);
        }

        if (!connected) {
            switch (errorCode) {
            // Code 0 hides both the banner and the spinner even though the state is disconnected.
            case 0:
                noConnectionView.setVisibility(View.GONE);
                connectionProgressBar.setVisibility(View.GONE);
                break;
            case 1:
            case 3:
                noConnectionView.setText(R.string.no_internet_connection);
                break;
            case 2:
                noConnectionView.setText(R.string.network_test_result_need_wifi_login);
                break;
            case 4:
                noConnectionView.setText(R.string.server_blocked_error);
                break;
            case 5:
                // Error 5 says reconnecting if any connection has succeeded before, and connecting
                // on the first attempt.
                if (hasConnectedBefore) {
                    noConnectionView.setText(R.string.connection_reconnecting);
                } else {
                    noConnectionView.setText(R.string.connection_connecting);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Returns true only when a visible toolbar was hidden and the other tabs were closed, and
     * false when there was nothing to dismiss.
     */
    public final boolean dismissToolbar() {
        if (toolBar.getVisibility() == View.VISIBLE) {
            setToolbarVisible(false);
            BrowserController.closeOtherTabs();
            return true;
        }
        return false;
    }

    final void setToolbarVisible(boolean visible) {
        // These two guards make the call a no-op when the toolbar is already in the requested
        // state.
        if (toolBar.getVisibility() == View.VISIBLE && visible) {
            return;
        }
        if (toolBar.getVisibility() != View.VISIBLE && !visible) {
            return;
        }

        if (visible) {
            // The dialog view slides in from the right edge of the root view to its resting place
            // over 200 ms.
            slideAnimation = new TranslateAnimation(rootView.getWidth(), 0, 0, 0);
            slideAnimation.setDuration(200L);
            slideAnimation.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // If the active page has no background color of its own, the content view is
                    // painted white.
                    if (!TabManager.getInstance().getActivePage().hasBackgroundColor) {
                        PuffinContentView.getInstance().setBackgroundColor(Color.WHITE);
                    }
                    animationDialogView.setVisibility(View.GONE);
                    // The toolbar must be visible before the replay, so that onProgressChanged
                    // takes its visible branch and clears the pending state.
                    toolBar.setVisibility(View.VISIBLE);
                    progressBarView.setVisibility(View.VISIBLE);
                    if (pendingPage != null) {
                        onProgressChanged(pendingPage, pendingProgress);
                    }

                    updateNavButtons();
                    updateTitle();
                    updateUrl();
                }
            });
            animationDialogView.startAnimation(slideAnimation);
            animationDialogView.setVisibility(View.VISIBLE);
        } else {
            // Hiding is immediate and has no animation. It always paints the content view white.
            toolBar.setVisibility(View.GONE);
            progressBarView.setVisibility(View.GONE);
            PuffinContentView.getInstance().setBackgroundColor(Color.WHITE);
        }
    }

    public void destroy() {
        mActivity = null;
    }

    public final void updateNavButtons() {
        if (toolBar.getVisibility() != View.VISIBLE) {
            return;
        }
        // Back also stays enabled when there are more than two tabs, even if the active page has
        // no history.
        boolean goBack = TabManager.getInstance().getActivePage().canGoBack() || (TabManager.getInstance().tabs.size() > 2);
        boolean goForward = TabManager.getInstance().getActivePage().canGoForward();
        navBackButton.setEnabled(goBack);
        navForwardButton.setEnabled(goForward);
    }

    public final void updateTitle() {
        // This guard and the one in updateUrl skip only GONE, while updateNavButtons skips any
        // state other than VISIBLE.
        if (toolBar.getVisibility() == View.GONE) {
            return;
        }
        titleView.setText(TabManager.getInstance().getActiveTabTitle());
    }

    public final void updateUrl() {
        if (toolBar.getVisibility() == View.GONE) {
            return;
        }
        urlView.setText(TabManager.getInstance().getActiveTabUrl());

    }
}
