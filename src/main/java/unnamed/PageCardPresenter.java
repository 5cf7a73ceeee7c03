/*
 * Binds leanback cards for a tab list. A PuffinPage item shows that tab's title, URL host and
 * thumbnail, and the string "Close All Tabs" shows a card with a delete icon. Page cards are
 * registered through BusRegistry on bind and unregistered on unbind. While shown, their @Subscribe
 * onEvent can take TabThumbnail events and swap in a new thumbnail for their own page.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import com.fenvoro.lemonade.PuffinPage;
import com.fenvoro.puffinTV.YouTube.R;
import com.squareup.otto.Subscribe;

public final class PageCardPresenter extends Presenter
{
    @Override
    public final Presenter.ViewHolder onCreateViewHolder(ViewGroup parent)
    {
        PageCardView cardView = new PageCardView(parent.getContext());
        PageCardViewHolder holder = new PageCardViewHolder(cardView);
        holder.pageCard.setFocusable(true);
        holder.pageCard.setFocusableInTouchMode(true);
        return holder;
    }

    @Override
    public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item)
    {
        PageCardViewHolder holder = (PageCardViewHolder)viewHolder;

        if (item instanceof PuffinPage) {
            PuffinPage page = (PuffinPage)item;
            // onEvent compares against page, so page must be set before the card is registered
            // below.
            holder.pageCard.page = page;
            holder.pageCard.setTitleText(TabManager.getInstance().getTitle(page));
            // Only the host of the tab's URL is shown; its scheme, path and query are dropped.
            holder.pageCard.setContentText(Uri.parse(TabManager.getInstance().getUrl(page)).getHost());
            Bitmap bitmap = TabManager.getInstance().findTab(page).getThumbnail();
            holder.pageCard.setMainImage(new BitmapDrawable(holder.pageCard.getContext().getResources(), bitmap));
            Resources res = holder.pageCard.getContext().getResources();
            holder.pageCard.setMainImageDimensions(res.getDimensionPixelSize(R.dimen.pushed_card_width), res.getDimensionPixelSize(R.dimen.pushed_card_height));
            // Cards are recycled, so any padding left by a Close All Tabs binding is reset here.
            holder.pageCard.getMainImageView().setPadding(0, 0, 0, 0);
            BusRegistry.register(holder.pageCard);
        } else if (item instanceof String && item.equals("Close All Tabs")) {
            holder.pageCard.setTitleText(holder.pageCard.getContext().getString(R.string.tv_main_card_tab_list_close_all));
            holder.pageCard.setContentText("");

            holder.pageCard.getMainImageView().setImageResource(R.drawable.btn_delete);
            Resources res = holder.pageCard.getContext().getResources();
            int width = res.getDimensionPixelSize(R.dimen.pushed_card_width);
            int height = res.getDimensionPixelSize(R.dimen.pushed_card_height);
            holder.pageCard.setMainImageDimensions(width, height);
            // Centers the icon across the wider image area. With width 320 and height 180 px,
            // adjust is 70. A 30 dp margin at density 2.0 is 60 px, giving 130 px left and right
            // and 60 px top and bottom.
            int adjust = (width - height) / 2;
            int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, holder.pageCard.getMainImageView().getContext().getResources().getDisplayMetrics());
            holder.pageCard.getMainImageView().setPadding(adjust + margin, margin, adjust + margin, margin);
        }
    }

    @Override
    public final void onUnbindViewHolder(Presenter.ViewHolder viewHolder)
    {
        PageCardView cardView = (PageCardView)viewHolder.view;
        // Stops thumbnail events reaching a card that may next be bound to another item.
        BusRegistry.unregister(cardView);
        cardView.page = null;
    }

    static final class PageCardView extends SelectableImageCard {
        PuffinPage page;

        private int selectedColor = -1;
        private int defaultColor = -1;

        public PageCardView(Context context)
        {
            super(context);

            defaultColor = ColorUtils.getColor(context, R.color.default_background);
            selectedColor = ColorUtils.getColor(context, R.color.selected_background);
        }

        @Override
        public final void setSelected(boolean selected)
        {
            super.setSelected(selected);
            // Colors both the card and its info_field area, when the layout has one, so the text
            // area follows the selection state.
            int color = selected ? selectedColor : defaultColor;
            setBackgroundColor(color);
            final View view = findViewById(R.id.info_field);
            if (view != null) {
                view.setBackgroundColor(color);
            }
        }

        @Subscribe
        public final void onEvent(TabThumbnail thumbnail)
        {
            // Compares by reference, so only the exact PuffinPage bound to this card gets the new
            // thumbnail.
            if (page == thumbnail.tab.puffinPage) {
                setMainImage(new BitmapDrawable(getContext().getResources(), thumbnail.thumbnail));
            }
        }
    }

    static final class PageCardViewHolder extends Presenter.ViewHolder {
        PageCardView pageCard;

        public PageCardViewHolder(View view) {
            super(view);
            pageCard = (PageCardView)view;
        }
    }
}
