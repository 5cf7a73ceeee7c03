/*
 * Builds every row in onCreate and fills each one from its own source: preferences for bookmarks,
 * HistoryManager, DownloadDatabase, and JicamaClient for pushed URLs and the site list. Every
 * change goes through setItems, which calls placeRows. placeRows keeps rowsAdapter holding only
 * the rows that have cards, in one fixed order, so a row appears or disappears as its content
 * changes. JicamaClient results arrive in callbacks that first check isAdded, because the fragment
 * may be gone by then. onCardClicked tells cards apart by type or by label text, so a label
 * changed where a card is added must change there too.
 */
package com.fenvoro.appTV.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;
import androidx.leanback.app.BrowseFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SinglePresenterSelector;

import com.fenvoro.appTV.data.JicamaClient;
import com.fenvoro.appTV.data.SiteListCallback;
import com.fenvoro.appTV.model.Site;
import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.puffinTV.YouTube.R;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import unnamed.DownloadDatabase;
import unnamed.DownloadItem;
import unnamed.HeaderPresenter;
import unnamed.HistoryManager;
import unnamed.InternetLock;
import unnamed.MainCardPresenter;
import unnamed.SiteCardPresenter;

/**
 * The main menu: leanback browse rows of cards with icon headers. From the top: the URL bar
 * (Enter URL, Push New Link, Refresh Pushed List), the sites pushed from other devices, bookmarks,
 * the recommended sites of the site list (a row per category), recent history, downloads and the
 * setting cards. Picking a site hands it back to the browser as this activity's result (what
 * LemonTVController's request-1 branch reads) and closes the menu; the other cards open the
 * screen they name.
 */
public class TVMainFragment extends BrowseFragment {
    private static final String LOGTAG = TVMainFragment.class.getCanonicalName();

    /** Rows shown from the history table. */
    private static final int HISTORY_LIMIT = 20;

    /** True while the headers column is shown, where back may exit the app. */
    public boolean atTopLevel = true;

    /** Set when a refresh follows a push; the pushed row is selected when its list arrives. */
    public boolean pushedListRefreshPending = false;

    /**
     * The rows on screen; placeRows adds and removes rows here.
     */
    private ArrayObjectAdapter rowsAdapter;
    private ListRow urlBarRow;
    private ListRow pushedRow;
    private ListRow bookmarkRow;
    private ListRow historyRow;
    private ListRow downloadRow;
    private ListRow settingsRow;
    /**
     * Holds the loading card until the site list arrives; placeRows uses it only while
     * recommendedRows is empty.
     */
    private ListRow loadingRecommendedRow;
    /**
     * One row per site-list category, replaced as a whole by each showSiteList.
     */
    private List<ListRow> recommendedRows = new ArrayList<ListRow>();
    private SiteCardPresenter cardPresenter;

    /** The pushed URLs last fetched, for Add to Bookmarks. */
    private List<String> pushedUrls = new ArrayList<String>();
    /**
     * Counter behind the id of every Site card, so each card gets its own id across all rows.
     */
    private long nextSiteId = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHeadersState(HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(true);
        setHeaderPresenterSelector(new SinglePresenterSelector(new HeaderPresenter()));
        setBrowseTransitionListener(new BrowseTransitionListener() {
            @Override
            public void onHeadersTransitionStart(boolean withHeaders) {
                // Leaving the headers clears atTopLevel as soon as the transition starts, but
                // returning sets it only once the transition stops, so back does not count as top
                // level during the animation.
                if (!withHeaders) {
                    atTopLevel = false;
                }
            }

            @Override
            public void onHeadersTransitionStop(boolean withHeaders) {
                atTopLevel = withHeaders;
            }
        });

        cardPresenter = new SiteCardPresenter();
        // The URL bar row never goes through setItems; placeRows adds it on its first call because
        // it already has cards.
        urlBarRow = new ListRow(new HeaderItem(0, ""), new ArrayObjectAdapter(new MainCardPresenter()));
        ((ArrayObjectAdapter) urlBarRow.getAdapter()).addAll(0,
                Arrays.asList("Enter URL", "Push New Link", "Refresh Pushed List"));
        // Header ids 1 to 6 stay below the ids from 100 that showSiteList gives the category rows.
        pushedRow = newRow(1, R.string.tv_main_header_pushed_sites, cardPresenter);
        bookmarkRow = newRow(2, R.string.tv_main_header_bookmarks, cardPresenter);
        loadingRecommendedRow = newRow(3, R.string.tv_main_header_recommended_sites, cardPresenter);
        historyRow = newRow(4, R.string.tv_main_header_history, cardPresenter);
        downloadRow = newRow(5, R.string.tv_main_header_downloads, cardPresenter);
        settingsRow = newRow(6, R.string.tv_main_header_settings, cardPresenter);

        rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setAdapter(rowsAdapter);
        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                    RowPresenter.ViewHolder rowViewHolder, Row row) {
                onCardClicked(item);
            }
        });

        // Placeholder cards keep the pushed and recommended rows on screen until results arrive,
        // and clicking either one asks again.
        setItems(pushedRow, Arrays.asList("Loading..."));
        setItems(loadingRecommendedRow, Arrays.asList("Loading Suggested Sites..."));
        loadBookmarks();
        loadHistory();
        loadDownloads();
        updateSettingsRow();
        refreshPushedUrls();
        loadSiteList();

        // A puffin-feature://NAME link opens the card of that name, e.g. push_new_link.
        String feature = getActivity().getIntent().getStringExtra("feature");
        if (feature != null) {
            for (String card : new String[] {"Enter URL", "Push New Link", "Refresh Pushed List",
                    "Lock Now", "Internet Lock", "Ad Blocker", "Overscan Fix", "About"}) {
                // For example "Overscan Fix" becomes overscan_fix, and a match clicks the card
                // just as the user would.
                if (card.toLowerCase(Locale.US).replace(' ', '_').equals(feature)) {
                    onCardClicked(card);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The passcode screen asks for the code when the lock has engaged (it checks that itself).
        TVEnterPasscodeActivity.launch(getActivity(), 401);
    }

    private ListRow newRow(long id, int nameRes, Presenter presenter) {
        return new ListRow(new HeaderItem(id, getString(nameRes)), new ArrayObjectAdapter(presenter));
    }

    /**
     * Hands the site to the browser: the URL (or search words) as data, and where it came from
     * (pushed list or bookmarks) so the browsing menu can offer to delete or unbookmark it.
     */
    public void openSite(String urlOrQuery, String source) {
        Activity activity = getActivity();
        Intent result = new Intent();
        // Search words go in as the data too, since Uri.parse accepts any string.
        result.setData(Uri.parse(urlOrQuery));
        if ("pushed_site".equals(source)) {
            result.putExtra("FromPushedUrl", urlOrQuery);
        } else if ("bookmark".equals(source)) {
            result.putExtra("FromBookmarkedUrl", urlOrQuery);
        }
        // The result is set before finish so the caller receives it in onActivityResult.
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }

    /** Fetches the URLs other devices pushed for this device's token into the pushed row. */
    public void refreshPushedUrls() {
        // false leaves the list on the server, unlike the fetch behind Clear Pushed Sites.
        JicamaClient.getInstance().fetchUrls(false, new JicamaClient.OnResultCallback<List<String>>() {
            @Override
            public void onResult(List<String> urls) {
                showPushedUrls(urls);
            }

            @Override
            public void onError(String msg) {
                if (isAdded()) {
                    // On failure the row goes back to the Loading... card, whose click retries.
                    setItems(pushedRow, Arrays.asList("Loading..."));
                }
            }
        });
    }

    private void showPushedUrls(List<String> urls) {
        if (!isAdded()) {
            return;
        }
        // A copy is kept, so Add to Bookmarks works on the list that was shown.
        pushedUrls = new ArrayList<String>(urls);
        List<Object> items = new ArrayList<Object>();
        for (String url : urls) {
            items.add(site("pushed_site", null, url, null, null));
        }
        // An empty list offers pushing and refreshing; a non-empty one offers refreshing,
        // bookmarking and clearing after the site cards.
        if (urls.isEmpty()) {
            items.add("Push New Link");
            items.add("Refresh Pushed List");
        } else {
            items.add("Refresh Pushed List");
            items.add("Add to Bookmarks");
            items.add("Clear Pushed Sites");
        }
        setItems(pushedRow, items);
        // Only a refresh the user asked for moves the selection; the startup fetch leaves it where
        // it is.
        if (pushedListRefreshPending) {
            pushedListRefreshPending = false;
            setSelectedPosition(rowsAdapter.indexOf(pushedRow));
        }
    }

    /** Rebuilds the setting cards; Lock Now is offered only while a passcode is set. */
    public void updateSettingsRow() {
        List<Object> items = new ArrayList<Object>();
        if (InternetLock.hasPasscode()) {
            items.add("Lock Now");
        }
        items.addAll(Arrays.asList("Internet Lock", "Ad Blocker", "Overscan Fix", "About"));
        setItems(settingsRow, items);
    }

    /** Bookmarks are the slots 1..Count the browsing menu writes; a removed one is blank. */
    private void loadBookmarks() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int count = prefs.getInt("PuffinTV_TmpBookmark_Count", 0);
        List<Object> items = new ArrayList<Object>();
        // Slots are read from the highest down so the newest bookmark comes first; a count of 3
        // gives slots 3, 2, 1.
        for (int i = count; i >= 1; i--) {
            String url = prefs.getString("PuffinTV_TmpBookmark_Url_" + i, "");
            String title = prefs.getString("PuffinTV_TmpBookmark_Title_" + i, "");
            if (!url.isEmpty()) {
                // An empty stored title becomes null; Add to Bookmarks stores titles empty.
                items.add(site("bookmark", title.isEmpty() ? null : title, url, null, null));
            }
        }
        setItems(bookmarkRow, items);
    }

    private void loadHistory() {
        List<Object> items = new ArrayList<Object>();
        Cursor cursor = HistoryManager.queryHistories(HISTORY_LIMIT);
        try {
            while (cursor.moveToNext()) {
                items.add(site("history", cursor.getString(cursor.getColumnIndex("title")),
                        cursor.getString(cursor.getColumnIndex("url")), null, null));
            }
        } finally {
            cursor.close();
        }
        // The clear card is added only when there is something to clear, so an empty history
        // leaves the row empty and placeRows hides it.
        if (!items.isEmpty()) {
            items.add("Clear Recent History");
        }
        setItems(historyRow, items);
    }

    private void loadDownloads() {
        DownloadDatabase db = DownloadDatabase.getInstance(LemonUtilities.getApplicationContext());
        List<Object> items = new ArrayList<Object>();
        Cursor cursor = db.queryNotCanceled();
        try {
            while (cursor.moveToNext()) {
                // Column 0 of each row is taken as the download id, and ids without an item are
                // skipped.
                DownloadItem item = db.getDownloadItem(cursor.getLong(0));
                if (item != null) {
                    items.add(item);
                }
            }
        } finally {
            cursor.close();
        }
        if (!items.isEmpty()) {
            items.add("Clear Downloads");
        }
        setItems(downloadRow, items);
    }

    /** Asks the site list for this device's brand and country; each category becomes a row. */
    private void loadSiteList() {
        JicamaClient client = JicamaClient.getInstance();
        // The current time is passed in whole seconds.
        client.service.getSiteList(JicamaClient.getBrand(), JicamaClient.getCountry(),
                JicamaClient.getSiteListOverride(), System.currentTimeMillis() / 1000,
                new SiteListCallback(client, new JicamaClient.OnResultCallback<List<JicamaClient.SiteListCategoryData>>() {
                    @Override
                    public void onResult(List<JicamaClient.SiteListCategoryData> categories) {
                        showSiteList(categories);
                    }

                    @Override
                    public void onError(String msg) {
                        // The loading card stays; clicking it asks again.
                    }
                }));
    }

    private void showSiteList(List<JicamaClient.SiteListCategoryData> categories) {
        // A null list changes nothing, so the loading card stays.
        if (!isAdded() || categories == null) {
            return;
        }
        // placeRows only handles rows in its own order list, so without this removal the old
        // category rows would stay after a reload.
        for (ListRow row : recommendedRows) {
            rowsAdapter.remove(row);
        }
        recommendedRows.clear();
        // Category headers count up from 100; three categories get 100, 101 and 102.
        long id = 100;
        for (JicamaClient.SiteListCategoryData category : categories) {
            ListRow row = new ListRow(new HeaderItem(id++, category.category),
                    new ArrayObjectAdapter(cardPresenter));
            for (JicamaClient.SiteListCategoryItemData item : category.sites) {
                ((ArrayObjectAdapter) row.getAdapter()).add(
                        site(category.category, item.title, item.url, item.description, item.color));
            }
            recommendedRows.add(row);
        }
        // Once recommendedRows is non-empty the loading row is out of placeRows' order, so it is
        // removed here. With no categories, placeRows adds it back because it still has its card.
        rowsAdapter.remove(loadingRecommendedRow);
        placeRows();
    }

    private Site site(String category, String title, String url, String description, String color) {
        Site.Builder builder = new Site.Builder();
        builder.id = nextSiteId++;
        builder.category = category;
        builder.title = title;
        builder.siteUrl = url;
        builder.description = description;
        builder.bgColor = color;
        return builder.build();
    }

    /** Replaces a row's cards; a row without cards is taken off the screen. */
    private void setItems(ListRow row, List<?> items) {
        ArrayObjectAdapter adapter = (ArrayObjectAdapter) row.getAdapter();
        adapter.clear();
        adapter.addAll(0, items);
        placeRows();
    }

    /** Puts the rows that have cards on screen in their fixed order, keeping rows in place. */
    private void placeRows() {
        List<ListRow> order = new ArrayList<ListRow>();
        order.add(urlBarRow);
        order.add(pushedRow);
        order.add(bookmarkRow);
        if (recommendedRows.isEmpty()) {
            order.add(loadingRecommendedRow);
        } else {
            order.addAll(recommendedRows);
        }
        order.add(historyRow);
        order.add(downloadRow);
        order.add(settingsRow);
        // index counts only the rows on screen, so it is where a missing row belongs. For example,
        // with bookmarks empty, the URL bar is at 0, pushed at 1, and the loading or first
        // category row goes in at 2.
        int index = 0;
        for (ListRow row : order) {
            int at = rowsAdapter.indexOf(row);
            // A row is on screen exactly when its adapter has at least one card.
            boolean visible = row.getAdapter().size() > 0;
            if (visible && at < 0) {
                rowsAdapter.add(index, row);
            } else if (!visible && at >= 0) {
                rowsAdapter.remove(row);
            }
            if (visible) {
                index++;
            }
        }
    }

    private void onCardClicked(Object item) {
        Activity activity = getActivity();
        // A Site card carries its row's category, which openSite reads as the source, so only
        // pushed and bookmark cards add an extra.
        if (item instanceof Site) {
            Site site = (Site) item;
            openSite(site.siteUrl, site.category);
        } else if (item instanceof DownloadItem) {
            openDownload((DownloadItem) item);
        } else if ("Enter URL".equals(item)) {
            TVSearchActivity.launch(activity, null, true);
        } else if ("Push New Link".equals(item)) {
            TVPushURLPageActivity.start(activity);
        } else if ("Refresh Pushed List".equals(item) || "Loading...".equals(item)) {
            // The flag makes showPushedUrls select the pushed row when the list arrives.
            pushedListRefreshPending = true;
            refreshPushedUrls();
        } else if ("Loading Suggested Sites...".equals(item)) {
            loadSiteList();
        } else if ("Clear Pushed Sites".equals(item)) {
            // Fetching with delete empties the list on the server.
            JicamaClient.getInstance().fetchUrls(true, new JicamaClient.OnResultCallback<List<String>>() {
                @Override
                public void onResult(List<String> urls) {
                    showPushedUrls(new ArrayList<String>());
                }

                @Override
                public void onError(String msg) {
                }
            });
        } else if ("Add to Bookmarks".equals(item)) {
            // The row is rebuilt from the preferences just written.
            addPushedUrlsToBookmarks();
            loadBookmarks();
        } else if ("Clear Recent History".equals(item)) {
            HistoryManager.trimHistory();
            loadHistory();
        } else if ("Clear Downloads".equals(item)) {
            clearFinishedDownloads();
            loadDownloads();
        } else if ("Lock Now".equals(item)) {
            InternetLock.resetUsage();
            TVEnterPasscodeActivity.launch(activity, 401);
        } else if ("Internet Lock".equals(item)) {
            TVSettingsActivity.launchForResult(activity, 602);
        } else if ("Overscan Fix".equals(item)) {
            TVSettingsActivity.launchForResult(activity, 601);
        } else if ("Ad Blocker".equals(item)) {
            TVSettingsActivity.launchForResult(activity, 603);
        } else if ("About".equals(item)) {
            // About opens through openSite with a source that adds no extra.
            openSite(JicamaClient.getAboutUrl(), "About");
        }
    }

    /** Appends the pushed URLs not bookmarked yet, in the slots the browsing menu uses. */
    private void addPushedUrlsToBookmarks() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int count = prefs.getInt("PuffinTV_TmpBookmark_Count", 0);
        List<String> bookmarked = new ArrayList<String>();
        // Every slot is read, with blank ones as empty strings.
        for (int i = 1; i <= count; i++) {
            bookmarked.add(prefs.getString("PuffinTV_TmpBookmark_Url_" + i, ""));
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (String url : pushedUrls) {
            // For example, with a count of 3 and pushed URLs a and b where a is in slot 2, b goes
            // into slot 4 and the count becomes 4.
            if (!bookmarked.contains(url)) {
                count++;
                editor.putString("PuffinTV_TmpBookmark_Title_" + count, "");
                editor.putString("PuffinTV_TmpBookmark_Url_" + count, url);
                bookmarked.add(url);
                JicamaClient.getInstance().markOpened(url);
            }
        }
        editor.putInt("PuffinTV_TmpBookmark_Count", count);
        // commit writes before it returns, so the loadBookmarks call that follows sees the new
        // slots.
        editor.commit();
    }

    /** Drops finished and failed downloads from the list; running ones stay. */
    private void clearFinishedDownloads() {
        DownloadDatabase db = DownloadDatabase.getInstance(LemonUtilities.getApplicationContext());
        ArrayObjectAdapter adapter = (ArrayObjectAdapter) downloadRow.getAdapter();
        // Only downloads shown in the row are cleared; the instanceof check skips the text card.
        for (int i = 0; i < adapter.size(); i++) {
            if (adapter.get(i) instanceof DownloadItem) {
                long id = ((DownloadItem) adapter.get(i)).id;
                int state = db.getStateCode(id);
                // The state is read from the database at click time, since a download may have
                // finished after the row was built.
                if (state != DownloadDatabase.DownloadState.STATE_IN_PROGRESS
                        && state != DownloadDatabase.DownloadState.STATE_IN_PROGRESS_TO_CLOUD) {
                    db.deleteDownload(id);
                }
            }
        }
    }

    /** A finished download opens in the app that views its type, as its notification does. */
    private void openDownload(DownloadItem download) {
        DownloadDatabase db = DownloadDatabase.getInstance(LemonUtilities.getApplicationContext());
        // A click on an unfinished download does nothing.
        if (db.getStateCode(download.id) != DownloadDatabase.DownloadState.STATE_DONE) {
            return;
        }
        Activity activity = getActivity();
        Intent view = new Intent(Intent.ACTION_VIEW);
        // The file is shared through the app's FileProvider with read permission, and its MIME
        // type is guessed from the file name.
        view.setDataAndType(FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".fileprovider", new File(download.path)),
                URLConnection.guessContentTypeFromName(download.filename));
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(view);
        } catch (ActivityNotFoundException e) {
            // nothing on this device opens the file
        }
    }
}
