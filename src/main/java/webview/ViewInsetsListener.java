package webview;

import android.os.Build;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

/**
 * kind picks the behavior, and sessionId is used as a plain int whose role depends on kind.
 */
public final class ViewInsetsListener implements androidx.core.view.OnApplyWindowInsetsListener {
    public final int kind;
    public final int sessionId;

    /**
     * Note the argument order: the first int becomes sessionId and the second becomes kind.
     */
    public ViewInsetsListener(int i, int i2) {
        this.kind = i2;
        this.sessionId = i;
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public final WindowInsetsCompat onApplyWindowInsets(final View view, final WindowInsetsCompat insets) {
        // The builder picks the newest implementation the device's API level supports.
        WindowInsetsCompat.Builder builder = new WindowInsetsCompat.Builder(insets);

        Insets type = Insets.NONE;

        builder.setInsets(this.sessionId, type);
        return builder.build();
    }
}
