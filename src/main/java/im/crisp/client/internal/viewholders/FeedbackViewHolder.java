package im.crisp.client.internal.viewholders;

import android.view.View;

import androidx.annotation.NonNull;

import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.content.PickerMessage;
import im.crisp.client.internal.data.SessionStatus;

/**
 * The rating question: "rate" opens the feedback panel, "ignore" lets the question go. The
 * question is local to this client, so the answer goes to the session's state, not to the server
 * as message content.
 */
final class FeedbackViewHolder extends PickerDetailViewHolder {

    FeedbackViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    @Override
    void onChoice(PickerMessage picker, PickerMessage.ChatItem choice, long fingerprint) {
        String rate = SessionStatus.Options.FeedbackState.getPickValue(SessionStatus.Options.FeedbackState.RATE);
        // Constant first, so a null or unknown value counts as ignore instead of throwing.
        if (rate.equals(choice.getValue())) {
            // The base onChoice is not run: no choice is marked and no message content is updated.
            CrispBus.getInstance().sendRateRequest();
            CrispBus.getInstance().toggleFeedbackPanel(true);
        } else {
            CrispBus.getInstance().ignoreFeedbackRequest();
        }
    }
}
