package im.crisp.client.internal.viewholders;

import android.view.View;

import androidx.annotation.NonNull;

import im.crisp.client.internal.content.FieldMessage;

/**
 * A field the operator asks to fill: its question, and the answer once given.
 */
final class FieldViewHolder extends PlainContentHolder {

    FieldViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public void bind(FieldMessage field, long fingerprint) {
        showText(field.getValue() != null ? field.getText() + "\n" + field.getValue() : field.getText());
    }
}
