package im.crisp.client.internal.touch;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * The zoom state of one gallery page. Pinch zoom is not in this build yet: a page is never
 * zoomed, and reset only reports that.
 */
public final class GalleryPresenter {

    public interface Listener {
        void onTopMarginChanged(int position, int topMargin);

        void onPresenterChanged(@Nullable GalleryPresenter presenter);
    }

    private final Listener listener;

    public GalleryPresenter(Listener listener) {
        this.listener = listener;
    }

    public void reset() {
        listener.onPresenterChanged(null);
    }

    public static boolean handleTouch(GalleryPresenter presenter, View view, MotionEvent event) {
        return false;
    }
}
