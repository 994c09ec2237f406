/*
 * Builds the span for a markdown image: an AsyncDrawableSpan around an ImageDrawable. The
 * ImageDrawable loads the destination through Markwon's loader and size resolver and takes a 4 dp
 * padding. For nodes flagged as video it also gets the play-button bitmap. It reads the render
 * props that ImageNodeVisitor fills.
 */
package im.crisp.client.internal.markdown;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;

import im.crisp.client.internal.l0.DensityUtils;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.RenderProps;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.image.AsyncDrawableSpan;
import io.noties.markwon.image.ImageProps;
import io.noties.markwon.image.ImageSpanFactory;

public final class PlayButtonSpanFactory extends ImageSpanFactory {

    private final int paddingPx;
    private final BitmapDrawable playButton;

    public PlayButtonSpanFactory(Context context) {
        // Converted once here, so every span from this factory shares the same pixel padding.
        int verticalPadding = DensityUtils.dpToPx(context, 4);
        paddingPx = verticalPadding;

        // Try to find play_button resource
        int playButtonRes = DensityUtils.getDrawableResId(context, "crisp_play_button");
        BitmapDrawable playButtonTemp = null;

        // A resource id of 0 means no such drawable, so playButton stays null and the drawable
        // gets no play button.
        if (playButtonRes != 0) {
            Resources resources = context.getResources();
            // The cast needs the resource to be a bitmap; any other drawable type throws
            // ClassCastException.
            playButtonTemp = (BitmapDrawable) resources.getDrawable(playButtonRes, null);
        }

        playButton = playButtonTemp;
    }

    @Override
    public Object getSpans(@NonNull MarkwonConfiguration configuration, @NonNull RenderProps renderProps) {
        final MarkwonTheme theme = configuration.theme();
        // require throws if the visitor set no destination.
        final String destination = ImageProps.DESTINATION.require(renderProps);

        // A set size means no span is made for this image.
        if (ImageProps.IMAGE_SIZE.get(renderProps) != null) {
            return null;
        }

        ImageDrawable drawable = new ImageDrawable(
                destination,
                configuration.asyncDrawableLoader(),
                configuration.imageSizeResolver(),
                null,
                paddingPx,
                VideoProps.IS_VIDEO.get(renderProps),
                playButton
        );

        Boolean linkValue = ImageProps.REPLACEMENT_TEXT_IS_LINK.get(renderProps);
        // A missing link flag counts as false rather than failing on unboxing.
        boolean replacementTextIsLink = linkValue != null ? linkValue : Boolean.FALSE;

        return new AsyncDrawableSpan(theme, drawable, AsyncDrawableSpan.ALIGN_BOTTOM, replacementTextIsLink);
    }
}
