package im.crisp.client.internal.viewholders;

import android.view.View;

import androidx.annotation.NonNull;

import im.crisp.client.internal.content.PickerMessage;

/**
 * A choice the operator offers: its question.
 */
final class PickerViewHolder extends PlainContentHolder {

    PickerViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public void bind(PickerMessage picker, long fingerprint) {
        showText(picker.getText());
    }
}
