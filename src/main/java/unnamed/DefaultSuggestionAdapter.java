/*
 * Shows an optional header row and then at most five keywords, copied from SearchSuggestion when
 * the adapter is built. Positions are offset by headerRows: with a header, position 0 is the
 * header and position 3 shows items.get(2); without one, positions map directly. The filter
 * ignores the typed text and only asks the list to redraw.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.fenvoro.puffinTV.YouTube.R;

import java.util.ArrayList;

/**
 * The URL field's list for empty text: the server's ranked keywords, copied when the adapter is
 * built, after an optional header row. Like SearchKeywordAdapter, but the header may be null, as the
 * URL field passes it; ids are positions, so they stay below 10.
 */
public final class DefaultSuggestionAdapter extends BaseAdapter implements Filterable {
    private static final String LOGTAG = DefaultSuggestionAdapter.class.getCanonicalName();

    /** Keywords shown at most. */
    private static final int MAX_KEYWORDS = 5;

    private final LayoutInflater inflater;
    private final View headerView;
    private final ArrayList<String> items;

    /** Typing does not change this list, so the filter returns it unchanged. */
    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // count comes from getCount, so it includes the header row.
            results.values = items;
            results.count = getCount();
            return results;
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // A chosen keyword becomes the field's text; the header's null item becomes empty
            // text.
            return resultValue == null ? "" : (String) resultValue;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            notifyDataSetChanged();
        }
    };

    public DefaultSuggestionAdapter(Context context, View headerView) {
        inflater = LayoutInflater.from(context);
        this.headerView = headerView;
        // A copy, so later keyword updates show only in a newly built adapter.
        items = new ArrayList<>(SearchSuggestion.getInstance().getKeywords());
    }

    private int headerRows() {
        return headerView == null ? 0 : 1;
    }

    @Override
    public int getCount() {
        // For example a header and 8 keywords give 1 + 5 = 6 rows; no header and no keywords give
        // 0.
        return headerRows() + Math.min(MAX_KEYWORDS, items.size());
    }

    /** The header row has no item. */
    @Override
    public Object getItem(int position) {
        return position < headerRows() ? null : items.get(position - headerRows());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // The header row cannot be clicked or selected as a suggestion.
        return position >= headerRows();
    }

    @Override
    public int getItemViewType(int position) {
        // Separate types keep recycling apart, so a keyword row's convertView is always a TextView
        // from another keyword row.
        return position < headerRows() ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < headerRows()) {
            // The same header view is returned each time, and convertView is ignored for it.
            return headerView;
        }
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) inflater.inflate(R.layout.tv_search_suggestion_item, parent, false);
        }
        view.setText((String) getItem(position));
        return view;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }
}
