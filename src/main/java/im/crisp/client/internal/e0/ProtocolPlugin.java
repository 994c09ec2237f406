package im.crisp.client.internal.e0;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import im.crisp.client.internal.text.LinkMovementHandler;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonPlugin;

/**
 * How taps on rendered markdown are handled: a tap on a link opens it, any other tap goes to the
 * anchor view (the message row).
 */
public final class ProtocolPlugin extends AbstractMarkwonPlugin {

    private final View anchor;

    private ProtocolPlugin(View anchor) {
        this.anchor = anchor;
    }

    /**
     * The only way to build the plugin.
     */
    public static MarkwonPlugin create(View anchor) {
        return new ProtocolPlugin(anchor);
    }

    @Override
    public void afterSetText(@NonNull TextView textView) {
        // Runs after every text set, so each render installs a fresh handler tied to the same
        // anchor.
        textView.setMovementMethod(new LinkMovementHandler(anchor));
    }
}
