/*
 * Sets up three hooks of a Markwon instance for the images in chat messages. Image nodes are
 * rendered by ImageNodeVisitor, VideoThumbnail nodes get spans from PlayButtonSpanFactory, and
 * every image size the default resolver computes is shrunk to fit the bounds given to create. The
 * plugin holds no state besides the context and the two bounds.
 */
package im.crisp.client.internal.b0;

import android.content.Context;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import im.crisp.client.internal.markdown.ImageNodeVisitor;
import im.crisp.client.internal.markdown.PlayButtonSpanFactory;
import im.crisp.client.internal.markdown.VideoThumbnail;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonPlugin;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.image.AsyncDrawable;
import io.noties.markwon.image.ImageSizeResolverDef;

import org.commonmark.node.Image;

/**
 * Images of message markdown: drawn through {@link ImageNodeVisitor} and
 * {@link PlayButtonSpanFactory}, and scaled down to fit in maxWidth by maxHeight pixels.
 */
public final class ImageSizePlugin extends AbstractMarkwonPlugin {

    private final Context context;
    private final int maxWidth;
    private final int maxHeight;

    private ImageSizePlugin(Context context, int maxWidth, int maxHeight) {
        this.context = context;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public static MarkwonPlugin create(Context context, int color, int maxWidth, int maxHeight) {
        return new ImageSizePlugin(context, maxWidth, maxHeight);
    }

    @Override
    public void configureConfiguration(@NonNull MarkwonConfiguration.Builder builder) {
        // The default resolver's size is kept when it already fits; otherwise both sides shrink by
        // the same factor, so the aspect ratio stays.
        builder.imageSizeResolver(new ImageSizeResolverDef() {
            @NonNull
            @Override
            public Rect resolveImageSize(@NonNull AsyncDrawable drawable) {
                Rect bounds = super.resolveImageSize(drawable);
                // Example: 800 by 400 with bounds 400 by 300 gives factors 0.5 and 0.75, so 0.5
                // and a 400 by 200 result; 100 by 50 gives 4 and 6, capped at 1, so it stays.
                // Math.max(1, ...) keeps a zero side from dividing by zero.
                float scale = Math.min(1f, Math.min(maxWidth / (float) Math.max(1, bounds.width()), maxHeight / (float) Math.max(1, bounds.height())));
                return new Rect(0, 0, Math.round(bounds.width() * scale), Math.round(bounds.height() * scale));
            }
        });
    }

    @Override
    public void configureVisitor(@NonNull MarkwonVisitor.Builder builder) {
        builder.on(Image.class, new ImageNodeVisitor());
    }

    @Override
    public void configureSpansFactory(@NonNull MarkwonSpansFactory.Builder builder) {
        // The context is used here only, for the play button spans.
        builder.setFactory(VideoThumbnail.class, new PlayButtonSpanFactory(context));
    }
}
