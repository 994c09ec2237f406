package im.crisp.client.internal.tasks;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.transition.MaterialSharedAxis;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

import im.crisp.client.R;
import im.crisp.client.internal.article.ArticleAdapter;
import im.crisp.client.internal.article.ArticleViewHolder;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.bus.CrispBusAdapter;
import im.crisp.client.internal.decoration.SpacingItemDecoration;
import im.crisp.client.internal.helpdesk.Helpdesk;
import im.crisp.client.internal.ui.CrispEdgeEffectFactory;
import im.crisp.client.internal.inbound.HelpdeskArticleSearchedEvent;
import im.crisp.client.internal.inbound.HelpdeskArticleSuggestedEvent;
import im.crisp.client.internal.theme.ThemeUtils;
import im.crisp.client.internal.helper.TintUtils;
import im.crisp.client.internal.utils.ColorUtils;
import im.crisp.client.internal.util.MainThreadRunner;
import im.crisp.client.internal.util.ViewUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Displays search results for Helpdesk articles as a list.
 */
public final class HelpdeskSearchFragment extends Fragment implements ArticleViewHolder.ArticleClickListener {

    private static final String STATE_SEARCH_QUERY = "im.crisp.client.internal.ui.fragment.STATE_SEARCH_QUERY";

    /**
     * Debounce delay. Each new search cancels the pending one, so only the last query typed within
     * 200 ms is run.
     */
    private static final int SEARCH_DELAY_MS = 200;

    private RecyclerView resultsList;
    private ArticleAdapter resultsAdapter;

    private CircularProgressIndicator searchProgress;
    private TextInputLayout searchLayout;
    private TextInputEditText searchEditText;
    private MaterialTextView suggestView;
    private MaterialTextView noResultsView;

    /**
     * Compared with the input text in onResume and afterTextChanged to decide whether a search is
     * needed.
     */
    private String searchQuery = "";
    /**
     * Flag which indicates that the Fragment was created recently and the search results
     * for the initial empty state haven't been shown yet.
     */
    private boolean firstResume = true;

    /**
     * {@link Timer} used to prevent excessive calls to Helpdesk search when user is typing.
     *
     * @see #searchTask
     */
    private final Timer searchTimer = new Timer();
    /**
     * Used internally by {@link #searchTimer} to prevent multiple search requests happening
     * one after another in a short period of time.
     *
     * @see #searchTimer
     */
    private TimerTask searchTask;

    /**
     * Added in onResume and removed in onPause, like the detail fragment's listener.
     */
    private final CrispBus.CrispBusListener eventListener = new HelpdeskSearchListener(this);

    public HelpdeskSearchFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The adapter is created at attach time, so it outlives view recreation and is set on each
        // new RecyclerView in onCreateView.
        resultsAdapter = new ArticleAdapter(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are swapped relative to HelpdeskDetailFragment.
        setExitTransition(new MaterialSharedAxis(MaterialSharedAxis.X, true));
        setEnterTransition(new MaterialSharedAxis(MaterialSharedAxis.X, false));
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup root,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.crisp_sdk_fragment_helpdesk_list, root, false);

        resultsList = rootView.findViewById(R.id.crisp_sdk_helpdesk_results);
        resultsList.setAdapter(resultsAdapter);
        resultsList.addItemDecoration(new SpacingItemDecoration(requireContext(), RecyclerView.VERTICAL, 9));

        noResultsView = rootView.findViewById(R.id.crisp_sdk_helpdesk_noresults);
        searchProgress = rootView.findViewById(R.id.crisp_sdk_helpdesk_search_progress);
        suggestView = rootView.findViewById(R.id.crisp_sdk_helpdesk_search_suggest);
        searchLayout = rootView.findViewById(R.id.crisp_sdk_helpdesk_search_layout);
        searchEditText = rootView.findViewById(R.id.crisp_sdk_helpdesk_search_edittext);

        applyTheme(requireContext());
        setupListeners();

        // The restored query differs from the still-empty input, so the next onResume searches for
        // it and writes it into the input.
        if (savedInstanceState != null) { // restore UI state.
            setSearchQuery(savedInstanceState.getString(STATE_SEARCH_QUERY));
        }

        return rootView;
    }

    @Override
    public void onPause() {
        CrispBus.getInstance().removeListener(eventListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        CrispBus.getInstance().addMainThreadListener(eventListener);

        Editable queryEditable = searchEditText.getText();
        String query = queryEditable != null ? queryEditable.toString() : "";
        // Runs on the first resume, to show results for the empty query, and whenever the stored
        // query differs from the input text.
        if (!searchQuery.equals(query) || firstResume) {
            // restore previous search state, if any.
            scheduleSearch(searchQuery, false);
            firstResume = false;
        }
    }

    @Override
    public void onDestroy() {
        // Ends the timer's thread; a destroyed fragment searches no more.
        searchTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_SEARCH_QUERY, searchQuery);
    }

    private void applyTheme(@NonNull Context context) {
        final ThemeUtils.ThemeColor themeColor = ThemeUtils.ThemeColor.getThemeColor();
        @ColorInt final int primaryColor = themeColor.getRegular(context);
        @ColorInt final int highlightColor = themeColor.getShade100(context);

        resultsList.setEdgeEffectFactory(new CrispEdgeEffectFactory(context));

        searchProgress.setIndicatorColor(primaryColor);
        // The track uses the primary color at 20% alpha.
        @ColorInt final int primaryAlphaColor = ColorUtils.withAlpha(primaryColor, 0.2f);
        searchProgress.setTrackColor(primaryAlphaColor);
        searchEditText.setHighlightColor(highlightColor);
        TintUtils.applyTint(searchEditText, primaryColor);
        TintUtils.applyTint(searchLayout, primaryColor);
        searchEditText.setHint(ThemeUtils.LocalizedStrings.getSearchHint(context));
    }

    private void setupListeners() {
        searchEditText.addTextChangedListener(new TextWatcher() {
            // These hold the text before and after each edit, so afterTextChanged can tell whether
            // it really changed.
            private String changedText;
            private String beforeText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changedText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Searches only on a real change that also differs from the stored query. The
                // setText from scheduleSearch therefore does not start a second search, because it
                // writes either the stored query or unchanged text.
                boolean textUnchanged = changedText.equals(beforeText);
                boolean isSameAsLastQuery = changedText.equals(searchQuery);
                if (!textUnchanged && !isSameAsLastQuery) {
                    search(s.toString());
                }
            }
        });
        searchEditText.setOnEditorActionListener(this::handleEditorAction);
        searchEditText.setOnKeyListener(this::handleViewKey);
    }

    /**
     * Handles the search action from the IME.
     */
    private boolean handleEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            Editable queryEditable = searchEditText.getText();
            search(queryEditable != null ? queryEditable.toString() : "");
            // Returning true consumes the search action.
            return true;
        }
        return false;
    }

    /**
     * Handles the search action from the keyboard.
     */
    private boolean handleViewKey(View v, int keyCode, KeyEvent event) {
        // If the event is a key-down event on the "enter" button.
        if (ViewUtils.isInteractive(v) && event != null &&
                (keyCode == KeyEvent.KEYCODE_ENTER) &&
                event.getAction() == KeyEvent.ACTION_DOWN) {
            // Perform action on key press.
            Editable queryEditable = searchEditText.getText();
            // Enter triggers a search only on key-down. Returning false lets default handling
            // continue, and a repeat within the delay only replaces the pending search.
            search(queryEditable != null ? queryEditable.toString() : "");
        }
        return false; // return true if should not proceed default action.
    }

    /**
     * Schedules a search for a query typed by the user; it is the stored query at once, so a
     * resume before the search runs keeps it in the input.
     */
    private void search(@NonNull String query) {
        setSearchQuery(query);
        scheduleSearch(query, true);
    }

    /**
     * Schedules a search for Helpdesk articles matching {@code query} after a short delay,
     * replacing any pending one, and updates the suggestion view.
     *
     * @param query         Desired search terms.
     * @param fromUserInput Whether {@code query} comes from the search input; if not, the search
     *                      input is set to {@code query}.
     */
    private void scheduleSearch(@NonNull String query, boolean fromUserInput) {
        // Cancelling first keeps at most one search pending. SearchTask runs on the Timer's
        // background thread, not the main thread.
        if (searchTask != null) {
            searchTask.cancel();
            searchTask = null;
        }
        searchTask = new SearchTask(this, query);
        searchTimer.schedule(searchTask, SEARCH_DELAY_MS);

        if (!fromUserInput) {
            // The input is changed only for queries that did not come from it, such as a restored
            // one.
            searchEditText.setText(query);
        }

        updateSuggestion(query);
    }

    /**
     * Shows suggested query depending on the results of {@code query} and the current query
     * text inside the search input of Helpdesk articles.
     *
     * @param query Search terms to find matching Helpdesk articles.
     *              If {@code null}, suggestion view will be hidden.
     */
    private void updateSuggestion(@Nullable String query) {
        int queryLen = query != null ? query.length() : 0;
        Editable typedQueryEditable = searchEditText.getText();
        String typedQuery = typedQueryEditable != null ? typedQueryEditable.toString() : "";
        int typedQueryLen = typedQuery.length();

        // Queries shorter than 2 characters hide the suggestion. With typed "HEL" and query
        // "hello", the suggestion is "HEL" + "lo" = "HELlo", which keeps what the user typed. A
        // query no longer than the typed text shows the typed text.
        if (queryLen >= 2) {
            // If the resolved query is longer than the query the user typed,
            // update the autocomplete suggestion.
            if (queryLen > typedQueryLen) {
                query = typedQuery + query.substring(typedQueryLen);
            } else {
                query = typedQuery;
            }
            suggestView.setHint(query);
            suggestView.setVisibility(View.VISIBLE);
        } else {
            suggestView.setHint("");
            suggestView.setVisibility(View.GONE);
        }
    }

    private void setSearchQuery(String query) {
        // Stores the query only. A restored query is searched on the next onResume.
        searchQuery = query;
    }

    /**
     * Shows the loading progress of search.
     */
    private void showLoading() {
        // The progress indicator takes the place of the start icon while loading.
        searchLayout.setStartIconVisible(false);
        searchProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the loading progress of search.
     */
    private void hideLoading() {
        searchProgress.setVisibility(View.GONE);
        searchLayout.setStartIconVisible(true);
    }

    @Override
    public void onArticleClick(@NonNull Helpdesk.HelpdeskArticle article) {
        final Fragment parentFragment = getParentFragment();
        // Only a HelpdeskFragment parent opens the article. Under any other parent, clicks are
        // ignored.
        if (parentFragment instanceof HelpdeskFragment) {
            ((HelpdeskFragment) parentFragment).openArticle(article);
        }
    }

    /**
     * The search the debounce lets through: on the main thread, the query becomes the current
     * one and the loading shows; the search and suggestion requests go to the server.
     */
    private static final class SearchTask extends TimerTask {

        private final HelpdeskSearchFragment fragment;
        private final String query;

        SearchTask(HelpdeskSearchFragment fragment, String query) {
            this.fragment = fragment;
            this.query = query;
        }

        @Override
        public void run() {
            MainThreadRunner.runOnMainThread(() -> {
                if (fragment.getView() == null) return;
                fragment.setSearchQuery(query);
                fragment.showLoading();
                CrispBus.getInstance().searchHelpdesk(query);
            });
        }
    }

    /**
     * Results fill the list (or show the no-results view); the first suggestion that starts with
     * the typed text fills the hint behind the input.
     */
    private static final class HelpdeskSearchListener extends CrispBusAdapter {

        private final HelpdeskSearchFragment fragment;

        HelpdeskSearchListener(HelpdeskSearchFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onArticleSearch(@NonNull HelpdeskArticleSearchedEvent articles) {
            if (fragment.getView() == null) return;
            List<Helpdesk.HelpdeskArticle> results = articles.getResults();
            fragment.hideLoading();
            fragment.resultsAdapter.setArticles(results != null ? results : new java.util.ArrayList<>());
            boolean none = results == null || results.isEmpty();
            fragment.noResultsView.setVisibility(none ? View.VISIBLE : View.GONE);
            fragment.resultsList.setVisibility(none ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onArticleSuggest(@NonNull HelpdeskArticleSuggestedEvent suggestions) {
            if (fragment.getView() == null) return;
            List<String> results = suggestions.getResults();
            Editable typed = fragment.searchEditText.getText();
            String prefix = typed != null ? typed.toString() : "";
            String suggestion = null;
            if (results != null) {
                for (String result : results) {
                    if (result.regionMatches(true, 0, prefix, 0, prefix.length())) {
                        suggestion = result;
                        break;
                    }
                }
            }
            fragment.updateSuggestion(suggestion);
        }
    }
}
