package im.crisp.client.internal.viewholders;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.content.PickerMessage;

/**
 * A question the chat box asks on its own (ask rows): its text and a button per answer. An answer
 * is marked in the message and sent as the message's new content.
 */
abstract class PickerDetailViewHolder extends BaseMessageHolder {

    private final TextView textView;
    private final LinearLayout choicesView;

    PickerDetailViewHolder(@NonNull View itemView) {
        super(itemView);
        bindStatusLabels(itemView.getContext());
        textView = itemView.findViewById(R.id.crisp_sdk_message_text);
        choicesView = itemView.findViewById(R.id.crisp_sdk_message_ask_choices);
    }

    public void bind(PickerMessage picker, long fingerprint) {
        textView.setText(picker.getText());
        // Buttons are rebuilt on each bind. Without removeAllViews, a recycled holder would keep
        // the previous question's buttons.
        choicesView.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
        for (PickerMessage.ChatItem choice : picker.getChoices()) {
            // attachToRoot is false because addView below adds the button, while choicesView still
            // supplies its layout params.
            MaterialButton button = (MaterialButton) inflater.inflate(R.layout.crisp_sdk_row_message_content_picker, choicesView, false);
            button.setText(choice.getLabel());
            button.setCheckable(true);
            button.setChecked(choice.isSelected());
            // Captures this bind's picker and fingerprint. Subclasses that override onChoice
            // handle the tap without marking or sending.
            button.setOnClickListener(v -> onChoice(picker, choice, fingerprint));
            choicesView.addView(button);
        }
    }

    /**
     * The answer is marked in the message and sent as its new content.
     */
    void onChoice(PickerMessage picker, PickerMessage.ChatItem choice, long fingerprint) {
        // Marked before sending, so the content sent already carries the selection.
        picker.selectChoice(choice);
        CrispBus.getInstance().updateMessageContent(fingerprint, picker);
    }

    /**
     * The answer buttons take no tap while the answer is being sent.
     */
    final void setChoicesEnabled(boolean enabled) {
        // Only the current buttons are affected. A later bind replaces them, so the status has to
        // be applied again after each bind.
        for (int i = 0; i < choicesView.getChildCount(); i++) {
            choicesView.getChildAt(i).setEnabled(enabled);
        }
    }
}
