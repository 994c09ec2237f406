package im.crisp.client.internal.markdown;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

import im.crisp.client.internal.utils.DensityUtils;

import io.noties.markwon.image.h_2;
import io.noties.markwon.image.m_2;

import na.e_2;
import na.n_2;

/**
 * Builds spans for image nodes, drawing a play button over those flagged as video.
 */
public final class PlayButtonSpanFactory extends m_2 {

    private final int sizeDp;
    private final BitmapDrawable playButton;

    public PlayButtonSpanFactory(Context context) {
        super(0);
        int verticalPadding = DensityUtils.dpToPx(context, 4);
        // The field holds a pixel value converted from 4 dp, despite its name.
        sizeDp = verticalPadding;

        // Try to find play_button resource
        int playButtonRes = DensityUtils.getDrawableId(context, "crisp_play_button");
        BitmapDrawable playButtonTemp = null;

        // A zero id means no such drawable exists, so the play button stays null.
        if (playButtonRes != 0) {
            Resources resources = context.getResources();
            playButtonTemp = (BitmapDrawable) resources.getDrawable(playButtonRes, null);
        }

        playButton = playButtonTemp;
    }

    @Override
    public Object getSpans(e_2 props, n_2 node) {
        final oa.g_2 cfg = props.a;
        final String destination = (String) h_2.a.a(node);

        u9.h_2 imageNode = (u9.h_2) node;

        // Whatever is stored under this key makes the image get no span at all.
        if (imageNode.a.get(h_2.c) != null) {
            e9.b_2.e();
            return null;
        }

        ImageDrawable drawable = new ImageDrawable(
                destination,
                props.b,
                props.f,
                null,
                sizeDp,
                (Boolean) imageNode.a.get(VideoProps.IS_VIDEO),
                playButton
        );

        Object blockValue = imageNode.a.get(h_2.b);
        // A missing block flag counts as inline (false) rather than failing on unboxing.
        boolean block = (Boolean) (blockValue != null ? blockValue : Boolean.FALSE);

        return new io.noties.markwon.image.g_2(cfg, drawable, block);
    }
}
