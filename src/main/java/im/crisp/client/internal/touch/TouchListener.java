package im.crisp.client.internal.touch;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import z7.k_2;

/**
 * Dispatches on type. Type 0 expects target to be a GalleryPresenter, and any other value expects
 * a k_2. A target that doesn't match its type fails the cast on the first touch.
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
            default: {
                final k_2 selectableText = (k_2) target;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The time gap is measured against o, the uptime stored at the previous
                    // ACTION_UP.
                    final long timeDiff = SystemClock.uptimeMillis() - selectableText.o;
                    // Reset the flag unless the previous tap ended within the last 300ms
                    if (timeDiff < 0 || timeDiff > 300L) {
                        selectableText.m = false;
                    }
                    selectableText.t();
                    // m is left true and o is stamped, so the next ACTION_UP measures its gap from
                    // this one.
                    selectableText.m = true;
                    selectableText.o = SystemClock.uptimeMillis();
                }
            }
            // The non-gallery branch never consumes the event, so the view's own touch handling
            // still runs.
            return false;
        }
    }
}
