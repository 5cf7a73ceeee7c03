/*
 * Runs the leanback search screen: it shows the typed query and matching suggestions as rows and
 * returns the chosen one to the calling activity. An empty query uses searchAdapter, any other
 * uses suggestionAdapter; setQuery switches between them and runs the chosen adapter's filter.
 * Filter completion and adapter data changes, the latter posted through AdapterObserver, both call
 * updateSuggestions, which rebuilds rowsAdapter and offers completions to the input method. Focus
 * timestamps let clicks and the host's back key be ignored right after the editor loses focus, and
 * the speech callback chooses between dismissing the keyboard, focusing the editor and launching a
 * recognizer answered in onActivityResult.
 */
package com.fenvoro.appTV.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import androidx.leanback.app.SearchSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SearchBar;
import androidx.leanback.widget.SearchEditText;
import androidx.leanback.widget.SpeechOrbView;
import androidx.leanback.widget.SpeechRecognitionCallback;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.fenvoro.app.LemonActivity;
import com.fenvoro.appTV.model.UrlSuggestion;
import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.puffinTV.YouTube.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import unnamed.BusRegistry;
import unnamed.InternetLock;
import unnamed.RowListPresenter;
import unnamed.SearchKeywordAdapter;
import unnamed.SuggestionAdapter;
import unnamed.SuggestionPresenter;
import unnamed.TVSearchFragmentBase;

public class TVSearchFragment extends TVSearchFragmentBase implements Filter.FilterListener, SearchSupportFragment.SearchResultProvider {
    private static final String LOGTAG = TVSearchFragment.class.getCanonicalName();

    /**
     * Time the editor last lost focus, reset to 0 while it holds focus; read by
     * isSearchTextEditorJustLostFocus.
     */
    private long lastLostFocusTime = 0;
    private long lastGetFocusTime = 0;

    private ArrayObjectAdapter rowsAdapter;
    private ListAdapter adapter;
    private Filter filter;

    private SuggestionAdapter suggestionAdapter;
    private SearchKeywordAdapter searchAdapter;

    private SpeechOrbView speechOrbView;
    private View.OnFocusChangeListener speechOrbFocusListener;
    /**
     * True after a URL-bar launch until the first speech-button press turns into focusing the
     * editor.
     */
    private boolean openedFromUrlBar;

    private View.OnFocusChangeListener searchEditFocusListener;

    private Handler mHandler = new Handler();

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        searchBar = (SearchBar) fragmentView.findViewById(R.id.lb_search_bar);
        searchTextEditor = (SearchEditText) searchBar.findViewById(R.id.lb_search_text_editor);

        // BRAVIA models get plain text input; all others get the URI variation.
        if (LemonUtilities.matchesTvModel("BRAVIA")) {
            searchTextEditor.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            searchTextEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        }

        Intent intent = getActivity().getIntent();
        if (intent.hasExtra("ExtraDefaultUrl")) {
            String defaultUrl = intent.getStringExtra("ExtraDefaultUrl");
            // Put in the field without submitting; this also keeps leanback from starting speech
            // recognition on its own, which would clear the field.
            setSearchQuery(defaultUrl, false);
            // searchQuery is set directly as well, so the adapter choice below already sees the
            // default URL.
            searchQuery = defaultUrl;
        }

        // Needs both the key and a true value; when set, the editor is focused after a 1000 ms
        // delay.
        openedFromUrlBar = intent.hasExtra("ExtraFromUrlBar")
                && intent.getBooleanExtra("ExtraFromUrlBar", false);
        if (openedFromUrlBar) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchTextEditor.requestFocus();
                }
            }, 1000);
        }

        // The original leanback listener is kept and called first, so its behaviour stays while
        // hint updates and focus timestamps are added.
        searchEditFocusListener = searchTextEditor.getOnFocusChangeListener();
        searchTextEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                searchEditFocusListener.onFocusChange(view, hasFocus);
                updateSearchHint();

                if (!hasFocus) {
                    lastLostFocusTime = System.currentTimeMillis();
                } else {
                    // Resetting to 0 on gaining focus makes isSearchTextEditorJustLostFocus false
                    // while the editor holds focus.
                    lastLostFocusTime = 0;
                    lastGetFocusTime = System.currentTimeMillis();
                }
            }
        });

        speechOrbView = (SpeechOrbView) searchBar.findViewById(R.id.lb_search_bar_speech_orb);
        if (LemonUtilities.isFireOs()) {
            // Near-zero alpha hides the orb on Fire OS without changing its visibility, so it
            // keeps its place in the layout.
            speechOrbView.setAlpha(0.0001f);
        }
        speechOrbFocusListener = speechOrbView.getOnFocusChangeListener();
        speechOrbView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                speechOrbFocusListener.onFocusChange(view, hasFocus);
                updateSearchHint();
            }
        });
        updateSearchHint();

        suggestionAdapter = new SuggestionAdapter(getActivity());
        // searchQuery starts as the empty string from onCreate, so these length checks hold; a
        // default URL seeds suggestionAdapter's query and selects it.
        if (searchQuery.length() > 0) suggestionAdapter.query = searchQuery;

        searchAdapter = new SearchKeywordAdapter(getActivity(), searchTextEditor);
        // Registered here and unregistered in onDestroy.
        BusRegistry.register(suggestionAdapter);

        if (searchQuery.length() <= 0) {
            setSuggestionAdapter(searchAdapter);
        } else {
            setSuggestionAdapter(suggestionAdapter);
        }
        updateSuggestions();

        OnItemViewClickedListener listener = new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                      RowPresenter.ViewHolder rowViewHolder, Row row) {
                // A click within 500 ms of the editor losing focus is dropped.
                if (isSearchTextEditorJustLostFocus()) {
                    return;
                }

                String urlOrQuery;
                // A UrlSuggestion yields its url, or its keyword when the url is empty, as with
                // the typed-query row; any other item yields its toString.
                if (item instanceof UrlSuggestion) {
                    UrlSuggestion suggestion = (UrlSuggestion) item;
                    if (!suggestion.url.isEmpty()) {
                        urlOrQuery = suggestion.url;
                    } else {
                        urlOrQuery = suggestion.keyword;
                    }
                } else {
                    urlOrQuery = item.toString();
                }

                // The choice goes back under the ResultQuery extra with RESULT_OK, then the
                // activity finishes.
                Intent resultIntent = new Intent(getActivity(), LemonActivity.class);
                resultIntent.putExtra("ResultQuery", urlOrQuery);
                getActivity().setResult(Activity.RESULT_OK, resultIntent);
                InternetLock.markUsed();
                getActivity().finish();
            }
        };
        // A freshly made listener always differs from the stored one, so it is stored; it reaches
        // the rows fragment only if that already exists.
        if (listener != itemClickListener) {
            itemClickListener = listener;
            if (rowsFragment != null) {
                rowsFragment.setOnItemViewClickedListener(itemClickListener);
            }
        }
    }

    // True when the search text editor lost focus less than 500 ms ago
    final boolean isSearchTextEditorJustLostFocus() {
        // Example: focus lost at time t and a check at t+300 gives 300 < 500, so true; while
        // focused or before any focus loss lastLostFocusTime is 0, the difference is huge and the
        // result false.
        long timeSinceLostFocus = System.currentTimeMillis() - lastLostFocusTime;

        if (timeSinceLostFocus < 500) {
            return true;
        }
        return false;
    }

    private void updateSearchHint() {
        // Returns when the fragment is detached, since getActivity() is null then.
        if (getActivity() == null) return;

        boolean checkFireOs = true;
        Intent intent = getActivity().getIntent();

        boolean urlBarActivated =
                intent.hasExtra("ExtraFromUrlBar")
                        && intent.getBooleanExtra("ExtraFromUrlBar", false);

        boolean searchEditFocused = searchTextEditor.isFocused();
        // From the URL bar with the editor focused, or on Fire OS, the hint invites a URL;
        // otherwise Fire OS gets leanback's default hint and other devices keep the current one.
        if (urlBarActivated) {
            if (searchEditFocused || LemonUtilities.isFireOs()) {
                searchTextEditor.setHint(R.string.tv_hint_search_or_enter_url);
                checkFireOs = false;
            }
        }

        if (checkFireOs && LemonUtilities.isFireOs()) {
            searchTextEditor.setHint(R.string.lb_search_bar_hint);
        }
    }

    private void recognizeSpeech() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // The prompt uses the search bar's hint when one is set.
        if (searchBar != null && searchBar.getHint() != null) {
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, searchBar.getHint());
        }
        intent.putExtra("LEANBACK_BADGE_PRESENT", getBadgeDrawable() != null);
        // Request code 0x00000010 is the one onActivityResult matches to read the spoken text.
        if (host == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }
        host.startActivityFromFragment(this, intent, 0x00000010, null);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0x00000010) {
            if (resultCode == Activity.RESULT_OK) {
                // Only the first recognized phrase is used and submitted; any non-OK result shows
                // the try-again toast.
                ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (results != null && results.size() > 0) {
                    setSearchQuery(results.get(0), true);
                }
            } else {
                Toast.makeText(getActivity(), R.string.tv_toast_try_again, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before onActivityCreated reads searchQuery, so it is not null there.
        searchQuery = "";
        RowListPresenter rowPresenter = new RowListPresenter();
        // Rows use the presenter with its effect off; rowsAdapter is what getResultsAdapter hands
        // the base class.
        rowPresenter.effectEnabled = false;
        rowsAdapter = new ArrayObjectAdapter(rowPresenter);
        // The fragment is its own result provider; the base is told only when that changes.
        if (resultProvider != this) {
            resultProvider = this;
            super.onResultProviderChanged();
        }
        speechCallback = new SpeechRecognitionCallback() {
            @Override
            public final void recognizeSpeech() {
                // With text in the box, the speech button hands the editor a synthesized back key
                // through its pre-IME hook instead of listening.
                if (searchQuery.length() > 0) {
                    KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                    searchTextEditor.onKeyPreIme(KeyEvent.KEYCODE_BACK, keyEvent);
                } else if (openedFromUrlBar || LemonUtilities.isFireOs()) {
                    // After a URL-bar launch the first press focuses the editor and clears the
                    // flag, so later presses reach recognition; on Fire OS every empty-query press
                    // focuses the editor, and elsewhere below Lollipop nothing happens.
                    if (openedFromUrlBar)
                        openedFromUrlBar = false;
                    searchTextEditor.requestFocus();
                } else if (LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                    try {
                        // Qualified: here the bare name is this callback's own recognizeSpeech.
                        TVSearchFragment.this.recognizeSpeech();
                    } catch (ActivityNotFoundException e) {
                        // When no activity handles the recognition intent, the user is told voice
                        // search is unsupported.
                        Toast.makeText(getActivity(), R.string.tv_toast_voice_search_not_supported, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        // searchBar may still be null here; the base is told of the new callback either way.
        if (searchBar != null) {
            searchBar.setSpeechRecognitionCallback(speechCallback);
        }
        super.onSpeechCallbackChanged();
    }

    @Override
    public final void onDestroy() {
        // Closes the suggestion cursor before unregistering the adapter from BusRegistry.
        if (suggestionAdapter != null) {
            if (suggestionAdapter.cursor != null) {
                suggestionAdapter.cursor.close();
            }
        }

        BusRegistry.unregister(suggestionAdapter);

        super.onDestroy();
    }

    @Override
    public final ObjectAdapter getResultsAdapter() {
        return rowsAdapter;
    }

    private void setQuery(String query) {
        // Example: "  news " becomes "news", which selects suggestionAdapter; whitespace alone
        // becomes empty and selects searchAdapter.
        searchQuery = query.trim();
        if (suggestionAdapter != null) suggestionAdapter.query = searchQuery;
        if (searchQuery.length() <= 0) {
            setSuggestionAdapter(searchAdapter);
        } else {
            setSuggestionAdapter(suggestionAdapter);
        }
        // The filter reports back through onFilterComplete, which rebuilds the rows.
        if (filter != null) filter.filter(searchQuery, this);
    }

    @Override
    public final boolean onQueryTextChange(String newQuery) {
        setQuery(newQuery);
        return true;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        setQuery(query);
        return true;
    }

    private void setSuggestionAdapter(ListAdapter newAdapter) {
        // The first call creates the observer, as no adapter holds it yet; later calls detach it
        // from the old adapter, so it is registered on one adapter at a time.
        if (adapterObserver == null) {
            adapterObserver = new AdapterObserver(this);
        } else {
            if (adapter != null) adapter.unregisterDataSetObserver(adapterObserver);
        }

        adapter = newAdapter;
        if (adapter != null) {
            // Every adapter passed here must implement Filterable, or the cast throws.
            filter = ((Filterable) adapter).getFilter();
            newAdapter.registerDataSetObserver(adapterObserver);
        } else {
            filter = null;
        }
    }

    private AdapterObserver adapterObserver;

    @Override
    public void onFilterComplete(int count) {
        updateSuggestions();
    }

    private void updateSuggestions() {
        // Rows are rebuilt from scratch each time: first one for the typed query, then one row per
        // suggestion.
        rowsAdapter.clear();

        if (searchQuery.length() > 0) {
            ArrayObjectAdapter queryRowItems = new ArrayObjectAdapter(new SuggestionPresenter());
            UrlSuggestion.Builder suggestionBuilder = new UrlSuggestion.Builder();
            // The query row is a GOOGLE_SUGGESTION with an empty url, so clicking it returns the
            // keyword.
            suggestionBuilder.id = 0L;
            suggestionBuilder.keyword = searchQuery;
            suggestionBuilder.url = "";
            suggestionBuilder.suggestType = SuggestionAdapter.SuggestionType.GOOGLE_SUGGESTION;
            queryRowItems.add(suggestionBuilder.build());
            rowsAdapter.add(new ListRow(null, queryRowItems));
        }

        for (int i = 0; i < adapter.getCount(); ++i) {
            Object item = null;
            if (adapter == suggestionAdapter) {
                // suggestionAdapter rows are read straight from its cursor at each position; with
                // no cursor they are skipped.
                if (suggestionAdapter.cursor != null) {
                    suggestionAdapter.cursor.moveToPosition(i);
                    item = (UrlSuggestion) suggestionAdapter.suggestionFactory.fromCursor(suggestionAdapter.cursor);
                }
            } else {
                item = adapter.getItem(i);
            }

            if (item != null) {
                ArrayObjectAdapter row = new ArrayObjectAdapter(new SuggestionPresenter());
                row.add(item);
                ListRow completionRow = new ListRow(null, row);
                rowsAdapter.add(completionRow);
            }
        }

        // Offer up to 20 enabled suggestions to the input method as completions
        if (adapter != null && getActivity() != null) {
            InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) {
                // Example: 25 suggestions with 3 of the first 20 disabled give 17 completions;
                // each keeps its adapter position as id and its place in the trimmed array as
                // index.
                int numberOfCompletions = Math.min(adapter.getCount(), 20);
                CompletionInfo[] completions = new CompletionInfo[numberOfCompletions];
                int validCount = 0;
                for (int i = 0; i < numberOfCompletions; i++) {
                    if (!adapter.isEnabled(i)) {
                        continue;
                    }
                    Object item = adapter.getItem(i);
                    String completionText;
                    // suggestionAdapter supplies the keyword at the position; other adapters
                    // convert the item through their filter.
                    if (adapter == suggestionAdapter) {
                        completionText = suggestionAdapter.getKeywordAt(i);
                    } else{
                        completionText = filter.convertResultToString(item).toString();
                    }
                    completions[validCount] = new CompletionInfo(i, validCount, completionText);
                    validCount++;
                }
                if (validCount != numberOfCompletions) {
                    CompletionInfo[] trimmedCompletions = new CompletionInfo[validCount];
                    System.arraycopy(completions, 0, trimmedCompletions, 0, validCount);
                    completions = trimmedCompletions;
                }
                im.displayCompletions(searchTextEditor, completions);
            }
        }
    }

    static final class AdapterObserver extends DataSetObserver
    {
        /**
         * Held weakly so the observer, which the adapter keeps registered, does not keep a
         * finished fragment alive.
         */
        private final WeakReference<TVSearchFragment> fragmentRef;
        private final Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                // Checked again when the post runs, since the fragment may be gone by then.
                TVSearchFragment fragment = fragmentRef.get();
                if (fragment == null) return;

                if (fragment.rowsAdapter == null) return;

                fragment.updateSuggestions();
            }
        };

        private AdapterObserver(TVSearchFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onChanged() {
            TVSearchFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            if (fragment.rowsAdapter == null) return;

            // The rebuild is posted to the fragment's handler rather than run inside the change
            // notification.
            fragment.mHandler.post(refreshRunnable);
        }
    }
}
