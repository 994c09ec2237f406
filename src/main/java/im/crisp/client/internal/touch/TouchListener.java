package im.crisp.client.internal.touch;

import android.view.MotionEvent;
import android.view.View;

/**
 * Dispatches on type. Type 0 expects target to be a GalleryPresenter. A target that doesn't match
 * its type fails the cast on the first touch.
 */
public final class TouchListener implements View.OnTouchListener {
    public final int type;
    public final Object target;

    public TouchListener(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (type) {
            case 0:
                return GalleryPresenter.handleTouch((GalleryPresenter) target, v, event);
            // Only the gallery uses this listener: any other type takes no touch.
            default:
                return false;
        }
    }
}
