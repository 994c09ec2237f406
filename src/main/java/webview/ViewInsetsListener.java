package webview;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

/**
 * typeMask holds the WindowInsetsCompat types whose insets are set to none; kind is not read.
 */
public final class ViewInsetsListener implements androidx.core.view.OnApplyWindowInsetsListener {
    public final int kind;
    public final int typeMask;

    /**
     * Note the argument order: the first int becomes typeMask and the second becomes kind.
     */
    public ViewInsetsListener(int typeMask, int kind) {
        this.kind = kind;
        this.typeMask = typeMask;
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public final WindowInsetsCompat onApplyWindowInsets(final View view, final WindowInsetsCompat insets) {
        // The builder picks the newest implementation the device's API level supports.
        WindowInsetsCompat.Builder builder = new WindowInsetsCompat.Builder(insets);

        builder.setInsets(this.typeMask, Insets.NONE);
        return builder.build();
    }
}
