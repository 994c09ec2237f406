/*
 * Shows an operator's choice message. bind sets the question text and hands the message, with its
 * fingerprint, to a new PickerAdapter that fills the choices list.
 */
package im.crisp.client.internal.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.content.PickerMessage;

/**
 * A choice the operator offers: its question and a button per choice (PickerAdapter).
 */
final class PickerViewHolder extends BaseMessageHolder {

    private final TextView textView;
    private final RecyclerView choicesView;

    PickerViewHolder(@NonNull View itemView) {
        super(itemView);
        bindStatusLabels(itemView.getContext());
        textView = itemView.findViewById(R.id.crisp_sdk_message_text);
        choicesView = itemView.findViewById(R.id.crisp_sdk_message_picker_choices);
    }

    public void bind(PickerMessage picker, long fingerprint) {
        textView.setText(picker.getText());
        // The adapter is rebuilt on every bind, so a recycled holder keeps none of the previous
        // message's choices.
        choicesView.setAdapter(new PickerAdapter(picker, fingerprint));
    }
}
