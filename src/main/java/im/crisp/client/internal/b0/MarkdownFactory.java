package im.crisp.client.internal.b0;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.w0;
import androidx.recyclerview.widget.q1_2;

import com.bumptech.glide.j_2;
import com.bumptech.glide.m_2;
import com.google.firebase.messaging.v_2;

import im.crisp.client.internal.e0.ProtocolPlugin;
import im.crisp.client.internal.f0.LinkPlugin;
import im.crisp.client.internal.i0.HtmlPlugin;

import io.noties.markwon.image.l_2;

import ja.y_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import md.r_2;

import na.c_2;
import na.e_2;
import na.i;

import oa.f_2;
import oa.g_2;

import p4.t_2;

/**
 * Markdown rendering factory.
 * <p>
 * Provides utilities to construct a configured {@link c_2} instance used for
 * parsing and rendering markdown content.
 */
public final class MarkdownFactory {

    /**
     * Creates a {@link c_2} configured with plugins and theme settings.
     *
     * @param context        the Android context used for resources
     * @param view           the view passed to the protocol plugin
     * @param colorPrimary   the primary color
     * @param maxWidth       passed to the image size plugin
     * @param maxHeight      passed to the image size plugin
     * @return a fully configured {@link c_2} instance, or {@code null} if no plugin was added
     */
    public static c_2 createMarkwon(Context context, View view, int colorPrimary, int maxWidth, int maxHeight) {
        int r = Color.red(colorPrimary);
        int g = Color.green(colorPrimary);
        int b = Color.blue(colorPrimary);
        float d = context.getResources().getDisplayMetrics().density;

        // base theme values
        q1_2 codeSyntaxTheme = new q1_2();
        {
            codeSyntaxTheme.c = Color.WHITE;
            // Pixel sizes are rounded to nearest by adding one half before truncating; at density
            // 2.75, 4 * 2.75 + 0.5 = 11.5 becomes 11.
            codeSyntaxTheme.a = (int) (4 * d + 1 / 2f);
            // This overwrites the white assigned to the same field two lines above, so that white
            // never takes effect.
            codeSyntaxTheme.c = (int) (1 * d + 1 / 2f);
            // The alpha values 0, 38 and 64 are tints of the primary colour; at 38 the colour
            // shows at about 15% opacity.
            codeSyntaxTheme.d = Color.argb(0, r, g, b);
            codeSyntaxTheme.e = Color.argb(38, r, g, b);
            codeSyntaxTheme.b = Color.argb(64, r, g, b);
        }
        // copy of the base theme handed to the ra.c_2 plugin
        q1_2 markdownSyntaxTheme = new q1_2();
        {
            // Field-by-field copy, so the plugin gets its own instance and never shares one with
            // the base theme.
            markdownSyntaxTheme.a = codeSyntaxTheme.a;
            markdownSyntaxTheme.b = codeSyntaxTheme.b;
            markdownSyntaxTheme.c = codeSyntaxTheme.c;
            markdownSyntaxTheme.d = codeSyntaxTheme.d;
            markdownSyntaxTheme.e = codeSyntaxTheme.e;
        }
        // The list grows past its initial capacity of 3, because eight plugins are added.
        final List<na.a_2> plugins = new ArrayList<>(3);
        final TextView.BufferType bufferType = TextView.BufferType.SPANNABLE;
        plugins.add(HtmlPlugin.create());
        plugins.add(LinkPlugin.create(context, colorPrimary));
        plugins.add(ProtocolPlugin.create(view));
        plugins.add(new oa.c_2());
        plugins.add(createImagePlugin(context)); // Glide-based image loading
        plugins.add(ImageSizePlugin.create(context, colorPrimary, maxWidth, maxHeight));
        plugins.add(new ua.b_2());
        plugins.add(new ra.c_2(markdownSyntaxTheme));

        // This branch is never reached, because eight plugins are always added just above; it
        // returns null instead of throwing.
        if (plugins.isEmpty()) {
            String error = "No plugins were added to this builder. Use #usePlugin method to add them";
            a3.e_2.p(error);
            return null;
        }
        w0 pluginCollector = new w0(20, plugins);
        final int pluginsSize = plugins.size();
        for (int i = 0; i < pluginsSize; i++) {
            na.a_2 plugin = plugins.get(i);
            // Plugins are registered in insertion order, and the configure passes below follow the
            // collector's list, so that order decides which plugin's settings win.
            pluginCollector.E(plugin);
        }

        final nd.d_2 parserBuilder = new nd.d_2();
        final f_2 renderBuilder;
        final na.d_2 markwonBuilder;
        final i visitorBuilder = new i(1);
        final i spanFactoryBuilder = new i(0);
        {
            float density = context.getResources().getDisplayMetrics().density;
            renderBuilder = new f_2();
            // Fields k and l are set to white here and then overwritten with pixel sizes a few
            // lines below.
            renderBuilder.k = Color.WHITE;
            renderBuilder.l = Color.WHITE;
            renderBuilder.j = (int) (8 * density + 1 / 2f);
            renderBuilder.b = (int) (24 * density + 1 / 2f);
            renderBuilder.c = (int) (4 * density + 1 / 2f);
            renderBuilder.e = (int) (1 * density + 1 / 2f);
            renderBuilder.k = (int) (1 * density + 1 / 2f);
            renderBuilder.l = (int) (4 * density + 1 / 2f);
            markwonBuilder = new na.d_2();
        }
        final ArrayList<na.a_2> configuredPlugins = (ArrayList<na.a_2>) pluginCollector.b;
        final int configuredPluginsSize = configuredPlugins.size();
        // Each plugin runs all five configure steps before the next plugin starts, so a later
        // plugin sees the earlier plugins' changes to every builder.
        for (int i = 0; i < configuredPluginsSize; i++) {
            na.a_2 plugin = configuredPlugins.get(i);
            plugin.configureParser(parserBuilder);
            plugin.configureTheme(renderBuilder);
            plugin.configureConfiguration(markwonBuilder);
            plugin.configureVisitor(visitorBuilder);
            plugin.configureSpansFactory(spanFactoryBuilder);
        }
        final g_2 renderTheme = new g_2(renderBuilder);
        // The span factories are fixed once all plugins have run; the map cannot be changed after
        // this point.
        final y_2 spansFactory = new y_2(Collections.unmodifiableMap(spanFactoryBuilder.a));
        markwonBuilder.a = renderTheme;
        markwonBuilder.g = spansFactory;
        // Defaults are filled in only for slots that no plugin set during configuration.
        if (markwonBuilder.b == null) {
            markwonBuilder.b = new io.noties.markwon.image.d_2();
        }
        if (markwonBuilder.c == null) {
            markwonBuilder.c = new e6.g_2();
        }
        if (markwonBuilder.d == null) {
            markwonBuilder.d = new v7.f_2();
        }
        if (markwonBuilder.e == null) {
            markwonBuilder.e = new e6.g_2();
        }
        if (markwonBuilder.f == null) {
            markwonBuilder.f = new l_2();
        }
        final e_2 markwonConfiguration = new e_2(markwonBuilder);
        final n7.f_2 renderBuilderInstance = new n7.f_2(visitorBuilder, 1, markwonConfiguration);
        return new na.f_2(new v_2(parserBuilder), renderBuilderInstance, Collections.unmodifiableList(configuredPlugins));
    }

    /**
     * Creates a plugin for rendering images using Glide.
     *
     * @param context the Android context for image loading
     * @return the configured {@link ta.d_2} plugin
     */
    private static ta.d_2 createImagePlugin(final Context context) {
        ta.d_2 imagePlugin = new ta.d_2(new ta.c_2() {

            private final m_2 requestManager;

            @Override
            public j_2 load(io.noties.markwon.image.b_2 imageItem) {
                // The image is requested by its destination string, as taken from the markdown.
                return this.requestManager.c(imageItem.getDestination());
            }

            @Override
            public void cancel(g5.f_2 target) {
                this.requestManager.b(target);
            }

            {
                // This guard runs before Glide is used, so an unusable context fails here, in the
                // constructor, with this message.
                j5.f_2.c(context, "You cannot start a load on a not yet attached View or a Fragment where getActivity() returns null (which usually occurs when getActivity() is called before the Fragment is attached or after the Fragment is destroyed).");
                this.requestManager = com.bumptech.glide.b_2.a(context).e.c(context);

                // starts animated resources once they are ready
                f5.e_2 requestListener = new f5.e_2() {

                    @Override
                    public boolean onLoadFailed(t_2 e, Object model, g5.f_2 target, boolean isFirstResource) {
                        // Returning false lets Glide go on with its usual failure handling.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Object resource, Object model, g5.f_2 target, n4.a_2 dataSource, boolean isFirstResource) {
                        if (resource instanceof a5.c_2) {
                            final a5.c_2 animatable = (a5.c_2) resource;
                            // An animated resource is started only when its flag shows it is not
                            // running, so a reload never restarts it.
                            if (!animatable.b) {
                                animatable.start();
                            }
                        }
                        return false;
                    }
                };
                // The listener goes on the shared request manager, so it applies to every load
                // made through that manager.
                this.requestManager.i.add(requestListener);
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
    public static boolean containsImage(final r_2 node) {
        // The walk covers the whole subtree and every following sibling. The recursion depth grows
        // with the length of the sibling chain, so very long documents can take deep stacks.
        final boolean hasImage = node instanceof md.l_2;
        // Check the first child and the next sibling
        final r_2 nextNode = node.getFirstChild();
        final r_2 nextNodeNode = node.getNext();
        final boolean nextHasImage = nextNode != null && containsImage(nextNode);
        final boolean nextNodeNodeHasImage = nextNodeNode != null && containsImage(nextNodeNode);
        return hasImage || nextHasImage || nextNodeNodeHasImage;
    }
}
