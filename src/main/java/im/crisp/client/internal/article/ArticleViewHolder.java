/*
 * Binds one helpdesk article row: title and description text, an icon tinted with the theme's
 * regular color, and a click that passes the bound article to a listener. Views are looked up and
 * the icon is tinted once in the constructor, while bind runs again for each article the row
 * shows.
 */
package im.crisp.client.internal.article;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textview.MaterialTextView;

import im.crisp.client.R;
import im.crisp.client.internal.helpdesk.Helpdesk.HelpdeskArticle;
import im.crisp.client.internal.theme.ThemeUtils.ThemeColor;
import im.crisp.client.internal.utils.ColorUtils;

import java.lang.ref.WeakReference;

public final class ArticleViewHolder extends RecyclerView.ViewHolder {

    private final ImageView icon;
    private final MaterialTextView title;
    private final MaterialTextView description;

    /**
     * Weak, so a row does not keep the listener alive; once the listener has been collected,
     * clicks on the row do nothing.
     */
    private final WeakReference<ArticleClickListener> listener;

    public ArticleViewHolder(@NonNull final View itemView,
                             @NonNull final ArticleClickListener listener) {
        super(itemView);

        this.icon = itemView.findViewById(R.id.crisp_sdk_helpdesk_article_icon);
        this.title = itemView.findViewById(R.id.crisp_sdk_helpdesk_article_title);
        this.description = itemView.findViewById(R.id.crisp_sdk_helpdesk_article_description);
        this.listener = new WeakReference<>(listener);

        tintIcon(itemView.getContext());
    }

    public void bind(@NonNull final HelpdeskArticle article) {
        title.setText(article.getTitle());
        description.setText(article.getDescription());
        // Set again on every bind so a recycled row reports the article it shows now, not one
        // bound earlier.
        itemView.setOnClickListener(view -> notifyClick(article, view));
    }

    private void tintIcon(@NonNull final Context context) {
        final int mainColor = ThemeColor.getThemeColor().getRegular(context);
        icon.setImageTintList(ColorUtils.toColorStateList(mainColor));
    }

    private void notifyClick(@NonNull final HelpdeskArticle article, @NonNull final View view) {
        // Null when the listener has been collected, in which case the click is dropped.
        final ArticleClickListener target = this.listener.get();
        if (target != null) {
            target.onArticleClick(article);
        }
    }

    public interface ArticleClickListener {
        void onArticleClick(@NonNull final HelpdeskArticle article);
    }
}
