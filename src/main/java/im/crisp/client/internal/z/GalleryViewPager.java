package im.crisp.client.internal.z;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The gallery's pager: disabled, it does not turn pages, so a zoomed image gets the gestures.
 */
public final class GalleryViewPager extends ViewPager {

    public GalleryViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While disabled, touches are not intercepted, so they reach the child image.
        return isEnabled() && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on the first touch also keeps the rest of that gesture away from the
        // pager.
        return isEnabled() && super.onTouchEvent(event);
    }
}
