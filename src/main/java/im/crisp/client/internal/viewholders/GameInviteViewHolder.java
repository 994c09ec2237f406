package im.crisp.client.internal.viewholders;

import android.view.View;

import androidx.annotation.NonNull;

import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.content.PickerMessage;
import im.crisp.client.internal.data.SessionStatus;

/**
 * The invitation to play while waiting for a reply: "play" has the chat box's listeners start the
 * game before it counts as played, "decline" only records the answer. The question is local to
 * this client, so the answer goes to the session's state, not to the server as message content.
 */
final class GameInviteViewHolder extends PickerDetailViewHolder {

    GameInviteViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    @Override
    void onChoice(PickerMessage picker, PickerMessage.ChatItem choice, long fingerprint) {
        String play = SessionStatus.Options.GameState.getPickValue(SessionStatus.Options.GameState.POSSIBLE);
        // Any value other than the pick of the POSSIBLE state, null included, declines.
        if (play.equals(choice.getValue())) {
            // The base onChoice is not run: no choice is marked and no content update goes out.
            CrispBus.getInstance().playGame();
        } else {
            CrispBus.getInstance().declineGame();
        }
    }
}
