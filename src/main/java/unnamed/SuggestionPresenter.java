/*
 * Binds search suggestions into reusable cards that each own two prebuilt children: a URL
 * suggestion layout and a plain text view. Binding attaches the child that fits the item, detaches
 * the other and sizes it with setRootViewSized. Unbinding detaches both. The children are not
 * focusable, so focus lands on the card, which mirrors its focus onto the attached child as
 * selected state.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.fenvoro.appTV.model.UrlSuggestion;
import com.fenvoro.puffinTV.YouTube.R;

public final class SuggestionPresenter extends Presenter
{
    @Override
    public final Presenter.ViewHolder onCreateViewHolder(ViewGroup parent)
    {
        SuggestionItemView itemView = new SuggestionItemView(parent.getContext());
        return new SuggestionViewHolder(itemView);
    }

    @Override
    public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item)
    {
        SuggestionViewHolder holder = (SuggestionViewHolder)viewHolder;

        // Items that are not a UrlSuggestion are shown as text through toString, with null shown
        // as (null).
        if (item instanceof UrlSuggestion) {
            SuggestionItemView itemView = holder.itemView;
            UrlSuggestion suggestion = (UrlSuggestion)item;
            SuggestionAdapter.bindSuggestionView(itemView.urlSuggestionView, suggestion);
            itemView.removeView(itemView.searchSuggestionView);
            Resources res = itemView.getContext().getResources();
            // addView inside setRootViewSized throws if the child already has a parent. This
            // relies on unbind having detached both children before the card is bound again.
            itemView.setRootViewSized(itemView.urlSuggestionView,
                    res.getDimensionPixelSize(R.dimen.search_suggestion_item_width),
                    res.getDimensionPixelSize(R.dimen.search_suggestion_item_height));
            // A recycled card may already hold focus, so the new child takes the current state at
            // once rather than waiting for a focus change.
            itemView.refreshSelection();
        } else {
            SuggestionItemView itemView = holder.itemView;
            String text = item == null ? "(null)" : item.toString();
            itemView.searchSuggestionView.setText(text);
            itemView.removeView(itemView.urlSuggestionView);
            Resources res = itemView.getContext().getResources();
            itemView.setRootViewSized(itemView.searchSuggestionView,
                    res.getDimensionPixelSize(R.dimen.search_suggestion_item_width),
                    res.getDimensionPixelSize(R.dimen.search_suggestion_item_height));
            itemView.refreshSelection();
        }

        // The cast requires the card's layout params to be FrameLayout.LayoutParams at bind time.
        // Width and height repeat the child's size, and the left margin spaces the cards.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)holder.itemView.getLayoutParams();
        Resources res = holder.itemView.getContext().getResources();
        lp.width = res.getDimensionPixelSize(R.dimen.search_suggestion_item_width);
        lp.height = res.getDimensionPixelSize(R.dimen.search_suggestion_item_height);
        lp.leftMargin = res.getDimensionPixelSize(R.dimen.search_suggestion_item_left_margin);
        holder.itemView.setLayoutParams(lp);
    }

    @Override
    public final void onUnbindViewHolder(Presenter.ViewHolder viewHolder)
    {
        SuggestionItemView itemView = (SuggestionItemView)viewHolder.view;
        itemView.removeView(itemView.urlSuggestionView);
        itemView.removeView(itemView.searchSuggestionView);
    }

    static final class SuggestionViewHolder extends Presenter.ViewHolder {
        SuggestionItemView itemView;

        public SuggestionViewHolder(View view) {
            super(view);
            itemView = (SuggestionItemView)view;
        }
    }

    static final class SuggestionItemView extends SelectableBaseCard {
        View urlSuggestionView;
        TextView searchSuggestionView;

        public SuggestionItemView(Context context)
        {
            super(context);

            setBackground(null);
            setBackgroundColor(Color.TRANSPARENT);

            LayoutInflater inflater = LayoutInflater.from(context);

            urlSuggestionView = inflater.inflate(R.layout.tv_url_suggestion_item, null);
            searchSuggestionView = (TextView)inflater.inflate(R.layout.tv_search_suggestion_item, null);

            // Keeping the children out of focus leaves the card as the only focus target; its
            // listener below drives their selected state.
            urlSuggestionView.setFocusable(false);
            urlSuggestionView.setFocusableInTouchMode(false);

            searchSuggestionView.setFocusable(false);
            searchSuggestionView.setFocusableInTouchMode(false);

            setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public final void onFocusChange(View view, boolean focused) {
                    setChildSelected(focused);
                }
            });
        }

        @Override
        public final void setSelected(boolean selected)
        {
            super.setSelected(selected);
        }

        final void refreshSelection()
        {
            setChildSelected(hasFocus());
        }

        // Mirrors the selection state onto whichever child view is attached
        private void setChildSelected(boolean selected)
        {
            // Only one child is attached after a bind; with neither attached, as after unbind,
            // nothing changes.
            if (urlSuggestionView.getParent() != null) {
                urlSuggestionView.setSelected(selected);
            } else if (searchSuggestionView.getParent() != null) {
                searchSuggestionView.setSelected(selected);
            }
        }
    }
}
