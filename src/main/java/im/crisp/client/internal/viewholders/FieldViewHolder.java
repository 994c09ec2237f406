package im.crisp.client.internal.viewholders;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.content.FieldMessage;
import im.crisp.client.internal.theme.ThemeUtils;

/**
 * A field the operator asks to fill: its question, an input and a submit button. The value is sent
 * as the message's new content; a value the field refuses (FieldMessage.isInvalid) is not sent.
 */
final class FieldViewHolder extends BaseMessageHolder {

    private final TextView textView;
    private final EditText inputView;
    private final View submitView;

    FieldViewHolder(@NonNull View itemView) {
        super(itemView);
        bindStatusLabels(itemView.getContext());
        textView = itemView.findViewById(R.id.crisp_sdk_message_text);
        inputView = itemView.findViewById(R.id.crisp_sdk_message_field_input);
        submitView = itemView.findViewById(R.id.crisp_sdk_message_field_submit);
    }

    public void bind(FieldMessage field, long fingerprint) {
        textView.setText(field.getText());
        inputView.setHint(field.getExplain());
        // The holder is recycled across fields, so the stored value is shown again and the
        // previous error is cleared on each bind.
        inputView.setText(field.getValue());
        inputView.setError(null);
        // Replaced on every bind; it captures this bind's field and fingerprint.
        submitView.setOnClickListener(v -> {
            String value = inputView.getText().toString().trim();
            // A blank input is stored as null, not as "", before the check.
            field.setValue(value.isEmpty() ? null : value);
            // The refused value is already set on the field; only sending is skipped.
            if (field.isInvalid()) {
                inputView.setError(ThemeUtils.LocalizedStrings.invalidMessageError(v.getContext()));
                return;
            }
            CrispBus.getInstance().updateMessageContent(fingerprint, field);
        });
    }
}
