/*
 * Serves as both the inset listener and the inset-animation callback of one view. While no
 * keyboard animation runs, each inset dispatch pads the view at once. Once an animation that
 * involves the IME starts, dispatches only record the latest insets, onProgress pads the view on
 * each frame, and onEnd applies the recorded final insets. The hand-off works only if the same
 * object is set as both listener and callback.
 */
package im.crisp.client.internal.ui;

import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

/**
 * Keeps the chat box clear of the system bars and the keyboard: pads the view by their insets,
 * and holds the padding back while the keyboard animates so the view follows it.
 */
public final class WindowInsetsHandler extends WindowInsetsAnimationCompat.Callback implements OnApplyWindowInsetsListener {

    private static final int TYPES = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime();

    private final Window window;
    private boolean animating;
    private View view;
    private WindowInsetsCompat lastInsets;

    public WindowInsetsHandler(Window window) {
        // Continue-on-subtree still lets child views receive the animation after this callback.
        super(DISPATCH_MODE_CONTINUE_ON_SUBTREE);
        this.window = window;
    }

    @NonNull
    @Override
    public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
        view = v;
        lastInsets = insets;
        if (!animating) {
            apply(v, insets);
        }
        // Returning CONSUMED keeps child views from padding for the same insets again.
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    public void onPrepare(@NonNull WindowInsetsAnimationCompat animation) {
        // Only keyboard animations defer padding; an animation of the system bars alone leaves the
        // listener padding directly.
        animating = (animation.getTypeMask() & WindowInsetsCompat.Type.ime()) != 0;
    }

    @NonNull
    @Override
    public WindowInsetsCompat onProgress(@NonNull WindowInsetsCompat insets, @NonNull List<WindowInsetsAnimationCompat> running) {
        if (view != null) {
            apply(view, insets);
        }
        return insets;
    }

    @Override
    public void onEnd(@NonNull WindowInsetsAnimationCompat animation) {
        animating = false;
        // The recorded insets are the last state dispatched during the animation; without this
        // step the padding would stay at the last frame.
        if (view != null && lastInsets != null) {
            apply(view, lastInsets);
        }
    }

    private static void apply(View v, WindowInsetsCompat insets) {
        // TYPES joins the bars and the keyboard, so each side takes the larger of the two; for
        // example, a 48 px navigation bar under a 300 px keyboard gives a bottom padding of 300.
        Insets bars = insets.getInsets(TYPES);
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
    }
}
