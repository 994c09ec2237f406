/*
 * Hosts the helpdesk's child fragments. A search fragment is added once, and an article opens in a
 * detail fragment added over the hidden search. Both are found again by tag, so the methods keep
 * at most one detail fragment and show the search whenever the detail is removed.
 */
package im.crisp.client.internal.tasks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import im.crisp.client.R;
import im.crisp.client.internal.helpdesk.Helpdesk;

/**
 * The helpdesk pane beside the chat: the article search, over which an article opens in its
 * detail page; back from the article returns to the search.
 */
public final class HelpdeskFragment extends Fragment {

    /**
     * Tags are the only way these methods find the child fragments again, including after the
     * framework restores them.
     */
    private static final String TAG_SEARCH = "im.crisp.client.helpdesk.search";
    private static final String TAG_DETAIL = "im.crisp.client.helpdesk.detail";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_helpdesk, container, false);
        // After a restore, the child fragment manager brings back its fragments itself, and adding
        // the search again would duplicate it.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.crisp_sdk_helpdesk_placeholder, new HelpdeskSearchFragment(), TAG_SEARCH)
                    .commit();
        }
        return view;
    }

    /**
     * The search, with no article open.
     */
    public void showHome() {
        closeDetails();
    }

    /**
     * Shows the article: in the open detail page, or in a new one.
     */
    public void showArticle(Helpdesk.HelpdeskArticle article) {
        Fragment detail = getChildFragmentManager().findFragmentByTag(TAG_DETAIL);
        // An existing detail fragment is reused only while it has a view; otherwise a fresh one is
        // opened.
        if (detail instanceof HelpdeskDetailFragment && detail.getView() != null) {
            ((HelpdeskDetailFragment) detail).setArticle(article);
        } else {
            openArticle(article);
        }
    }

    public void openArticle(Helpdesk.HelpdeskArticle article) {
        FragmentManager fragmentManager = getChildFragmentManager();
        // Committing after the state is saved would throw IllegalStateException, so the call is
        // silently dropped.
        if (fragmentManager.isStateSaved()) return;
        Fragment search = fragmentManager.findFragmentByTag(TAG_SEARCH);
        Fragment detail = fragmentManager.findFragmentByTag(TAG_DETAIL);
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Any earlier detail fragment is removed in the same transaction, so only one fragment
        // holds TAG_DETAIL.
        if (detail != null) transaction.remove(detail);
        // Hiding the search keeps its state, such as the query and results, for when the article
        // is closed.
        if (search != null) transaction.hide(search);
        transaction.add(R.id.crisp_sdk_helpdesk_placeholder, new HelpdeskDetailFragment(article), TAG_DETAIL);
        // commitNow applies the change at once, so a findFragmentByTag right after this call sees
        // the new detail.
        transaction.commitNow();
    }

    public void closeDetails() {
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) return;
        Fragment detail = fragmentManager.findFragmentByTag(TAG_DETAIL);
        // With no article open there is nothing to close, so the search stays as it is.
        if (detail == null) return;
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction().remove(detail);
        Fragment search = fragmentManager.findFragmentByTag(TAG_SEARCH);
        // Shows the search that openArticle hid, in the same transaction that removes the article.
        if (search != null) transaction.show(search);
        transaction.commitNow();
    }
}
