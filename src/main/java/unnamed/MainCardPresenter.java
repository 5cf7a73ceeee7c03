/*
 * Leanback presenter that renders string items as single-button cards. Three known labels get a
 * drawable icon and string resource text, with the URL entry card fixed at 294 dp wide; any other
 * string is shown as is, with no icon and a wrapped width. Each view holder wraps one
 * UrlBarCardView, whose showCard scales the icon, sizes the button and copies that size into
 * viewWidth and viewHeight. The card forwards click and focus listeners to its inner button.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.leanback.widget.Presenter;

import com.fenvoro.puffinTV.YouTube.R;

public final class MainCardPresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        UrlBarCardView cardView = new UrlBarCardView(parent.getContext());
        return new CardViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        Resources res =  ((CardViewHolder) viewHolder).cardView.getContext().getResources();
        // Items that are not strings leave the card showing whatever was last bound to it.
        if (item instanceof String) {
            String label = (String) item;
            if (label.equals("Enter URL")) {
                Drawable icon = res.getDrawable(R.drawable.icon_tv_search);
                String content = res.getString(R.string.tv_hint_search_or_enter_url);
                ((CardViewHolder) viewHolder).cardView.showCard(content, icon, 294);
            } else if (label.equals("Push New Link")) {
                Drawable icon = res.getDrawable(R.drawable.icon_add);
                String content = res.getString(R.string.tv_main_card_push_new_link);
                ((CardViewHolder) viewHolder).cardView.showCard(content, icon, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else if (label.equals("Refresh Pushed List")) {
                Drawable icon = res.getDrawable(R.drawable.icon_refresh);
                String content = res.getString(R.string.tv_main_card_refresh_pushed_list);
                ((CardViewHolder) viewHolder).cardView.showCard(content, icon, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                ((CardViewHolder) viewHolder).cardView.showCard(label, null, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }

    static final class CardViewHolder extends ViewHolder {
        UrlBarCardView cardView;

        public CardViewHolder(View view) {
            super(view);
            // The cast means this holder only accepts UrlBarCardView instances.
            cardView = (UrlBarCardView) view;
        }
    }

    static final class UrlBarCardView extends SelectableBaseCard {
        private Button urlButton;

        public UrlBarCardView(Context context) {
            super(context);
            setBackgroundColor(Color.TRANSPARENT);
            setBackground(null);

            LayoutInflater layoutInflater = LayoutInflater.from(context);
            // Inflated with no parent, so the inflater gives the button no layout params of its
            // own.
            urlButton = (Button) layoutInflater.inflate(R.layout.tv_url_bar, null);
            setRootView(urlButton);
        }

        @Override
        public void setOnFocusChangeListener(View.OnFocusChangeListener l) {
            super.setOnFocusChangeListener(l);
            // Setting the listener on both the card and its button means focus changes reported by
            // either reach the same listener.
            urlButton.setOnFocusChangeListener(l);
        }

        @Override
        public void setOnClickListener(View.OnClickListener l) {
            super.setOnClickListener(l);
            urlButton.setOnClickListener(l);
        }

        public void showCard(String content, Drawable icon, int width) {
            urlButton.setText(content);

            Drawable d = null;
            if (icon != null) {
                // Any non-null icon must be a BitmapDrawable or this cast throws; the bitmap is
                // scaled to 48 by 48 pixels without filtering.
                Bitmap iconBitmap = ((BitmapDrawable) icon).getBitmap();
                Bitmap bitmapResized = Bitmap.createScaledBitmap(iconBitmap, 48, 48, false);
                d = new BitmapDrawable(getResources(), bitmapResized);
            }
            urlButton.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);

            Resources r = getResources();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) urlButton.getLayoutParams();
            // WRAP_CONTENT is a negative constant and is passed through as is; any other width is
            // read as dp, so 294 at density 2.0 becomes 588 px.
            if (width == ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParams.width = width;
            else
                layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, r.getDisplayMetrics());
            // Height is always 48 dp, for example 96 px at density 2.0.
            layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, r.getDisplayMetrics());
            urlButton.setLayoutParams(layoutParams);
            // viewWidth and viewHeight receive pixel sizes, or the WRAP_CONTENT constant when the
            // width wraps.
            viewWidth = layoutParams.width;
            viewHeight = layoutParams.height;
        }
    }

}
