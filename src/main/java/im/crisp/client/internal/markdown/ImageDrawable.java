/*
 * Extends Markwon's asynchronous image drawable. The loaded image is drawn shifted down by
 * padding, inside a box made taller by twice the padding, which leaves equal space above and below
 * it. The video flag, with null read as false, adds a play button centred in the bounds once the
 * image has loaded.
 */
package im.crisp.client.internal.markdown;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;

import io.noties.markwon.image.AsyncDrawable;
import io.noties.markwon.image.AsyncDrawableLoader;
import io.noties.markwon.image.ImageSize;
import io.noties.markwon.image.ImageSizeResolver;

/**
 * A markdown image with space above and below it, and a play button in its middle when it stands
 * for a video.
 */
public final class ImageDrawable extends AsyncDrawable {

    private final int padding;
    private final boolean video;
    private final BitmapDrawable playButton;

    public ImageDrawable(String destination, AsyncDrawableLoader loader, ImageSizeResolver resolver, ImageSize size, int padding, Boolean video, BitmapDrawable playButton) {
        super(destination, loader, resolver, size);
        this.padding = padding;
        this.video = video != null && video;
        this.playButton = playButton;
    }

    @Override
    public int getIntrinsicHeight() {
        // Example: an image 200 high with a padding of 8 reports 216, which is 8 above plus 8
        // below.
        return super.getIntrinsicHeight() + 2 * padding;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // save and restore keep the downward shift from moving the play button or anything drawn
        // afterwards.
        canvas.save();
        canvas.translate(0, padding);
        super.draw(canvas);
        canvas.restore();
        if (video && playButton != null && hasResult()) {
            Rect bounds = getBounds();
            int width = playButton.getIntrinsicWidth();
            int height = playButton.getIntrinsicHeight();
            int left = bounds.left + (bounds.width() - width) / 2;
            int top = bounds.top + (bounds.height() - height) / 2;
            playButton.setBounds(left, top, left + width, top + height);
            playButton.draw(canvas);
        }
    }
}
