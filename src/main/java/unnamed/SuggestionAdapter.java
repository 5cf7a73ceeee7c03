/*
 * Builds suggestion rows for a typed query and shows them in an Android list. The filter's
 * performFiltering copies matching bookmarks from the default SharedPreferences, matching recent
 * history rows and the rows of two remote suggestion cursors into one MatrixCursor. publishResults
 * makes that cursor the adapter's cursor and closes the one it replaces. getItem turns a row back
 * into an object through suggestionFactory, and getView hands it to bindSuggestionView, which
 * fills the row view and tags it with the row's type. Every source cursor is closed once its rows
 * are copied, even when copying throws.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvoro.appTV.model.UrlSuggestion;
import com.fenvoro.puffinTV.YouTube.R;

import java.util.Locale;

/**
 * Suggestions for a typed query, for the search screen and the URL field. Its filter merges, in
 * this order, bookmarks, visited pages, the suggest service's phrases and the server's keywords
 * into one cursor of id, keyword, url and type, the columns UrlSuggestionCursorMapper reads.
 */
public final class SuggestionAdapter extends BaseAdapter implements Filterable {
    private static final String LOGTAG = SuggestionAdapter.class.getCanonicalName();

    /** At most this many bookmarks and this many visited pages match one query. */
    private static final int MAX_LOCAL_ROWS = 5;
    /** Visited pages searched for a match, newest first. */
    private static final int HISTORY_SCAN_LIMIT = 200;
    /** UrlEditText takes ids below 10 for the default list, so typed suggestions start here. */
    private static final int FIRST_ID = 10;

    /**
     * addRow fills these columns by position, so its value order must follow this array; getItemId
     * reads the id as column 0.
     */
    private static final String[] COLUMNS = {"_id", "suggest_keyword", "suggest_url", "suggest_type"};

    /**
     * Where a suggestion comes from. The value travels in the cursor's type column and in parcels.
     */
    public enum SuggestionType {
        BOOKMARK(1),
        HISTORY(2),
        GOOGLE_SUGGESTION(3),
        PUFFIN_SUGGESTION(4);

        public final int value;

        SuggestionType(int value) {
            this.value = value;
        }

        /** Returns null for a value no type has. */
        public static SuggestionType ofValue(int value) {
            // Linear scan over the four constants: 3 gives GOOGLE_SUGGESTION, while 0 or 5 gives
            // null.
            for (SuggestionType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    private final Context context;
    private final LayoutInflater inflater;

    /** The text to suggest for; filtering falls back to it when given no constraint. */
    public String query;
    /** The suggestions last published; its owner closes it when done. */
    public Cursor cursor;
    /**
     * Turns the cursor's current row into the object getItem returns; getView and getKeywordAt
     * cast that object to UrlSuggestion, so a replacement mapper must produce one.
     */
    public CursorMapper suggestionFactory = new UrlSuggestionCursorMapper();

    private final Filter filter = new Filter() {
        /**
         * Runs on the filter thread, because the remote sources are network calls.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A given constraint is trimmed, so "  " becomes empty and yields no rows; the query
            // fallback is used untrimmed.
            String text = constraint != null ? constraint.toString().trim() : query;
            MatrixCursor rows = new MatrixCursor(COLUMNS);
            // Null or empty text skips every source, so an empty cursor is published and the list
            // clears.
            if (text != null && !text.isEmpty()) {
                addBookmarks(rows, text);
                addHistories(rows, text);
                // The two remote calls run one after the other on this thread, so the slower one
                // delays publication of all rows.
                addRemote(rows, SearchSuggestions.querySuggestions(text), SuggestionType.GOOGLE_SUGGESTION);
                addRemote(rows, SearchSuggestion.getInstance().getSuggestionCursor(text),
                        SuggestionType.PUFFIN_SUGGESTION);
            }
            FilterResults results = new FilterResults();
            results.values = rows;
            results.count = rows.getCount();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The new cursor is installed before the old one is closed, so the adapter never reads
            // a closed cursor; the identity check keeps a republished cursor open.
            Cursor old = cursor;
            cursor = (Cursor) results.values;
            if (old != null && old != cursor) {
                old.close();
            }
            notifyDataSetChanged();
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // Gives the text for a picked item; anything that is not a UrlSuggestion becomes empty
            // text.
            return resultValue instanceof UrlSuggestion ? textOf((UrlSuggestion) resultValue) : "";
        }
    };

    public SuggestionAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    private static boolean matches(String value, String text) {
        // Case-insensitive substring test using Locale.ROOT so the device locale cannot change it;
        // "Example.COM" matches "ample", and a null value never matches.
        return value != null && value.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT));
    }

    private static void addRow(MatrixCursor rows, String keyword, String url, SuggestionType type) {
        // Ids run on from FIRST_ID by row count, so they are unique within one cursor whatever the
        // source: the first row gets 10, the third 12.
        rows.addRow(new Object[]{FIRST_ID + rows.getCount(), keyword, url, type.value});
    }

    /**
     * Bookmarks live in the slots 1..Count that the browser's bookmark action writes; a removed
     * bookmark leaves an empty slot.
     */
    private void addBookmarks(MatrixCursor rows, String text) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int count = prefs.getInt("PuffinTV_TmpBookmark_Count", 0);
        int added = 0;
        // The loop stops at the fifth match; with matches in slots 2, 4, 5, 6, 7 and 8 only slots
        // 2 to 7 become rows.
        for (int i = 1; i <= count && added < MAX_LOCAL_ROWS; i++) {
            // A missing key reads as empty, and an empty url marks a removed slot, which is
            // skipped even when its title matches.
            String url = prefs.getString("PuffinTV_TmpBookmark_Url_" + i, "");
            String title = prefs.getString("PuffinTV_TmpBookmark_Title_" + i, "");
            if (!url.isEmpty() && (matches(url, text) || matches(title, text))) {
                addRow(rows, title, url, SuggestionType.BOOKMARK);
                added++;
            }
        }
    }

    private static void addHistories(MatrixCursor rows, String text) {
        // Only the rows this query returns are scanned, so a matching page older than those is
        // never suggested.
        Cursor histories = HistoryManager.queryHistories(HISTORY_SCAN_LIMIT);
        try {
            int added = 0;
            // Columns follow HistoryDatabase.HISTORY_COLUMNS: id, title, url, created_at.
            while (histories.moveToNext() && added < MAX_LOCAL_ROWS) {
                String title = histories.getString(1);
                String url = histories.getString(2);
                if (matches(url, text) || matches(title, text)) {
                    addRow(rows, title, url, SuggestionType.HISTORY);
                    added++;
                }
            }
        } finally {
            // Closed in finally so an exception while reading a row still releases the cursor.
            histories.close();
        }
    }

    /**
     * The remote sources give rows of id, keyword and url; they are added with the given type.
     */
    private static void addRemote(MatrixCursor rows, Cursor source, SuggestionType type) {
        // This method takes over the source cursor and closes it in finally, after copying or on
        // an exception.
        try {
            while (source.moveToNext()) {
                String keyword = source.getString(1);
                // Rows without a keyword are dropped; a null or empty url is stored as is, and
                // textOf and bindSuggestionView treat it as no URL.
                if (keyword != null && !keyword.isEmpty()) {
                    addRow(rows, keyword, source.getString(2), type);
                }
            }
        } finally {
            source.close();
        }
    }

    /** A row stands for its URL, or for its keyword when it has no URL. */
    private static String textOf(UrlSuggestion suggestion) {
        // A row with keyword "news" and url "" gives "news"; the same keyword with a url gives the
        // url.
        return suggestion.url == null || suggestion.url.isEmpty() ? suggestion.keyword : suggestion.url;
    }

    @Override
    public int getCount() {
        // Until a filter result has been published, cursor is null and the list is empty.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public Object getItem(int position) {
        // moveToPosition returns false for a position out of range, so null comes back instead of
        // an exception; the call also moves the shared cursor that the next read depends on.
        if (cursor == null || !cursor.moveToPosition(position)) {
            return null;
        }
        return suggestionFactory.fromCursor(cursor);
    }

    @Override
    public long getItemId(int position) {
        if (cursor == null || !cursor.moveToPosition(position)) {
            return -1;
        }
        // This is the id addRow assigned, FIRST_ID plus the row's index.
        return cursor.getLong(0);
    }

    /**
     * The text the row at position enters: its URL, or its keyword when it has none.
     */
    public String getKeywordAt(int position) {
        UrlSuggestion suggestion = (UrlSuggestion) getItem(position);
        return suggestion == null ? "" : textOf(suggestion);
    }

    /**
     * Rows carry their SuggestionType as the view tag (set by bindSuggestionView), which the URL
     * field reads on a click.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled view is bound again in place; the layout must hold the text1, text2 and icon
        // views that bindSuggestionView looks up.
        if (view == null) {
            view = inflater.inflate(R.layout.tv_url_suggestion_item, parent, false);
        }
        UrlSuggestion suggestion = (UrlSuggestion) getItem(position);
        // A position with no row leaves the view as inflated or as last bound, old tag included.
        if (suggestion != null) {
            bindSuggestionView(view, suggestion);
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Fills a tv_url_suggestion_item view: the keyword or title, the URL below it (hidden when
     * there is none) and an icon for bookmarks and phrase suggestions. The type becomes the tag.
     */
    public static void bindSuggestionView(View view, UrlSuggestion suggestion) {
        TextView keywordView = (TextView) view.findViewById(android.R.id.text1);
        TextView urlView = (TextView) view.findViewById(android.R.id.text2);
        ImageView typeView = (ImageView) view.findViewById(android.R.id.icon);

        boolean hasUrl = suggestion.url != null && !suggestion.url.isEmpty();
        boolean hasKeyword = suggestion.keyword != null && !suggestion.keyword.isEmpty();
        // With no keyword the URL takes the main line, and the second line is hidden so the URL is
        // not shown twice; a history row with a null title shows only its URL.
        keywordView.setText(hasKeyword ? suggestion.keyword : suggestion.url);
        urlView.setText(hasUrl ? suggestion.url : "");
        urlView.setVisibility(hasUrl && hasKeyword ? View.VISIBLE : View.GONE);

        // Any type other than BOOKMARK and HISTORY, null included, gets the search icon; HISTORY
        // uses INVISIBLE rather than GONE, so the icon keeps its space in the layout.
        if (suggestion.suggestType == SuggestionType.BOOKMARK) {
            typeView.setImageResource(R.drawable.icon_star);
            typeView.setVisibility(View.VISIBLE);
        } else if (suggestion.suggestType == SuggestionType.HISTORY) {
            typeView.setVisibility(View.INVISIBLE);
        } else {
            typeView.setImageResource(R.drawable.icon_tv_search);
            typeView.setVisibility(View.VISIBLE);
        }
        view.setTag(suggestion.suggestType);
    }
}
