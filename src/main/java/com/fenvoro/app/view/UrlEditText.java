/*
 * Address field whose suggestion dropdown is kept open: empty text shows defaultAdapter, any other
 * text shows suggestionAdapter queried with that text. Filtering is allowed at any length, so the
 * dropdown also shows with no text at all. Results leave over BusRegistry: a StringHolder with the
 * URL to open on an item click or on Enter or DPAD center, an empty StringHolder on Back to leave
 * editing, and an IntPair for every selection change. An item click also reports a "uevent" to
 * BrowserClient.wsl, labelled by the kind of suggestion picked.
 */
package com.fenvoro.app.view;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.fenvoro.lemonade.BrowserClient;
import com.fenvoro.lemonade.LemonUtilities;

import unnamed.BusRegistry;
import unnamed.DefaultSuggestionAdapter;
import unnamed.IntPair;
import unnamed.StringHolder;
import unnamed.SuggestionAdapter;

public class UrlEditText extends AutoCompleteTextView {
    private static final String LOGTAG = UrlEditText.class.getCanonicalName();

    private SuggestionAdapter suggestionAdapter;
    private DefaultSuggestionAdapter defaultAdapter;

    /**
     * Checked by the posted re-show so a dismissed dropdown is not reopened once this is true.
     */
    private boolean mDestroyed = false;

    public UrlEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDropDownBackgroundDrawable(null);

        // setOnDismissListener exists only from API 17, so older systems get no automatic re-show.
        if (LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            // re-show the dropdown list whenever it gets dismissed
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Posting runs the re-show after the dismissal has finished rather than inside
                    // it.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (mDestroyed)
                                return;

                            showDropDown();
                        }
                    });
                }
            });
        }

        suggestionAdapter = new SuggestionAdapter(getContext());
        defaultAdapter = new DefaultSuggestionAdapter(
                getContext(),
                null
        );

        // The first adapter follows any text already present, such as text set from the layout
        // attributes.
        if (getText().length() > 0) {
            setAdapter(suggestionAdapter);
        } else {
            setAdapter(defaultAdapter);
        }

        // show once attached: the popup needs the window token, which the view only has then
        post(this::showDropDown);

        this.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(
                            CharSequence charSequence,
                            int i,
                            int i1,
                            int i2
                    ) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // The query is set before the adapter is reassigned, so the new adapter
                        // works from the current text; the adapter is reassigned on every change,
                        // even when it stays the same.
                        suggestionAdapter.query = charSequence.toString();
                        if (getText().length() > 0) {
                            setAdapter(suggestionAdapter);
                        } else {
                            setAdapter(defaultAdapter);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                }
        );

        this.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            AdapterView<?> adapterView,
                            View view,
                            int i,
                            long id
                    ) {
                        // AutoCompleteTextView has already replaced the text with the chosen item
                        // by the time this runs, so url is the picked suggestion.
                        String url = getText().toString();
                        // Ids of 10 or more are labelled by the SuggestionType tag on the row
                        // view; lower ids all get one fixed label.
                        if (id >= 10L) {
                            SuggestionAdapter.SuggestionType type
                                    = (SuggestionAdapter.SuggestionType) view.getTag();
                            switch (type) {
                                case BOOKMARK:
                                    BrowserClient.getInstance().wsl(
                                            "uevent",
                                            "Url_Bookmark" + "\t" + url
                                    );
                                    break;
                                case HISTORY:
                                    BrowserClient.getInstance().wsl(
                                            "uevent",
                                            "Url_History" + "\t" + url
                                    );
                                    break;
                                case GOOGLE_SUGGESTION:
                                    BrowserClient.getInstance().wsl(
                                            "uevent",
                                            "Url_SearchSuggestion_Google" + "\t" + url
                                    );
                                    break;
                                case PUFFIN_SUGGESTION:
                                    BrowserClient.getInstance().wsl(
                                            "uevent",
                                            "Url_SearchSuggestion_NP" + "\t" + url
                                    );
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            BrowserClient.getInstance().wsl(
                                    "uevent",
                                    "Url_SearchSuggestion_NP_Twitter_Video" + "\t" + url
                            );
                        }
                        // The URL is posted after logging, whichever label was used.
                        BusRegistry.post(new StringHolder(url));
                    }
                }
        );
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        // forward selection info to activity
        BusRegistry.post(new IntPair(selStart, selEnd));
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Handled before the IME so the keyboard cannot consume Back; the press and the release
        // both return true, but only the release posts.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Both the press and the release are taken; one Back leaves editing once.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                BusRegistry.post(new StringHolder(""));    // go out of editing
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            final String url;
            int selected = getListSelection();
            // -1 means no dropdown row is highlighted, so the typed text is used; otherwise the
            // highlighted row's display string is used.
            if (selected < 0) {
                url = getText().toString();
            } else {
                url = convertSelectionToString(getAdapter().getItem(selected)).toString();
            }
            BusRegistry.post(new StringHolder(url));
        } else {
            // Every other key keeps the default handling.
            return super.onKeyUp(keyCode, event);
        }

        return true;
    }

    @Override
    public boolean enoughToFilter() {
        // Always true, so even empty text filters and defaultAdapter's rows appear.
        return true;
    }

    @Override
    public int getThreshold() {
        // A threshold of 0 goes with enoughToFilter: no minimum number of typed characters.
        return 0;
    }

}
