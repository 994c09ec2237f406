package im.crisp.client.internal.viewholders;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * The rating question.
 */
final class FeedbackViewHolder extends PickerDetailViewHolder {

    FeedbackViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
