/*
 * Extends leanback's SearchSupportFragment with protected fields that a subclass fills and then
 * pushes into the fragment through onResultProviderChanged and onSpeechCallbackChanged. onAttach
 * and onDetach keep host set only while the fragment is attached. onCreateView records the
 * inflated view and the rows fragment for later use. The speech wrapper needs fragmentView and
 * searchBar to be set by the time recognition is requested.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.app.SearchSupportFragment;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.SearchBar;
import androidx.leanback.widget.SearchEditText;
import androidx.leanback.widget.SpeechRecognitionCallback;

/**
 * Leanback's search fragment with the state the TV search screen works on held in fields: the
 * subclass finds the search bar and editor in fragmentView, keeps the query, and sets the result
 * provider and speech callback, then tells this base through the on...Changed methods.
 */
public abstract class TVSearchFragmentBase extends SearchSupportFragment {
    private static final String LOGTAG = TVSearchFragmentBase.class.getCanonicalName();

    protected SearchBar searchBar;
    protected SearchEditText searchTextEditor;
    protected String searchQuery;
    /** The inflated search layout, holding lb_search_bar. */
    protected View fragmentView;
    protected OnItemViewClickedListener itemClickListener;
    /** The rows of results, there from onCreateView on. */
    protected RowsSupportFragment rowsFragment;
    protected SearchSupportFragment.SearchResultProvider resultProvider;
    protected SpeechRecognitionCallback speechCallback;
    /** The activity while attached; it starts activities for this fragment's results. */
    protected FragmentActivity host;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the hosting activity is a FragmentActivity.
        host = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        // host is null again after detach, so any use outside the attached span must check it.
        host = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = super.onCreateView(inflater, container, savedInstanceState);
        // Read after super.onCreateView, once leanback has set up its rows fragment.
        rowsFragment = getRowsSupportFragment();
        return fragmentView;
    }

    protected void onResultProviderChanged() {
        // Setting resultProvider alone changes nothing; this call hands the field's current value
        // to leanback.
        setSearchResultProvider(resultProvider);
    }

    /**
     * The search bar then calls speechCallback instead of leanback's own recognizer; set before
     * the view exists, it is applied when the bar is created. Once the callback returns, leanback's
     * bar counts itself as listening and ignores typing until it stops; the callback either starts
     * the system's recognizer, whose result comes through onActivityResult, or only moves the
     * focus, so the bar stops listening right after it, restoring the text it cleared.
     */
    protected void onSpeechCallbackChanged() {
        // Captured in a final local, so the wrapper keeps calling the callback set now even if
        // speechCallback is later replaced without calling this method again.
        final SpeechRecognitionCallback callback = speechCallback;
        // A null field clears the callback instead of wrapping null.
        setSpeechRecognitionCallback(callback == null ? null : new SpeechRecognitionCallback() {
            @Override
            public void recognizeSpeech() {
                callback.recognizeSpeech();
                // Posted so that stopRecognition runs after leanback has finished its own start of
                // listening for this call.
                fragmentView.post(new Runnable() {
                    @Override
                    public void run() {
                        searchBar.stopRecognition();
                    }
                });
            }
        });
    }
}
