package im.crisp.client.internal.b0;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.util.Preconditions;

import im.crisp.client.internal.e0.ProtocolPlugin;
import im.crisp.client.internal.f0.LinkPlugin;

import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonPlugin;
import io.noties.markwon.core.CorePlugin;
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin;
import io.noties.markwon.ext.tables.TablePlugin;
import io.noties.markwon.ext.tables.TableTheme;
import io.noties.markwon.html.HtmlPlugin;
import io.noties.markwon.image.AsyncDrawable;
import io.noties.markwon.image.glide.GlideImagesPlugin;

import java.util.ArrayList;
import java.util.List;

import org.commonmark.node.Image;
import org.commonmark.node.Node;

/**
 * Markdown rendering factory.
 * <p>
 * Provides utilities to construct a configured {@link Markwon} instance used for
 * parsing and rendering markdown content.
 */
public final class MarkdownFactory {

    /**
     * Creates a {@link Markwon} configured with plugins and theme settings.
     *
     * @param context        the Android context used for resources
     * @param view           the view passed to the protocol plugin
     * @param colorPrimary   the primary color
     * @param maxWidth       passed to the image size plugin
     * @param maxHeight      passed to the image size plugin
     * @return a fully configured {@link Markwon} instance
     */
    public static Markwon createMarkwon(Context context, View view, int colorPrimary, int maxWidth, int maxHeight) {
        int r = Color.red(colorPrimary);
        int g = Color.green(colorPrimary);
        int b = Color.blue(colorPrimary);
        float density = context.getResources().getDisplayMetrics().density;

        // base theme values
        TableTheme.Builder tableThemeBuilder = new TableTheme.Builder();
        {
            // Pixel sizes are rounded to nearest by adding one half before truncating; at density
            // 2.75, 4 * 2.75 + 0.5 = 11.5 becomes 11.
            tableThemeBuilder.tableCellPadding((int) (4 * density + 1 / 2f));
            tableThemeBuilder.tableBorderWidth((int) (1 * density + 1 / 2f));
            // The alpha values 0, 38 and 64 are tints of the primary colour; at 38 the colour
            // shows at about 15% opacity.
            tableThemeBuilder.tableOddRowBackgroundColor(Color.argb(0, r, g, b));
            tableThemeBuilder.tableEvenRowBackgroundColor(Color.argb(38, r, g, b));
            tableThemeBuilder.tableBorderColor(Color.argb(64, r, g, b));
        }
        TableTheme tableTheme = tableThemeBuilder.build();
        // The list grows past its initial capacity of 3, because eight plugins are added.
        final List<MarkwonPlugin> plugins = new ArrayList<>(3);
        final TextView.BufferType bufferType = TextView.BufferType.SPANNABLE;
        plugins.add(HtmlPlugin.create());
        plugins.add(LinkPlugin.create(context, colorPrimary));
        plugins.add(ProtocolPlugin.create(view));
        plugins.add(CorePlugin.create());
        plugins.add(createImagePlugin(context)); // Glide-based image loading
        plugins.add(ImageSizePlugin.create(context, colorPrimary, maxWidth, maxHeight));
        plugins.add(StrikethroughPlugin.create());
        plugins.add(TablePlugin.create(tableTheme));

        // Plugins are registered in insertion order, so that order decides which plugin's
        // settings win.
        // Each plugin runs all five configure steps before the next plugin starts, so a later
        // plugin sees the earlier plugins' changes to every builder.
        // The span factories are fixed once all plugins have run; the map cannot be changed after
        // this point.
        // Defaults are filled in only for slots that no plugin set during configuration.
        return Markwon.builder(context).bufferType(bufferType).usePlugins(plugins).build();
    }

    /**
     * Creates a plugin for rendering images using Glide.
     *
     * @param context the Android context for image loading
     * @return the configured {@link GlideImagesPlugin}
     */
    private static GlideImagesPlugin createImagePlugin(final Context context) {
        GlideImagesPlugin imagePlugin = GlideImagesPlugin.create(new GlideImagesPlugin.GlideStore() {

            private final RequestManager requestManager;

            @NonNull
            @Override
            public RequestBuilder<Drawable> load(@NonNull AsyncDrawable imageItem) {
                // The image is requested by its destination string, as taken from the markdown.
                return this.requestManager.load(imageItem.getDestination());
            }

            @Override
            public void cancel(@NonNull Target<?> target) {
                this.requestManager.clear(target);
            }

            {
                // This guard runs before Glide is used, so an unusable context fails here, in the
                // constructor, with this message.
                Preconditions.checkNotNull(context, "You cannot start a load on a not yet attached View or a Fragment where getActivity() returns null (which usually occurs when getActivity() is called before the Fragment is attached or after the Fragment is destroyed).");
                this.requestManager = Glide.with(context);

                // starts animated resources once they are ready
                RequestListener<Object> requestListener = new RequestListener<Object>() {

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Object> target, boolean isFirstResource) {
                        // Returning false lets Glide go on with its usual failure handling.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target<Object> target, DataSource dataSource, boolean isFirstResource) {
                        if (resource instanceof GifDrawable) {
                            final GifDrawable animatable = (GifDrawable) resource;
                            // An animated resource is started only when its flag shows it is not
                            // running, so a reload never restarts it.
                            if (!animatable.isRunning()) {
                                animatable.start();
                            }
                        }
                        return false;
                    }
                };
                // The listener goes on the shared request manager, so it applies to every load
                // made through that manager.
                this.requestManager.addDefaultRequestListener(requestListener);
            }
        });

        return imagePlugin;
    }

    /**
     * Determines if the given markdown node, its children or its following siblings contain image elements.
     *
     * @param node the markdown node to check
     * @return {@code true} if an image is found, {@code false} otherwise
     */
    public static boolean containsImage(final Node node) {
        // The walk covers the whole subtree and every following sibling. The recursion depth grows
        // with the length of the sibling chain, so very long documents can take deep stacks.
        final boolean hasImage = node instanceof Image;
        // Check the first child and the next sibling
        final Node firstChild = node.getFirstChild();
        final Node nextSibling = node.getNext();
        final boolean childHasImage = firstChild != null && containsImage(firstChild);
        final boolean siblingHasImage = nextSibling != null && containsImage(nextSibling);
        return hasImage || childHasImage || siblingHasImage;
    }
}
