/*
 * Feeds a dropdown list whose row 0 is a caller-supplied header and whose other rows are keyword
 * TextViews. The keyword snapshot in items backs getItem, getCount and getView alike, and the
 * filter object reads the same snapshot.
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
 * Row 0 is the supplied header view. Later rows show keywords copied when the adapter is built, so
 * later refreshes do not reach an existing adapter.
 */
public final class SearchKeywordAdapter extends BaseAdapter implements Filterable {

    private final LayoutInflater inflater;
    /**
     * The one supplied instance is returned for position 0 whenever convertView is null; the
     * header is never inflated.
     */
    private View headerView;

    /**
     * Android runs performFiltering off the main thread, and it reads items, which only the
     * constructor assigns.
     */
    Filter filter = new Filter() {
        // Every item is returned whatever the constraint, and publishResults does nothing, so
        // typing never changes the rows.
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A clone, so the results list is separate from items.
            results.values = items.clone();
            results.count = items.size();
            return results;
        }

        public CharSequence convertResultToString(Object resultValue) {
            // Casts a result value to String; any other type would throw ClassCastException here.
            return (String) resultValue;
        }

        protected void publishResults(CharSequence constraint, FilterResults results) { }
    };

    private ArrayList<String> items;

    public SearchKeywordAdapter(Context context, View headerView) {
        inflater = LayoutInflater.from(context);
        this.headerView = headerView;
        //noinspection unchecked
        items = (ArrayList<String>) SearchSuggestion.getInstance().getKeywords().clone();
    }

    public int getItemViewType(int position) {
        // Type 0 is used only by the header.
        return position == 0 ? 0 : 1;
    }

    public int getViewTypeCount() {
        // Must stay equal to the number of type values returned above.
        return 2;
    }

    /**
     * Position 0 is the header and has no item; position p maps to items[p - 1].
     */
    public Object getItem(int position) {
        if (position == 0) {
            return null;
        }

        return items.get(position - 1);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so the header has id 0.
        return position;
    }

    /**
     * At most five keywords plus the header: 3 items give 4 rows, 10 give 6. With no items only
     * the header shows.
     */
    public int getCount() {
        if (items.isEmpty()) {
            return 1;
        }

        return Math.min(6, items.size() + 1);
    }

    public boolean isEnabled(int position) {
        // The header row cannot be clicked or selected.
        return position != 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // The separate view type for position 0 keeps a recycled keyword row from being passed in
        // for the header.
        if (convertView == null) {
            if (position == 0) {
                convertView = headerView;
            } else {
                // The row's root view is cast to TextView below, so the layout must be a TextView.
                convertView = inflater.inflate(R.layout.tv_search_suggestion_item, null);
            }
        }

        // Only keyword rows get text; the header view is returned unchanged.
        if (position != 0) {
            ((TextView) convertView).setText(items.get(position - 1));
        }

        return convertView;
    }

    public Filter getFilter() {
        // Always the same Filter instance.
        return filter;
    }
}
