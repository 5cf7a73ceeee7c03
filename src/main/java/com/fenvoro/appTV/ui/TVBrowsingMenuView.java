/*
 * Builds the TV browsing menu inside its hosting activity. It inflates the menu layout and fills
 * the page title, URL, version, bookmark, mouse-mode and push-list controls from the activity's
 * launch intent and shared preferences. Open tabs are listed in a leanback row. Every button click
 * or long press logs an analytics event and then calls closeWithResult, which puts an integer
 * under "ResultAction" in a result intent, sets RESULT_OK and finishes the activity, so any action
 * also closes the menu. The context must be an Activity, since init, updateView and
 * closeWithResult all cast it.
 */
package com.fenvoro.appTV.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import androidx.core.app.ActivityOptionsCompat;
import androidx.leanback.app.RowsFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvoro.app.LemonActivity;
import com.fenvoro.appTV.data.JicamaClient;
import com.fenvoro.lemonade.BrowserClient;
import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.lemonade.PuffinPage;
import com.fenvoro.puffinTV.YouTube.R;

import unnamed.DialogBuilder;
import unnamed.Analytics;
import unnamed.PageCardPresenter;
import unnamed.TabManager;

/**
 * LinearLayout whose only child is the inflated menu; all listeners are set up once in init, and
 * the shared focus listener lets focus skip a disabled back or next button.
 */
public class TVBrowsingMenuView extends LinearLayout {
    private View contentView;

    private RowsFragment tabsFragment;
    private View tabsContainer;
    private ArrayObjectAdapter tabsAdapter;

    private TextView pageTitleView;
    private TextView pageUrlView;
    private View backButton;
    private View nextButton;
    private View reloadButton;
    private View addBookmarkButton;
    private View homeButton;
    private View searchButton;
    private View deleteFromPushListButton;
    private View fullscreenButton;
    private View mouseModeButton;
    private View openKeyboardButton;
    private TextView versionText;

    /**
     * Last enabled view that gained focus through the shared focus listener; it stays null until
     * then, and disabled views never replace it.
     */
    private View lastFocusedView = null;

    /**
     * Only this constructor, used when the view is built in code, sends the OpenBrowsingMenu
     * feature event; the two layout-inflation constructors skip it.
     */
    public TVBrowsingMenuView(Context context) {
        super(context);

        init();

        Analytics.sendFeatureEvent("OpenBrowsingMenu", "TVBrowsingMenuView");
    }

    public TVBrowsingMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TVBrowsingMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The layout is inflated with a null parent and then added with MATCH_PARENT params, so
        // the menu fills this view whatever the layout's own root params are.
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.tv_browsing_menu, null);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(contentView, lp);

        tabsContainer = contentView.findViewById(R.id.browsing_menu_tabs_fragment_container);
        // The RowsFragment is looked up in the hosting activity's fragment manager, not in
        // contentView, so the activity must already host a fragment with this id; updateTabs calls
        // setAdapter on it and fails if it is null.
        tabsFragment = (RowsFragment)((Activity)getContext()).getFragmentManager().findFragmentById(R.id.browsing_menu_tabs_fragment);

        pageTitleView = (TextView) contentView.findViewById(R.id.browsing_menu_page_title);
        pageUrlView = (TextView) contentView.findViewById(R.id.browsing_menu_page_url);
        backButton = contentView.findViewById(R.id.browsing_menu_btn_back);
        nextButton = contentView.findViewById(R.id.browsing_menu_btn_next);
        reloadButton = contentView.findViewById(R.id.browsing_menu_btn_reload);
        addBookmarkButton = contentView.findViewById(R.id.browsing_menu_btn_addbookmark);
        homeButton = contentView.findViewById(R.id.browsing_menu_btn_home);
        searchButton = contentView.findViewById(R.id.browsing_menu_btn_search);
        deleteFromPushListButton = contentView.findViewById(R.id.browsing_menu_btn_delete_from_push_list);
        fullscreenButton = contentView.findViewById(R.id.browsing_menu_btn_fullscreen);
        mouseModeButton = contentView.findViewById(R.id.browsing_menu_btn_mouse_mode);
        openKeyboardButton = contentView.findViewById(R.id.browsing_menu_btn_open_keyboard);
        versionText = (TextView) contentView.findViewById(R.id.version_text);

        // When a disabled button gains focus, move the focus on, based on the last focused button
        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // Disabled views are never stored in lastFocusedView, so the redirect below
                    // always compares against the last enabled button. If nothing has had focus
                    // yet, as when updateView focuses a disabled back button during init, focus
                    // stays where it landed.
                    if (!view.isEnabled()) {
                        View lastFocused = lastFocusedView;
                        if (lastFocused == null) {
                            return;
                        }
                        // Example: moving from home onto a disabled back button sends focus on to
                        // next; from any other enabled button focus returns there. If both checks
                        // fail, the outer return leaves focus on back.
                        if (view == backButton) {
                            if (lastFocused == homeButton) {
                                nextButton.requestFocus();
                                return;
                            }
                            if (lastFocused.isEnabled()) {
                                lastFocused.requestFocus();
                                return;
                            }
                        } else {
                            // For a disabled next button, coming from back continues forward to
                            // reload, coming from reload returns to back, and any other origin
                            // also goes to back.
                            if (view == nextButton) {
                                if (lastFocused == backButton) {
                                    reloadButton.requestFocus();
                                    return;
                                }
                                if (lastFocused == reloadButton) {
                                    backButton.requestFocus();
                                    return;
                                }
                                backButton.requestFocus();
                                return;
                            }
                            // Any other disabled view hands focus back to the last enabled button,
                            // but only if that button is still enabled.
                            if (lastFocused.isEnabled()) {
                                lastFocused.requestFocus();
                            }
                        }
                        return;
                    }
                    // Only an enabled view that gains focus reaches this assignment.
                    lastFocusedView = view;
                }
            }
        };

        View.OnKeyListener keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Back and Menu are consumed on key down so the system does not act on them; the
                // menu closes on the matching key up instead.
                if(event.getAction() == KeyEvent.ACTION_DOWN) {

                    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                        return true;
                    }

                }
                else if(event.getAction() == KeyEvent.ACTION_UP) {

                    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {

                        // close the menu
                        Analytics.sendTouchEvent("Close_ByBackButton_1", "TVBrowsingMenuView");

                        // Code 0 is also sent by the onKeyUp override and by the switch-to-tab
                        // dialog button.
                        closeWithResult(0);
                        return true;
                    }

                }
                return false;
            }
        };

        // The same listener goes on the content root as well as on each button, so Back and Menu
        // are handled also when the root itself holds focus.
        contentView.setOnKeyListener(keyListener);

        // The URL view is typed as a TextView here; only when the layout makes it a Button does it
        // get the shared listeners and a click that returns code 17.
        if(pageUrlView instanceof Button) {

            Button btn = (Button) pageUrlView;

            btn.setOnKeyListener(keyListener);
            btn.setOnFocusChangeListener(focusChangeListener);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Analytics.sendTouchEvent("EnterURL", "TVBrowsingMenuView");
                    closeWithResult(17);
                }
            });
        }

        backButton.setOnKeyListener(keyListener);
        backButton.setOnFocusChangeListener(focusChangeListener);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.sendTouchEvent("GoBack", "TVBrowsingMenuView");
                closeWithResult(1);
            }
        });
        // Every long-press handler returns true, which marks the press as consumed, so the
        // button's click listener does not also fire when the key is released.
        backButton.setLongClickable(true);
        backButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Analytics.sendTouchEvent("PreviousTab_ByLongPressBackButton", "TVBrowsingMenuView");
                closeWithResult(14);
                return true;
            }
        });

        nextButton.setOnKeyListener(keyListener);
        nextButton.setOnFocusChangeListener(focusChangeListener);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.sendTouchEvent("GoNext", "TVBrowsingMenuView");
                closeWithResult(2);
            }
        });
        nextButton.setLongClickable(true);
        nextButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Analytics.sendTouchEvent("NextTab_ByLongPressNextButton", "TVBrowsingMenuView");
                closeWithResult(15);
                return true;
            }
        });

        reloadButton.setOnKeyListener(keyListener);
        reloadButton.setOnFocusChangeListener(focusChangeListener);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.sendTouchEvent("Reload", "TVBrowsingMenuView");
                closeWithResult(3);
            }
        });
        reloadButton.setLongClickable(true);
        reloadButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Analytics.sendTouchEvent("ToggleBrowserMode_ByLongPressReload", "TVBrowsingMenuView");
                closeWithResult(8);
                return true;
            }
        });

        addBookmarkButton.setOnKeyListener(keyListener);
        addBookmarkButton.setOnFocusChangeListener(focusChangeListener);
        addBookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.sendTouchEvent("AddBookmark", "TVBrowsingMenuView");
                closeWithResult(4);
            }
        });

        homeButton.setOnKeyListener(keyListener);
        homeButton.setOnFocusChangeListener(focusChangeListener);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.sendTouchEvent("GoPuffinHome", "TVBrowsingMenuView");
                closeWithResult(5);
            }
        });
        homeButton.setLongClickable(true);
        homeButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Analytics.sendTouchEvent("ReconnectToServer_ByLongPressPuffinHome", "TVBrowsingMenuView");
                closeWithResult(16);
                return true;
            }
        });

        searchButton.setOnKeyListener(keyListener);
        searchButton.setOnFocusChangeListener(focusChangeListener);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.sendTouchEvent("Search", "TVBrowsingMenuView");
                closeWithResult(6);
            }
        });
        searchButton.setLongClickable(true);
        searchButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Analytics.sendTouchEvent("ToggleBrowserMode_ByLongPressSearch", "TVBrowsingMenuView");
                // This long press returns code 8, the same code as the reload long press, so the
                // receiver cannot tell the two apart by code.
                closeWithResult(8);
                return true;
            }
        });

        deleteFromPushListButton.setOnKeyListener(keyListener);
        deleteFromPushListButton.setOnFocusChangeListener(focusChangeListener);
        deleteFromPushListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.sendTouchEvent("DeleteFromPushList", "TVBrowsingMenuView");
                closeWithResult(11);
            }
        });

        fullscreenButton.setOnKeyListener(keyListener);
        fullscreenButton.setOnFocusChangeListener(focusChangeListener);
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.sendTouchEvent("EnterTheaterMode", "TVBrowsingMenuView");
                closeWithResult(7);
            }
        });
        fullscreenButton.setLongClickable(true);
        fullscreenButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Analytics.sendTouchEvent("KeepScreenOn_ByLongPressEnterFullscreen", "TVBrowsingMenuView");
                closeWithResult(10);
                return true;
            }
        });

        mouseModeButton.setOnKeyListener(keyListener);
        mouseModeButton.setOnFocusChangeListener(focusChangeListener);
        mouseModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.sendTouchEvent("ToggleMouseMode", "TVBrowsingMenuView");
                closeWithResult(12);
            }
        });
        mouseModeButton.setLongClickable(true);
        mouseModeButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Analytics.sendTouchEvent("PerformRightClick_ByLongPressMouseMode", "TVBrowsingMenuView");
                closeWithResult(18);
                return true;
            }
        });

        openKeyboardButton.setOnKeyListener(keyListener);
        openKeyboardButton.setOnFocusChangeListener(focusChangeListener);
        openKeyboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.sendTouchEvent("OpenKeyboard", "TVBrowsingMenuView");
                closeWithResult(9);
            }
        });
        openKeyboardButton.setLongClickable(true);
        openKeyboardButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Analytics.sendTouchEvent("OpenDevTools_ByLongPressOpenKeyboard", "TVBrowsingMenuView");
                closeWithResult(13);
                return true;
            }
        });

        updateView();
        updateTabs();
    }

    /**
     * Builds the adapters and the click handling once, on the first call, then refills the tab row
     * from TabManager on every call; synchronized on this view. It runs from init and again after
     * a tab is closed from the dialog.
     */
    synchronized final void updateTabs() {

        if(tabsAdapter == null) {

            tabsAdapter = new ArrayObjectAdapter(new PageCardPresenter());

            ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter(FocusHighlight.ZOOM_FACTOR_NONE));
            // A single ListRow with an empty header holds all tab cards, so the RowsFragment shows
            // one horizontal strip.
            rowsAdapter.add(new ListRow(new HeaderItem(""), tabsAdapter));
            tabsFragment.setAdapter(rowsAdapter);

            tabsFragment.setOnItemViewClickedListener(new OnItemViewClickedListener() {
                @Override
                public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                          RowPresenter.ViewHolder rowViewHolder, Row row) {

                    // A card backed by a PuffinPage opens a dialog with the tab's title and URL.
                    // The positive button closes that tab and refreshes the row in place, keeping
                    // the menu open. The negative button makes it the active tab and closes the
                    // menu with code 0.
                    if(item instanceof PuffinPage) {
                        final PuffinPage page = (PuffinPage)item;

                        new DialogBuilder(getContext())
                                .setTitle(TabManager.getInstance().getTitle(page))
                                .setMessage(TabManager.getInstance().getUrl(page))
                                .setPositiveButton(R.string.tv_dialog_tab_action_close_tab, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        TabManager.getInstance().removeTab(page);
                                        updateTabs();
                                    }
                                })
                                .setNegativeButton(R.string.tv_dialog_tab_action_switch_to_tab, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // getTabPosition turns the page back into an index because
                                        // setActiveTab takes a position.
                                        TabManager.getInstance().setActiveTab(TabManager.getInstance().getTabPosition(page));
                                        closeWithResult(0);
                                    }
                                })
                                .show();

                    } else if ("Close All Tabs".equals(item)) {
                        // Back to the home tab alone, which the main menu covers.
                        TabManager.getInstance().closeOtherTabs();
                        closeWithResult(5);
                    }

                }
            });

        }

        // The row is cleared on every call so it mirrors the current tab list instead of appending
        // to it.
        tabsAdapter.clear();

        // Example: with two tabs the container is hidden; with four tabs the row gets cards for
        // indices 1, 2 and 3, followed by the close-all entry.
        if(TabManager.getInstance().tabs.size() <= 2){
            tabsContainer.setVisibility(View.GONE);
        }else{
            tabsContainer.setVisibility(View.VISIBLE);

            // Tabs are listed starting from index 1
            for(int i=1;i<TabManager.getInstance().tabs.size();i++){
                // Each card's item is the tab's puffinPage, which the click listener matches with
                // instanceof PuffinPage.
                tabsAdapter.add(i < TabManager.getInstance().tabs.size() ? TabManager.getInstance().tabs.get(i).puffinPage : null);
            }
            // PageCardPresenter draws this entry as the close-all card.
            tabsAdapter.add("Close All Tabs");
        }

    }

    /**
     * Fills the menu from the hosting activity's launch intent, read afresh on each call. It sets
     * the title and URL text, the back and next enabled states, the bookmark and mouse-mode button
     * looks and the push-list button visibility, then gives the back button initial focus.
     */
    private void updateView() {

        Activity activity = (Activity)getContext();
        Intent intent = activity.getIntent();

        pageTitleView.setText(intent.getStringExtra("ExtraTitle"));
        pageUrlView.setText(intent.getDataString());
        // When both title and URL read about:blank, the title shows the connecting string instead.
        if(pageTitleView.getText().equals("about:blank") && pageUrlView.getText().equals("about:blank")){
            pageTitleView.setText(R.string.connection_connecting);
        }
        try {
            PackageInfo packageInfo = getContext().getPackageManager().
                    getPackageInfo(getContext().getPackageName(), 0);

            String version = "Puffin TV";
            try{
                // The app label resource replaces the fallback name when it resolves; any
                // exception keeps the fallback.
                version = getContext() .getString(getContext().getApplicationInfo().labelRes);
            }
            catch(Exception ex){
                // ignore
            }
            // Example: label L with versionName 3.0 gives "L 3.0", or "L 3.0(P)" when a
            // BrowserClient instance exists with licenseValid false. With no BrowserClient
            // instance there is no suffix.
            version += " "+packageInfo.versionName;
            String finalVersion;
            if(BrowserClient.getInstance() != null && !BrowserClient.getInstance().licenseValid)
                finalVersion = version + "(P)";
            else
                finalVersion = version;
            versionText.setText(finalVersion);

            // Both buttons default to enabled when the extra is absent. Because these calls sit
            // inside the try, a NameNotFoundException skips them and the buttons keep their layout
            // state.
            backButton.setEnabled(intent.getBooleanExtra("ExtraBackEnabled", true));
            nextButton.setEnabled(intent.getBooleanExtra("ExtraNextEnabled", true));

        } catch (PackageManager.NameNotFoundException e) {
            versionText.setText("");
        }

        String currentUrl = intent.getDataString();
        // A bookmarked-from URL in the extras takes the place of the data URL for the bookmark
        // check.
        if (intent.getStringExtra("ExtraFromBookmarkedUrl") != null) {
            currentUrl = intent.getStringExtra("ExtraFromBookmarkedUrl");
        }

        boolean isCurrentUrlBookmarked = false;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Temporary bookmarks are stored as a count plus keys numbered from 1, so the loop runs
        // from 1 to the count inclusive; a missing or zero count skips it.
        int numTempBookmarks = settings.getInt("PuffinTV_TmpBookmark_Count", 0);

        // Loop over temp bookmarks to find a same bookmark
        for (int i=1; i<=numTempBookmarks; i++) {
            String key      = "PuffinTV_TmpBookmark_Url_"      + i;
            String url      = settings.getString(key, "");

            if(url.isEmpty())
                continue;

            // Example: with a count of 3 and a match under key _2, the flag is set and the loop
            // stops, leaving key _3 unread. Each non-empty slot overwrites the flag, so only a
            // match followed by the break leaves it true.
            isCurrentUrlBookmarked = url.compareTo(currentUrl) == 0;
            if(isCurrentUrlBookmarked)
                break;
        }

        // Only a match changes the bookmark button; otherwise it keeps the add icon and label from
        // the layout. Tapping it returns code 4 in either case.
        if (isCurrentUrlBookmarked) {
            ((ImageButton)addBookmarkButton).setImageResource(R.drawable.tv_btn_removebookmark);
            TextView labelText = (TextView) contentView.findViewById(R.id.browsing_menu_btn_addbookmark_label);
            labelText.setText(R.string.tv_browsing_menu_button_title_remove_bookmark);
        }

        boolean isScrollMode = intent.getBooleanExtra("IsScrollMode", false);

        TextView labelText = (TextView) contentView.findViewById(R.id.browsing_menu_btn_mouse_mode_label);
        // In scroll mode the button shows the mouse icon and label, otherwise the scrolling ones;
        // the click returns code 12 in both cases.
        if(isScrollMode) {
            ((ImageButton)mouseModeButton).setImageResource(R.drawable.tv_btn_mouse);
            labelText.setText(R.string.tv_browsing_menu_button_title_mouse_mode);
        }
        else {
            ((ImageButton)mouseModeButton).setImageResource(R.drawable.tv_btn_scrolling);
            labelText.setText(R.string.tv_browsing_menu_button_title_scrolling_mode);
        }

        LinearLayout deleteFromPushListbtnContainer = (LinearLayout) contentView.findViewById(R.id.browsing_menu_btn_container_delete_from_push_list);
        String fromPushUrl = intent.getStringExtra("ExtraFromPushedUrl");

        // The delete-from-push-list container shows only when four things hold: the extras carry a
        // non-empty pushed URL, an active tab exists, that tab is not excluded from the push list,
        // and JicamaClient reports the URL as pushed. Every other case hides it.
        if (fromPushUrl != null && !fromPushUrl.isEmpty() && TabManager.getInstance().getActiveTab() != null && !TabManager.getInstance().getActiveTab().isExcludedFromPushList()) {
            deleteFromPushListbtnContainer.setVisibility(
                    (JicamaClient.getInstance().isPushed(fromPushUrl))? VISIBLE : GONE);
        } else {
            deleteFromPushListbtnContainer.setVisibility(GONE);
        }

        // This runs last, after the enabled states are set. During init lastFocusedView is still
        // null, so a disabled back button keeps this focus.
        backButton.requestFocus();
    }

    /**
     * Every menu action ends here. The code goes into a result intent aimed at LemonActivity under
     * "ResultAction", the result is RESULT_OK for every code including 0, and the hosting activity
     * finishes, which removes the menu.
     */
    public final void closeWithResult(int code) {
        Activity activity = (Activity)getContext();
        Intent intent = new Intent(getContext().getApplicationContext(), LemonActivity.class);
        intent.putExtra("ResultAction", code);

        // On Lollipop and newer, finishAfterTransition lets an exit transition run before the
        // activity finishes; older versions finish at once. setResult comes before both, so the
        // result is in place before the activity ends.
        if(LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {

            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
            options.toBundle();

            activity.setResult(Activity.RESULT_OK, intent);
            activity.finishAfterTransition();

        }
        else {
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }

    }

    /**
     * Delegates unchanged; the menu acts on Back only at key up.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Handles a Back key that reaches this layout itself rather than a button's key listener;
        // unlike that listener, it ignores Menu.
        if (keyCode == KeyEvent.KEYCODE_BACK){

            // Close menu
            Analytics.sendTouchEvent("Close_ByBackButton_2", "TVBrowsingMenuView");
            closeWithResult(0);
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }
}
