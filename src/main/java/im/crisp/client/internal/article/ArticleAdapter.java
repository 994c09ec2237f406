/*
 * Shows a list of helpdesk articles in a RecyclerView, one inflated row per article, and hands
 * each new row the click listener given at construction. Callers supply the list through
 * setArticles, which swaps it in and redraws every row, and each row then reports clicks on its
 * article to that listener.
 */
package im.crisp.client.internal.article;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.helpdesk.Helpdesk.HelpdeskArticle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class ArticleAdapter extends RecyclerView.Adapter<ArticleViewHolder> {

    /**
     * Held weakly, so the adapter does not keep the listener alive; it is read once for each row
     * created.
     */
    private final WeakReference<ArticleViewHolder.ArticleClickListener> listenerRef;
    private List<HelpdeskArticle> articles;

    public ArticleAdapter(@NonNull final ArticleViewHolder.ArticleClickListener listener) {
        this.listenerRef = new WeakReference<>(listener);
        this.articles = new ArrayList<>();
    }

    /**
     * Stores the given list as is, without copying, and refreshes all rows; an empty list shows no
     * rows.
     */
    public void setArticles(@NonNull final List<HelpdeskArticle> articles) {
        this.articles = articles;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final ArticleViewHolder articleViewHolder,
                                 final int position) {
        articleViewHolder.bind(articles.get(position));
    }

    @NonNull
    @Override
    public ArticleViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup,
                                                final int viewType) {
        final Context context = viewGroup.getContext();
        final View view =
                LayoutInflater.from(context)
                        .inflate(R.layout.crisp_sdk_row_helpdesk_article, viewGroup, false);

        // The listener is read at creation time, so each row gets whatever the reference holds at
        // that moment.
        return new ArticleViewHolder(view, listenerRef.get());
    }
}
