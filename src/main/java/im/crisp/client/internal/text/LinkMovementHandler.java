package im.crisp.client.internal.text;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Opens the links of a text; a tap beside a link goes to the anchor view, such as the message row.
 */
public final class LinkMovementHandler extends LinkMovementMethod {

    private final View anchor;

    public LinkMovementHandler(View anchor) {
        this.anchor = anchor;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Only the release is checked; down and move events always go to the link handling below.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int offset = widget.getOffsetForPosition(event.getX(), event.getY());
            // No clickable span under the finger: the tap is handed to the anchor and the link
            // handling is skipped.
            if (buffer.getSpans(offset, offset, ClickableSpan.class).length == 0) {
                return anchor.performClick();
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
