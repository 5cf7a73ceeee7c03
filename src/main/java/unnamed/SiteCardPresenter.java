/*
 * Binds one card view type to three kinds of item: Site items become page cards, DownloadItem
 * items become download tiles, and fixed String labels become action or setting cards with an icon
 * and a title. onBindViewHolder first resets what a recycled card may still carry, then fills the
 * card through the matching branch, and only after that settles its size, since setting cards are
 * larger. A site card is drawn twice: at once as a drawn tile, and again if JicamaClient's Open
 * Graph fetch returns while the card still shows that URL. Each SiteCardView keeps boundUrl and
 * boundDownload, which the fetch callback, bus events and onUnbindViewHolder read or clear.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.Presenter;

import com.fenvoro.appTV.data.JicamaClient;
import com.fenvoro.appTV.model.Site;
import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.puffinTV.YouTube.R;
import com.squareup.otto.Subscribe;

/**
 * Presents sites, downloads and fixed-label action cards in one card view type, choosing the
 * branch by the item's runtime class.
 */
public class SiteCardPresenter extends Presenter {

    /**
     * Every holder gets a new SiteCardView; the kind of card it shows is decided on each bind, so
     * nothing here depends on the item.
     */
    @Override
    public final ViewHolder onCreateViewHolder(ViewGroup parent) {

        return new SiteCardViewHolder(parent.getContext());

    }

    /**
     * Order matters here: the default size is applied before the branches, the String branch reads
     * that size for its padding, and the setting size replaces it only after all branches have
     * run.
     */
    @Override
    public final void onBindViewHolder(Presenter.ViewHolder itemViewHolder, Object item) {

        final SiteCardViewHolder holder = (SiteCardViewHolder) itemViewHolder;
        final SiteCardView cardView = holder.cardView;

        // The default size is applied on every bind, because a recycled card may still have the
        // setting card size from its previous item.
        Resources res = cardView.getResources();
        int cardWidth = res.getDimensionPixelSize(R.dimen.card_width);
        int cardHeight = res.getDimensionPixelSize(R.dimen.card_height);
        cardView.setMainImageDimensions(cardWidth, cardHeight);

        // configCard is set by pushed sites and by the pushed-list and "Loading..." labels, and
        // settingCard by the setting labels; both are read only at the size check after the
        // branches.
        boolean configCard = false;
        boolean settingCard = false;

        // Holders are recycled, so the padding and badge from an earlier bind are reset before
        // each bind; only the String branch sets padding again.
        cardView.getMainImageView().setPadding(0, 0, 0, 0);
        cardView.setBadgeImage(null);

        if (item instanceof Site) {
            final Site site = (Site) item;

            // Set before the fetch below starts, so a result for this site passes the callback's
            // URL check while a result for an earlier site does not.
            cardView.setBoundUrl(site.siteUrl);

            // Only pushed sites get the badge; every other category keeps the null badge set
            // above.
            if (site.category.equals("pushed_site")) {
                configCard = true;
                Drawable badge = ColorUtils.getDrawable(LemonUtilities.getApplicationContext(), R.drawable.icon_pushed_site);
                cardView.setBadgeImage(badge);
            }

            // A null result gives no image URL, so this first pass always draws the letter tile
            // and shows the host or the URL as content text.
            cardView.bindSite(site, null);
            // Pushed sites, bookmarks and history are pages the user has, so their Open Graph data
            // is always fetched (or taken from the cache); recommended sites keep their letter
            // tile until the user has opened them (JicamaClient.markOpened).
            boolean onlyIfOpened = !(site.category.equals("pushed_site") || site.category.equals("bookmark") || site.category.equals("history"));
            JicamaClient.getInstance().fetchOpenGraphData(site.siteUrl, new JicamaClient.OnResultCallback() {
                @Override
                public void onResult(Object resultObject) {
                    // The result object is cast to PageOpenGraphData; any other type would throw
                    // ClassCastException inside the callback.
                    JicamaClient.PageOpenGraphData result = (JicamaClient.PageOpenGraphData) resultObject;
                    // The view may have been rebound or unbound before this callback arrives, so
                    // the result is applied only while the card still shows the same URL. Unbind
                    // sets boundUrl to "", which drops late results.
                    if (holder.cardView.boundUrl.equals(site.siteUrl)) {
                        // Second pass: an Open Graph image URL switches the card to a loaded
                        // image, and the Open Graph title is used only when the category's own
                        // title field was null.
                        cardView.bindSite(site, result);
                    }
                }

                // A failed fetch leaves the card as the first pass drew it.
                @Override
                public void onError(String error) {
                    // do nothing
                }
            }, onlyIfOpened);

        } else if (item instanceof DownloadItem) {

            // The webpage URL replaces boundUrl, so a pending Open Graph result for the site this
            // card showed before is dropped.
            DownloadItem download = (DownloadItem) item;
            cardView.setBoundUrl(download.webpage);
            cardView.bindDownload(download);

        } else if (item instanceof String) {
            // Action cards have no URL; the empty value also drops any pending result for a
            // previous site.
            cardView.setBoundUrl("");
            String stringItem = (String) item;
            // A single space counts as non-empty in setSelected, so a blank content row shows
            // while the card is selected; the two Loading labels replace it with real text.
            holder.cardView.setContentText(" ");
            holder.cardView.setCardType(BaseCardView.CARD_TYPE_INFO_UNDER);

            // Horizontal inset that narrows the image area toward a square, e.g. width 300 and
            // height 170 give 65 on each side.
            int padding = (cardWidth - cardHeight) / 2;

            // Labels must match exactly, including case and punctuation, e.g. "Loading" without
            // the dots matches nothing; compareTo returning 0 is the same test as equals here.
            if (stringItem.compareTo("Refresh Pushed List") == 0) {
                holder.cardView.setTitleText(cardView.getResources().getString(R.string.tv_main_card_refresh_pushed_list));
                holder.cardView.getMainImageView().setImageResource(R.drawable.icon_refresh);
                configCard = true;
            } else if (stringItem.compareTo("Push New Link") == 0) {
                holder.cardView.setTitleText(cardView.getResources().getString(R.string.tv_main_card_push_new_link));
                holder.cardView.getMainImageView().setImageResource(R.drawable.icon_add);
                configCard = true;
            } else if (stringItem.compareTo("Clear Pushed Sites") == 0) {
                String title = cardView.getResources().getString(R.string.tv_main_card_clear_push_list);
                holder.cardView.setTitleText(title);
                holder.cardView.getMainImageView().setImageResource(R.drawable.btn_delete);
                configCard = true;
            } else if (stringItem.compareTo("Add to Bookmarks") == 0) {
                String title = cardView.getResources().getString(R.string.tv_main_card_add_push_list_to_bookmarks);
                holder.cardView.setTitleText(title);
                holder.cardView.getMainImageView().setImageResource(R.drawable.icon_star);
                configCard = true;
            } else if (stringItem.compareTo("Loading...") == 0) {
                holder.cardView.setTitleText(cardView.getResources().getString(R.string.tv_main_card_loading));
                holder.cardView.setContentText(cardView.getResources().getString(R.string.tv_main_card_click_to_reload));
                holder.cardView.getMainImageView().setImageResource(R.drawable.icon_refresh);
                configCard = true;
            } else if (stringItem.compareTo("Loading Suggested Sites...") == 0) {
                holder.cardView.setTitleText(cardView.getResources().getString(R.string.tv_main_card_loading));
                holder.cardView.setContentText(cardView.getResources().getString(R.string.tv_main_card_click_to_reload));
                holder.cardView.getMainImageView().setImageResource(R.drawable.icon_refresh);
            } else if (stringItem.compareTo("Clear Recent History") == 0) {
                String title = cardView.getResources().getString(R.string.tv_main_card_clear_recent_history);
                holder.cardView.setTitleText(title);
                holder.cardView.getMainImageView().setImageResource(R.drawable.btn_delete);
            } else if (stringItem.compareTo("Clear Downloads") == 0) {
                String title = cardView.getResources().getString(R.string.tv_main_card_clear_download_items);
                holder.cardView.setTitleText(title);
                holder.cardView.getMainImageView().setImageResource(R.drawable.btn_delete);
            } else if (stringItem.compareTo("Lock Now") == 0) {
                // The five setting labels set only settingCard, which switches their cards to the
                // setting card size after this chain.
                settingCard = true;
                holder.cardView.setTitleText(cardView.getResources().getString(R.string.tv_main_card_lock_now));
                holder.cardView.getMainImageView().setImageResource(R.drawable.icon_lock_now);
            } else if (stringItem.compareTo("Internet Lock") == 0) {
                settingCard = true;
                holder.cardView.setTitleText(cardView.getResources().getString(R.string.tv_settings_internet_lock_title));
                holder.cardView.getMainImageView().setImageResource(R.drawable.icon_password);
            } else if (stringItem.compareTo("Ad Blocker") == 0) {
                settingCard = true;
                holder.cardView.setTitleText(cardView.getResources().getString(R.string.tv_settings_ad_blocker_title));
                holder.cardView.getMainImageView().setImageResource(R.drawable.icon_adblock);
            } else if (stringItem.compareTo("Overscan Fix") == 0) {
                settingCard = true;
                holder.cardView.setTitleText(cardView.getResources().getString(R.string.tv_settings_overscan_fix_title));
                holder.cardView.getMainImageView().setImageResource(R.drawable.icon_overscan);
            } else if (stringItem.compareTo("About") == 0) {
                settingCard = true;
                holder.cardView.setTitleText(cardView.getResources().getString(R.string.tv_main_card_about));
                holder.cardView.getMainImageView().setImageResource(R.drawable.icon_about);
            }


            // 15dp in pixels for the current density, e.g. 30px at density 2.0; it is added on
            // every side, on top of the horizontal inset.
            int smallPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    15,
                    holder.cardView.getMainImageView().getContext().getResources().getDisplayMetrics());
            // Left and right combine both insets, while top and bottom take only the dp inset,
            // e.g. 95, 30, 95, 30 with the numbers above. The horizontal inset comes from the
            // default size even on setting cards, which are resized only afterwards.
            holder.cardView.getMainImageView().setPadding(smallPadding + padding, smallPadding, smallPadding + padding, smallPadding);

        }

        // Setting cards switch to the setting card size; configCard wins if both flags are set.
        if (!configCard && settingCard) {
            // cardWidth and cardHeight are overwritten as well, so the pre-Lollipop layout params
            // below get the setting size.
            cardWidth = res.getDimensionPixelSize(R.dimen.setting_card_width);
            cardHeight = res.getDimensionPixelSize(R.dimen.setting_card_height);
            cardView.setMainImageDimensions(cardWidth, cardHeight);
        }

        // Below Lollipop the card size is also forced through the layout params, using whichever
        // width and height were chosen above.
        if (!LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            // The card's current params are edited and set back, which makes the parent lay the
            // card out again at this size.
            ViewGroup.LayoutParams lp = cardView.getLayoutParams();
            lp.width = cardWidth;
            lp.height = cardHeight;
            cardView.setLayoutParams(lp);
        }
    }

    @Override
    public final void onUnbindViewHolder(ViewHolder viewHolder) {
        // Clears what bind set up: images, the bus registration made by in-progress downloads, and
        // the bound URL that pending Open Graph callbacks check.
        SiteCardView cardView = (SiteCardView) viewHolder.view;
        cardView.setBadgeImage(null);
        // Drops the tile bitmap or loaded image, which a recycled card would otherwise keep
        // showing until its next bind draws a new one.
        cardView.setMainImage(null);
        BusRegistry.unregister(cardView);
        // With boundDownload null, a TransferStatus event that still arrives matches nothing and
        // redraws nothing.
        cardView.boundDownload = null;
        cardView.boundUrl = "";
    }

    /**
     * Keeps the view already cast to SiteCardView, so binds can use it directly.
     */
    static final class SiteCardViewHolder extends ViewHolder {
        SiteCardView cardView;

        public SiteCardViewHolder(Context context) {
            super(new SiteCardView(context));
            cardView = (SiteCardView) view;
            // Focusable in touch mode as well, so the card can take focus in either input mode.
            cardView.setFocusable(true);
            cardView.setFocusableInTouchMode(true);
            // Content text starts hidden; setSelected shows it only while selected and non-empty.
            cardView.findViewById(R.id.content_text).setVisibility(View.GONE);
            ((TextView) cardView.findViewById(R.id.content_text)).setTextColor(ColorUtils.getColor(context, R.color.text_blurred));
        }

    }

    /**
     * Image card that also remembers what it shows: boundUrl for the Open Graph check and
     * boundDownload for progress events. Both fields are package-visible, so the presenter sets
     * and clears them directly.
     */
    final static class SiteCardView extends SelectableImageCard {
        /**
         * Both colors stay -1 only until the constructor reads them from resources.
         */
        private int selectedColor = -1;
        private int defaultColor = -1;
        String boundUrl = "";
        /**
         * Set by bindDownload and cleared on unbind; onEvent matches event ids against it.
         */
        DownloadItem boundDownload = null;

        public SiteCardView(Context context) {
            super(context);
            defaultColor = ColorUtils.getColor(context, R.color.default_background);
            selectedColor = ColorUtils.getColor(context, R.color.selected_background);
            // Runs after both colors are read, so the first paint uses the default color and not
            // -1.
            updateBackground(false);

            final TextView titleText = (TextView) findViewById(R.id.title_text);
            final ImageView extraBadge = (ImageView) findViewById(R.id.extra_badge);
            final RelativeLayout.LayoutParams titleTextLayoutParams = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
            // The title ends where the extra badge starts, so long titles do not run under it.
            titleTextLayoutParams.addRule(RelativeLayout.START_OF, extraBadge.getId());
        }

        @Override
        public final void removeView(View child) {
            // Below API 21 the info field is never removed on its own request, and removing the
            // main image removes the info field too.
            if (!LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                View infoField = findViewById(R.id.info_field);
                if (child == infoField) {
                    // Do not remove. Keep the old info field.
                    return;
                }
                else if (child == findViewById(R.id.main_image) && infoField != null) {
                    // Remove both info field and image view.
                    super.removeView(infoField);
                }
            }
            // Every other case, and every removal from API 21 on, goes through unchanged.
            super.removeView(child);
        }

        /**
         * The card and its info field share one color, so the text area changes together with the
         * card on selection; the info field may be absent, hence the null check.
         */
        private void updateBackground(boolean selected) {
            int color = selected ? selectedColor : defaultColor;
            setBackgroundColor(color);
            View infoField = findViewById(R.id.info_field);
            if (infoField != null) {
                infoField.setBackgroundColor(color);
            }
        }

        @Override
        public final void setSelected(boolean selected) {
            // The background switches first, then the content text's visibility, and only after
            // that does the base card receive the new state.
            updateBackground(selected);
            TextView contentText = (TextView) findViewById(R.id.content_text);
            if (contentText != null) {
                if (selected) {
                    // An empty content text stays hidden even when selected.
                    if (contentText.getText().length() > 0) {
                        contentText.setVisibility(View.VISIBLE);
                    }
                } else {
                    contentText.setVisibility(View.GONE);
                }
            }
            super.setSelected(selected);
        }

        /**
         * Null becomes "", so boundUrl is never null when compared in the Open Graph callback.
         */
        public final void setBoundUrl(String url) {
            if (url == null) {
                boundUrl = "";
                return;
            }
            boundUrl = url;
        }

        /**
         * Draws each newline-separated row centered in the bitmap. Titles under 4 characters use
         * 32sp, 4 or 5 characters use 30sp, and longer ones use textSizeSp.
         */
        private void drawLetterTile(String title, Canvas canvas, Bitmap bitmap, float textSizeSp) {
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);

            float textSize = textSizeSp;

            // E.g. "W" uses 32sp, "Apple" uses 30sp, and "Google" uses the passed size, which is
            // 22sp at both call sites; newlines count toward the length.
            if (title.length() < 4) {
                textSize = 32;
            } else if (title.length() < 6) {
                textSize = 30;
            }

            // The size is converted from sp through the display metrics, so the font scale setting
            // changes the pixel size.
            textPaint.setTextSize(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP,
                    textSize,
                    getContext().getResources().getDisplayMetrics()));

            // Each row is trimmed and measured on its own below.
            String[] texts = title.split("\n");
            // offset that centers all rows vertically
            int multiRowsCenter = (int) ((texts.length - 1) * textPaint.getTextSize() / 2.0f);

            for (int index = 0; index < texts.length; index++) {
                String text = texts[index].trim();
                Rect bounds = new Rect();
                textPaint.getTextBounds(text, 0, text.length(), bounds);

                // Each row is centered horizontally by its own measured width, e.g. bitmap width
                // 300 and text width 100 give an x of 100.
                int x = (bitmap.getWidth() - bounds.width()) / 2;
                // y is the text baseline; adding half the text height moves a single row's glyph
                // box to the vertical middle.
                int y = (bitmap.getHeight() + bounds.height()) / 2 - multiRowsCenter + (int) (textPaint.getTextSize() * index);

                // E.g. bitmap height 170, glyph height 20 for both rows and two rows at 40px: the
                // offset is 20, and the baselines are 75 and 115, one text size apart.
                canvas.drawText(text, x, y, textPaint);
            }
        }

        /**
         * Shared by all cards and built once in the static block below; it stays null if that
         * construction fails.
         */
        private static SuffixParser suffixMatcher;
        private static final String LOGTAG = SiteCardPresenter.class.getCanonicalName();


        static {
            try {
                // If construction throws, suffixMatcher stays null and bindSite checks for that.
                suffixMatcher = new SuffixParser();
            } catch (Exception e) {
                // fail silently here, letter tiles fall back to the first host letter
            }
        }

        /**
         * Draws one site card: it picks a title and content text, then shows either the Open Graph
         * image or a drawn tile. The presenter calls it with null first and again from the fetch
         * callback.
         */
        public final void bindSite(Site site, JicamaClient.PageOpenGraphData result) {
            Uri u = Uri.parse(site.siteUrl);
            // Uri.getHost returns null for a URL without an authority, e.g. one written without a
            // scheme, which is why the title and letter code check for null.
            String hostString = u.getHost();

            // After the category choice below, the Open Graph title fills in only when no title
            // was found, with every run of spaces and line breaks turned into one space, e.g. "A
            // \n\n B " becomes "A B".
            String title = null;
            // Pushed, bookmark and history cards take the site title; every other category takes
            // the description.
            if (site.category.equals("pushed_site") || site.category.equals("bookmark") || site.category.equals("history")) {
                if (site.title != null)
                    title = site.title;
            } else if (site.description != null) {
                title = site.description;
            }

            // if no title from the site
            if (result != null && result.title != null && title == null)
                title = result.title.replaceAll("[ \n\r]+", " ").trim();

            if (title == null || title.length() == 0) {
                // Fallback order: last path segment, then host; the title can still be null when
                // the URL has neither.
                title = u.getLastPathSegment();
            }

            // if url root
            if (title == null || title.length() == 0) {
                title = hostString;
            }

            setCardType(CARD_TYPE_INFO_UNDER);
            setTitleText(title);

            // Pushed cards show the full URL under the title; all others show only the host, which
            // can be null.
            if (site.category.equals("pushed_site")) {
                setContentText(site.siteUrl);
            } else {
                setContentText(hostString);
            }

            String cardImageUrl = null;
            if (result != null)
                cardImageUrl = result.image;
            // Protocol-relative image URLs get an http: scheme; an empty URL counts as none.
            if (cardImageUrl != null && cardImageUrl.startsWith("//")) {
                cardImageUrl = "http:" + cardImageUrl;
            }
            // A null image URL selects the drawn tile below.
            if (cardImageUrl == null || cardImageUrl.length() == 0) {
                cardImageUrl = null;
            }

            new StringBuilder("url=").append(site.siteUrl).append(" title=").append(title).append(" cardImageUrl=")
                    .append(cardImageUrl).append(" result=").append(result);

            // The model check runs on every bind; when it matches, the card always gets the drawn
            // tile, even when an image URL exists.
            boolean noImageForBravia = LemonUtilities.matchesTvModel("BRAVIA");

            // remote card images are skipped on BRAVIA models
            if (cardImageUrl != null && !noImageForBravia && LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                // The image loads into the main image view with the shared options; on this path
                // no tile is drawn.
                ImageLoader.with(LemonUtilities.getApplicationContext())
                        .load(cardImageUrl)
                        .apply(ImageOptions.createOptions())
                        .into(getMainImageView());
            } else {
                Resources res = getContext().getResources();
                // A new tile bitmap is created on each bind, at the default card size.
                Bitmap bitmap = Bitmap.createBitmap(
                        res.getDimensionPixelSize(R.dimen.card_width),
                        res.getDimensionPixelSize(R.dimen.card_height),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);

                // "W" remains only when no title qualifies and the URL has no host.
                String letter = "W";
                // For other categories the whole title becomes the tile text, not just its first
                // letter.
                if (site.title != null && !site.category.equals("pushed_site") && !site.category.equals("bookmark") && !site.category.equals("history")) {
                    letter = site.title;
                } else if (hostString != null) {

                    if (suffixMatcher != null) {
                        // letter should be describing domain of site, exclude suffix
                        String nonASCIIHost = hostString.replaceAll("[^\\x00-\\x7F]", "");
                        // Non-ASCII characters are removed before the lookup, but the returned
                        // length is then cut from the original host.
                        int suffix = suffixMatcher.getSuffixLength(nonASCIIHost);

                        // Clamped so at least one host character survives the cut, e.g. host
                        // length 5 with suffix 5 becomes 4.
                        if (suffix >= hostString.length()) {
                            suffix = hostString.length() - 1;
                        }

                        // A negative suffix length falls back to the host's first letter.
                        if (suffix >= 0) {
                            // E.g. cutting 6 from "news.example.co.uk" leaves "news.example",
                            // whose last label "example" gives "E". A cut that leaves a trailing
                            // dot still works, because split drops trailing empty strings.
                            String strippedHostString = hostString.substring(0, hostString.length() - suffix);
                            String[] hostStringSplit = strippedHostString.split("\\.");
                            String filteredHostString = hostStringSplit[hostStringSplit.length - 1]; // make default to last sld

                            if (filteredHostString.equals("www")) {
                                String wwwRemoved = hostString.substring(hostString.indexOf("www") + 4);
                                filteredHostString = wwwRemoved.split("\\.")[0];
                            }
                            // An empty label keeps the default "W".
                            if (!filteredHostString.isEmpty()) {
                                letter = filteredHostString.substring(0, 1).toUpperCase();
                            }
                        } else {
                            letter = hostString.substring(0, 1).toUpperCase();
                        }
                    } else {
                        letter = hostString.substring(0, 1).toUpperCase();
                    }
                }


                Paint p = new Paint();
                int parsedColor;

                if (site.bgColor != null && site.bgColor.length() > 0) {
                    // Color.parseColor throws IllegalArgumentException for a string it cannot
                    // parse.
                    parsedColor = Color.parseColor(site.bgColor);
                } else {
                    // Any category other than bookmark or history uses the pushed color.
                    int id = R.color.tv_card_bg_pushed;
                    switch (site.category) {
                        case "bookmark":
                            id = R.color.tv_card_bg_bookmark;
                            break;
                        case "history":
                            id = R.color.tv_card_bg_history;
                            break;
                    }
                    parsedColor = getContext().getResources().getColor(id);
                }


                p.setColor(parsedColor);
                // The background fills the whole tile before the text is drawn over it.
                canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), p);

                // The 22sp size applies only to titles of six or more characters.
                drawLetterTile(letter, canvas, bitmap, 22);

                // The tile replaces whatever image the view held before.
                getMainImageView().setImageBitmap(bitmap);
            }
        }

        /**
         * Draws a download card: the filename as title, a tile colored by the state stored in
         * DownloadDatabase, and the source host as content text. onEvent calls it again on each
         * matching progress event.
         */
        public final void bindDownload(DownloadItem download) {
            boundDownload = download;
            setTitleText(download.filename);
            Uri uri = Uri.parse(download.webpage);
            // The host stays the content text for finished and all other states; in-progress
            // downloads replace it with the byte counts.
            String hostString = uri.getHost();

            String letter = download.filename;
            int splitIndex = download.filename.lastIndexOf(".");
            // Tile text is the extension, e.g. "report.pdf" gives "pdf"; with no dot or a trailing
            // dot the whole filename is used.
            if (!(splitIndex == -1 || splitIndex == download.filename.length() - 1)) {
                letter = download.filename.substring(splitIndex + 1);
            }

            Resources res = getContext().getResources();
            Bitmap bitmap = Bitmap.createBitmap(
                    res.getDimensionPixelSize(R.dimen.card_width),
                    res.getDimensionPixelSize(R.dimen.card_height),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            DownloadDatabase db = DownloadDatabase.getInstance(LemonUtilities.getApplicationContext());
            // The state is read from the database on each call; the card does not keep it.
            int code = db.getStateCode(download.id);
            // Finished downloads get a solid color with the extension as tile text.
            if (code == DownloadDatabase.DownloadState.STATE_DONE) {
                Paint p = new Paint();
                p.setColor(getContext().getResources().getColor(R.color.tv_card_bg_download_complete));
                canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), p);

            } else if (code == DownloadDatabase.DownloadState.STATE_IN_PROGRESS_TO_CLOUD ||
                    code == DownloadDatabase.DownloadState.STATE_IN_PROGRESS) {

                // E.g. 250 of 1000 gives 0.25: a quarter-width bar and the label "25%". A size not
                // known yet (zero) shows no progress.
                float progress = download.size > 0 ? (float) download.currentSize / (float) download.size : 0f;
                Paint p = new Paint();

                p.setColor(getContext().getResources().getColor(R.color.tv_card_bg_download_active_bg));
                canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), p);
                p.setColor(getContext().getResources().getColor(R.color.tv_card_bg_download_active));
                canvas.drawRect(0, 0, progress * bitmap.getWidth(), bitmap.getHeight(), p);

                // Rounded to a whole percent, e.g. 0.256 gives "26%"; this replaces the extension
                // as tile text.
                letter = String.format("%.0f%%", progress * 100);
                // The content text becomes the done and total sizes as formatted by ByteFormatter.
                hostString = String.format("%s / %s", ByteFormatter.formatBytes(download.currentSize), ByteFormatter.formatBytes(download.size));
                // Only in-progress downloads listen for transfer events, which call bindDownload
                // again; onUnbindViewHolder unregisters.
                BusRegistry.register(this);

            } else {
                // Every state code other than done and the two in-progress codes gets the failed
                // color.
                Paint p = new Paint();
                p.setColor(getContext().getResources().getColor(R.color.tv_card_bg_download_failed));
                canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), p);
            }

            // Short texts such as "pdf" or "25%" use the larger 32sp or 30sp sizes; 22sp applies
            // from six characters on.
            drawLetterTile(letter, canvas, bitmap, 22);

            getMainImageView().setImageBitmap(bitmap);

            setContentText(hostString);
        }

        /**
         * Otto delivers TransferStatus events to every registered card, and each card redraws only
         * when the event's id matches its boundDownload.
         */
        @Subscribe
        public final void onEvent(TransferStatus status) {
            // status.downloadId holds the download's row id, a long in decimal.
            if (boundDownload != null && boundDownload.id == Long.parseLong(status.downloadId)) {
                // status.progress is a percentage, e.g. size 2000 at 40 gives currentSize 800.
                boundDownload.currentSize = boundDownload.size * status.progress / 100;
                // The redraw rereads the state code, so a download that has finished switches to
                // the done color.
                bindDownload(boundDownload);
            }
        }

    }
}
