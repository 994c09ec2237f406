/*
 * Plugs into Markwon at two points: the theme builder receives the link colour, and the
 * configuration receives a resolver that opens each tapped link using the tapped view's context.
 */
package im.crisp.client.internal.f0;

import android.content.Context;

import androidx.annotation.NonNull;

import im.crisp.client.internal.util.LinkOpener;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonPlugin;
import io.noties.markwon.core.MarkwonTheme;

/**
 * Links of message markdown: drawn in the given colour, and opened through {@link LinkOpener} when
 * tapped.
 */
public final class LinkPlugin extends AbstractMarkwonPlugin {

    private final int color;

    private LinkPlugin(int color) {
        this.color = color;
    }

    /**
     * The context argument is not used; only the colour is kept.
     */
    public static MarkwonPlugin create(Context context, int color) {
        return new LinkPlugin(color);
    }

    @Override
    public void configureTheme(@NonNull MarkwonTheme.Builder builder) {
        builder.linkColor(color);
    }

    @Override
    public void configureConfiguration(@NonNull MarkwonConfiguration.Builder builder) {
        // Every link tap goes to this resolver, so opening links depends entirely on
        // LinkOpener.open.
        builder.linkResolver((view, link) -> LinkOpener.open(view.getContext(), link));
    }
}
