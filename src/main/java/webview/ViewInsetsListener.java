package webview;

import android.os.Build;
import android.view.View;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.o1_2;
import androidx.core.view.q1_2;
import androidx.core.view.r1_2;
import androidx.core.view.s1_2;
import androidx.core.view.t1_2;
import androidx.core.view.u1_2;

/**
 * kind picks the behavior, and sessionId is used as a plain int whose role depends on kind.
 */
public final class ViewInsetsListener implements androidx.core.view.OnApplyWindowInsetsListener, media.ListenerEvent, mapping.Mapper {
    public final int kind;
    public final int sessionId;

    /**
     * Only sessionId is kept; kind is fixed at 3 and the other arguments are not stored.
     */
    public ViewInsetsListener(playback.EventSource eventSource, int sessionId, player.Position oldPosition, player.Position newPosition) {
        this.kind = 3;
        this.sessionId = sessionId;
    }

    /**
     * Note the argument order: the first int becomes sessionId and the second becomes kind.
     */
    public ViewInsetsListener(int i, int i2) {
        this.kind = i2;
        this.sessionId = i;
    }

    @Override // media.ListenerEvent
    public final void applyTo(Object obj) {
        switch (this.kind) {
            case 1:
                ((player.Listener) obj).onAudioSessionIdChanged(this.sessionId);
                return;
            default:
                playback.PlaybackSettings settings = (playback.PlaybackSettings) obj;
                settings.getClass();
                // Only the value 1 also sets modeEnabled; any other value leaves it as it was but
                // still overwrites mode.
                if (this.sessionId == 1) {
                    settings.modeEnabled = true;
                }
                settings.mode = this.sessionId;
                return;
        }
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public final WindowInsetsCompat onApplyWindowInsets(final View view, final WindowInsetsCompat insets) {
        u1_2 builder;
        // Checks run from the highest API level down, so each device gets the newest builder it
        // supports.
        int i = Build.VERSION.SDK_INT;
        if (i >= 34) {
            builder = new t1_2(insets);
        } else if (i >= 31) {
            builder = new s1_2(insets);
        } else if (i >= 30) {
            builder = new r1_2(insets);
        } else if (i >= 29) {
            builder = new q1_2(insets);
        } else {
            builder = new o1_2(insets);
        }

        graphics.Insets type = graphics.Insets.NONE;

        builder.c(this.sessionId, type);
        return builder.b();
    }

    @Override // mapping.Mapper
    public final Object apply(Object obj) {
        Integer value = (Integer) obj;
        return this.sessionId;
    }
}
