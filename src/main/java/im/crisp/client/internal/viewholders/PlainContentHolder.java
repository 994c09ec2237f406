/*
 * Base for rows that show one string in the bubble. The constructor binds the status labels and
 * finds the text view, and subclasses fill it through showText.
 */
package im.crisp.client.internal.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import im.crisp.client.R;

/**
 * A message shown as its text in a bubble.
 */
abstract class PlainContentHolder extends BaseMessageHolder {

    private final TextView textView;

    PlainContentHolder(@NonNull View itemView) {
        super(itemView);
        bindStatusLabels(itemView.getContext());
        textView = itemView.findViewById(R.id.crisp_sdk_message_text);
    }

    final void showText(String text) {
        textView.setText(text);
    }
}
