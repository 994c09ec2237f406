package im.crisp.client.internal.markdown;

import org.commonmark.node.Image;

/**
 * A markdown image that stands for a video: it is drawn with a play button over it.
 */
public class VideoThumbnail extends Image {

    private final boolean video;

    /**
     * The destination and title go to the plain image node. Only the video flag is added.
     */
    public VideoThumbnail(String destination, String title, boolean video) {
        super(destination, title);
        this.video = video;
    }

    public boolean isVideo() {
        return video;
    }
}
