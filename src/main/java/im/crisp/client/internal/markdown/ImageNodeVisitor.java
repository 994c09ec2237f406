package im.crisp.client.internal.markdown;

import com.google.firebase.messaging.v_2;

import java.util.Map;

import md.n_2;

import na.k_2;
import na.l_2;
import na.o;
import na.r_2;

import u9.h_2;

public class ImageNodeVisitor implements k_2 {

    public void renderImage(final l_2 renderContext, final md.l_2 markdownImage) {
        final v_2 ctx = (v_2) renderContext;
        // Looks up the factory registered for VideoThumbnail; without one the image renders with
        // no span.
        final o spanFactory = (o) ((Map) ((na.e_2) ctx.b).g.a).get(VideoThumbnail.class);

        if (spanFactory == null) {
            ctx.H(markdownImage);
        } else {
            // Record the output length before rendering so the span can start at the image's first
            // character.
            final int start = ctx.s();
            ctx.H(markdownImage);

            // Nothing was written for the image: insert an object replacement character to carry the span
            if (start == ctx.s()) {
                ((r_2) ctx.d).a('\uFFFC');
            }

            final na.e_2 props = (na.e_2) ctx.b;
            final h_2 imageProps = (h_2) ctx.c;

            // An image whose parent is a paragraph node is passed to the factory as a block image.
            final boolean parentIsParagraph = markdownImage.getParent() instanceof n_2;

            io.noties.markwon.image.h_2.a.b(imageProps, markdownImage.getDestination());

            io.noties.markwon.image.h_2.b.b(imageProps, parentIsParagraph);

            // Clear this key so a value left by an earlier image does not suppress this one's
            // span.
            io.noties.markwon.image.h_2.c.b(imageProps, null);

            // Plain images get false, so IS_VIDEO is never left over from an earlier node.
            final boolean isVideoThumbnail = markdownImage instanceof VideoThumbnail && ((VideoThumbnail) markdownImage).isVideo();

            VideoProps.IS_VIDEO.b(imageProps, isVideoThumbnail);
            // The props must all be set before this call, since the factory reads them here.
            ctx.D(start, spanFactory.getSpans(props, imageProps));
        }
    }

    @Override
    public void visit(final l_2 renderContext, final md.r_2 node) {
        renderImage(renderContext, (md.l_2) node);
    }
}
