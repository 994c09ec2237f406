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

/**
 * Builds spans for image nodes, drawing a play button over those flagged as video.
 */
public final class PlayButtonSpanFactory extends ImageSpanFactory {

    private final int sizeDp;
    private final BitmapDrawable playButton;

    public PlayButtonSpanFactory(Context context) {
        int verticalPadding = DensityUtils.dpToPx(context, 4);
        // The field holds a pixel value converted from 4 dp, despite its name.
        sizeDp = verticalPadding;

        // Try to find play_button resource
        int playButtonRes = DensityUtils.getResourceId(context, "crisp_play_button");
        BitmapDrawable playButtonTemp = null;

        // A zero id means no such drawable exists, so the play button stays null.
        if (playButtonRes != 0) {
            Resources resources = context.getResources();
            playButtonTemp = (BitmapDrawable) resources.getDrawable(playButtonRes, null);
        }

        playButton = playButtonTemp;
    }

    @Override
    public Object getSpans(@NonNull MarkwonConfiguration props, @NonNull RenderProps node) {
        final MarkwonTheme cfg = props.theme();
        final String destination = ImageProps.DESTINATION.require(node);

        RenderProps imageNode = node;

        // Whatever is stored under this key makes the image get no span at all.
        if (ImageProps.IMAGE_SIZE.get(imageNode) != null) {
            return null;
        }

        ImageDrawable drawable = new ImageDrawable(
                destination,
                props.asyncDrawableLoader(),
                props.imageSizeResolver(),
                null,
                sizeDp,
                VideoProps.IS_VIDEO.get(imageNode),
                playButton
        );

        Object blockValue = ImageProps.REPLACEMENT_TEXT_IS_LINK.get(imageNode);
        // A missing block flag counts as inline (false) rather than failing on unboxing.
        boolean block = (Boolean) (blockValue != null ? blockValue : Boolean.FALSE);

        return new AsyncDrawableSpan(cfg, drawable, AsyncDrawableSpan.ALIGN_BOTTOM, block);
    }
}
