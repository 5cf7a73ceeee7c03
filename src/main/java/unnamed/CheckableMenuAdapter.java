/*
 * Supplies popup menu rows from parallel arrays indexed by position: labels give the text, enabled
 * flags decide whether a row is usable, and styles decide a disabled row's colour. Enabled rows
 * are returned as the inflated CheckedTextView itself. Disabled rows are greyed, given a
 * transparent check mark and wrapped in a new vertical LinearLayout with divider lines. The
 * enabled and style arrays must be at least as long as labels, which alone sets the count.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

//
// Adapter for popup menu items.
// Supports disabled or styled text.
//
public final class CheckableMenuAdapter extends BaseAdapter {

  /**
   * Parallel arrays: entry i of each describes row i.
   */
  private final String[] labels;
  private final boolean[] enabledFlags;
  private final int[] itemStyles;
  private final LayoutInflater inflater;
  private final boolean showCheckMarks;

  private Context mContext;

  public CheckableMenuAdapter(Context context, String[] labels,
      boolean[] enables, int[] styles, boolean showCheckMarks) {
    this.labels = labels;
    this.enabledFlags = enables;
    this.itemStyles = styles;
    inflater = LayoutInflater.from(context);
    this.showCheckMarks = showCheckMarks;

    mContext = context;
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getCount() {
    return labels.length;
  }

  @Override
  public boolean isEnabled(int position) {
    return enabledFlags[position];
  }

  @Override
  public boolean areAllItemsEnabled() {
    // Returning false makes the list ask isEnabled for each row, so disabled rows cannot be
    // selected.
    return false;
  }

  @Override
  public int getViewTypeCount() {
    return 2; // disabled, enabled
  }

  @Override
  public int getItemViewType(int position) {
    // Disabled rows report ITEM_VIEW_TYPE_IGNORE, so the list does not recycle them; they come
    // back as a LinearLayout wrapper, which getView could not cast to CheckedTextView.
    return enabledFlags[position] ? 1 : AdapterView.ITEM_VIEW_TYPE_IGNORE;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = inflater.inflate(AppResources.Layout.popup_menu_item, null);
    }
    CheckedTextView textView = (CheckedTextView)convertView;

    textView.setText(labels[position]);

    if (showCheckMarks) {
      textView.setCheckMarkDrawable(AppResources.Drawable.btn_check);
    }

    if (!enabledFlags[position]) {
      LinearLayout linearLayout = new LinearLayout(mContext);
      linearLayout.setOrientation(LinearLayout.VERTICAL);

      // Divider above every disabled row except the first; with three rows, a disabled row 1 gets
      // lines above and below, row 0 only below, row 2 only above.
      if (position > 0) {
        View line = new View(mContext);
        line.setBackgroundResource(AppResources.Drawable.divider_horizontal_bright);
        linearLayout.addView(line);
      }

      textView.setEnabled(false);
      textView.setCheckMarkDrawable(AppResources.Drawable.transparent);
      // items of style 2 keep their text color
      if (itemStyles[position] != 2)
        textView.setTextColor(Color.GRAY);

      linearLayout.addView(convertView);

      if (position < this.getCount() - 1) {
        View line = new View(mContext);
        line.setBackgroundResource(AppResources.Drawable.divider_horizontal_bright);
        linearLayout.addView(line);
      }

      return linearLayout;
    }
    else {
      return convertView;
    }
  }
}
