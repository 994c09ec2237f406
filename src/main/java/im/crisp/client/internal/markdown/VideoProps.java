package im.crisp.client.internal.markdown;

import io.noties.markwon.Prop;

/**
 * Render properties of images that stand for a video.
 */
public final class VideoProps {

    /**
     * Nullable: an image without this prop is not a video.
     */
    public static final Prop<Boolean> IS_VIDEO = Prop.of("im.crisp.client.markdown.IS_VIDEO");
}
