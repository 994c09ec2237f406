/*
 * Backs a list of picker buttons in one of two modes. For a picker message it reads choices from
 * the PickerMessage and acts as its own click listener; for a system message it shows a fixed
 * option list and passes clicks to the listener it was given. Every button is bound with a shared
 * answered flag, which is set when a choice is already selected or once one is picked. In
 * picker-message mode, a pick selects the choice, rebinds all buttons, pushes the updated content
 * through CrispBus under the message id, and then runs the choice's link or frame action.
 */
package im.crisp.client.internal.viewholders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.content.PickerMessage;
import im.crisp.client.internal.util.LinkOpener;

import java.util.Collections;
import java.util.List;

public class PickerAdapter extends RecyclerView.Adapter<PickerButtonHolder> implements PickerButtonHolder.PickerActionListener {
    private final PickerMode mode;
    private final long messageId;
    private final PickerButtonHolder.PickerActionListener listener;
    private final List<PickerMessage.ChatItem> options;
    private PickerMessage content;
    private boolean answered;

    /**
     * answered starts true when any choice arrives already selected, so a rebuilt adapter for an
     * answered picker shows every button as answered.
     */
    public PickerAdapter(PickerMessage content, long messageId) {
        this.mode = PickerMode.PICKER_MESSAGE;
        this.listener = this;
        this.messageId = messageId;
        this.content = content;
        boolean hasSelectedButton = false;
        for (PickerMessage.ChatItem choice : content.getChoices()) {
            if (choice.isSelected()) {
                hasSelectedButton = true;
                break;
            }
        }
        this.answered = hasSelectedButton;
        this.options = Collections.emptyList();

    }

    /**
     * Holders receive this.listener, so clicks in this mode go to the supplied listener rather
     * than to this adapter's onPicked.
     */
    public PickerAdapter(List<PickerMessage.ChatItem> options, PickerButtonHolder.PickerActionListener listener) {
        this.mode = PickerMode.SYSTEM_MESSAGE;
        this.listener = listener;
        this.options = options;
        this.messageId = -1;
        this.content = null;
        this.answered = false;

    }

    @Override
    public PickerButtonHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View buttonView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.crisp_sdk_row_message_content_picker,
                        parent,
                        false);
        return new PickerButtonHolder(buttonView, this.listener);
    }

    @Override
    public void onBindViewHolder(PickerButtonHolder holder, int position) {
        // The default case shares the picker-message branch, which reads from content.
        switch (this.mode) {
            default:
            case PICKER_MESSAGE:
                holder.bind(this.content.getChoices().get(position), this.answered);
                break;
            case SYSTEM_MESSAGE:
                holder.bind(this.options.get(position), this.answered);
                break;
        }
    }

    @Override
    public int getItemCount() {
        switch (this.mode) {
            default:
            case PICKER_MESSAGE:
                return this.content.getChoices().size();
            case SYSTEM_MESSAGE:
                return this.options.size();
        }
    }

    @Override
    public void onPicked(Context context, PickerMessage.ChatItem option) {
        // Picking a choice that is already selected skips the update and the CrispBus push, but
        // its action below still runs.
        if (!this.content.isChoiceSelected(option)) {
            this.content.selectChoice(option);
            this.answered = true;
            this.notifyDataSetChanged();
            CrispBus.getInstance().updateMessageContent(this.messageId, this.content);

        }

        // Handle custom actions, if any
        PickerMessage.ChatItem.ChoiceAction action = option.getAction();
        if (action != null) {
            String value = action.getTarget();
            switch (action.getType()) {
                case LINK:
                    LinkOpener.open(
                            context,
                            value);
                    break;
                case FRAME:
                    CrispBus.getInstance().sendPairData(this.content.getText(), value);
                    break;
            }
        }
    }

    /**
     * Only system-message mode rebinds here, since its options list can only be refreshed from
     * outside.
     */
    public final void refresh() {
        if (this.mode == PickerMode.SYSTEM_MESSAGE) {
            this.notifyDataSetChanged();

        }


    }

    public enum PickerMode {
        PICKER_MESSAGE,
        SYSTEM_MESSAGE

    }
}
