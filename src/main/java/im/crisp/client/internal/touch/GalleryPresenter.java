package im.crisp.client.internal.touch;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * The zoom of one gallery page: a pinch scales the image between 1 and 4 times. The listener gets
 * this presenter when the image leaves its normal size, and null when it is back to it.
 */
public final class GalleryPresenter {

    public interface Listener {
        void onTopMarginChanged(int position, int topMargin);

        void onPresenterChanged(@Nullable GalleryPresenter presenter);
    }

    private static final float MAX_SCALE = 4f;

    private final View image;
    private final Listener listener;
    private final ScaleGestureDetector detector;
    /**
     * 1 is the normal size; zoom keeps the value within 1 and MAX_SCALE, and isZoomed compares
     * against 1.
     */
    private float scale = 1f;

    public GalleryPresenter(View image, Listener listener) {
        this.image = image;
        this.listener = listener;
        // The detector's factor is relative to the last handled scale event, so zoom multiplies it
        // into the current scale.
        this.detector = new ScaleGestureDetector(image.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor());
                // Handled, so the next factor is measured from this event instead of piling up.
                return true;
            }
        });
        image.setOnTouchListener(new TouchListener(0, this));
    }

    /**
     * Scales the image by the factor, within 1 and 4 times its size.
     */
    public void zoom(float factor) {
        boolean wasZoomed = isZoomed();
        // At scale 3 a factor of 2 gives 4, not 6; at scale 1 a factor of 0.5 stays at 1.
        setScale(Math.max(1f, Math.min(MAX_SCALE, scale * factor)));
        // The listener hears only when the scale crosses 1, not every step of a pinch.
        if (isZoomed() != wasZoomed) {
            listener.onPresenterChanged(isZoomed() ? this : null);
        }
    }

    public boolean isZoomed() {
        return scale > 1f;
    }

    /**
     * Back to the normal size; the caller leaves zoom mode itself.
     */
    public void reset() {
        // The next pinch then starts from 1 and reports this presenter again once it grows past
        // it.
        setScale(1f);
    }

    private void setScale(float scale) {
        this.scale = scale;
        image.setScaleX(scale);
        image.setScaleY(scale);
    }

    public static boolean handleTouch(GalleryPresenter presenter, View view, MotionEvent event) {
        return presenter.detector.onTouchEvent(event);
    }
}
