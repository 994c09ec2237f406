/*
 * Renders markdown image nodes for Markwon. It writes the image's child text, then wraps that text
 * in spans from the factory registered under VideoThumbnail, handing it the destination, a link
 * flag, a cleared size and a video flag through the shared render props. With no such factory, the
 * image stays as plain child text.
 */
package im.crisp.client.internal.markdown;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SpanFactory;
import io.noties.markwon.image.ImageProps;

import org.commonmark.node.Image;
import org.commonmark.node.Link;
import org.commonmark.node.Node;

public class ImageNodeVisitor implements MarkwonVisitor.NodeVisitor<Node> {

    public void renderImage(final MarkwonVisitor visitor, final Image markdownImage) {
        final SpanFactory spanFactory = visitor.configuration().spansFactory().get(VideoThumbnail.class);

        if (spanFactory == null) {
            visitor.visitChildren(markdownImage);
        } else {
            // The span starts at this offset, so it covers exactly the text the children add.
            final int start = visitor.length();
            visitor.visitChildren(markdownImage);

            // Nothing was written for the image: insert an object replacement character to carry the span
            if (start == visitor.length()) {
                visitor.builder().append('\uFFFC');
            }

            final MarkwonConfiguration props = visitor.configuration();
            final RenderProps imageProps = visitor.renderProps();

            // An image inside a link tells the factory that its replacement text is a link.
            final boolean parentIsLink = markdownImage.getParent() instanceof Link;

            ImageProps.DESTINATION.set(imageProps, markdownImage.getDestination());

            ImageProps.REPLACEMENT_TEXT_IS_LINK.set(imageProps, parentIsLink);

            // Cleared so the factory sees no size; PlayButtonSpanFactory returns no span when one
            // is set.
            ImageProps.IMAGE_SIZE.set(imageProps, null);

            // True only for a VideoThumbnail whose isVideo holds; a plain Image gives false.
            final boolean isVideoThumbnail = markdownImage instanceof VideoThumbnail && ((VideoThumbnail) markdownImage).isVideo();

            VideoProps.IS_VIDEO.set(imageProps, isVideoThumbnail);
            visitor.setSpans(start, spanFactory.getSpans(props, imageProps));
        }
    }

    @Override
    public void visit(final MarkwonVisitor visitor, final Node node) {
        // The cast expects this visitor to be registered for Image nodes only; any other node type
        // throws ClassCastException.
        renderImage(visitor, (Image) node);
    }
}
