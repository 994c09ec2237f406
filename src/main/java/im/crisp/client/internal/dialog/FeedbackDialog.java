package im.crisp.client.internal.dialog;

import androidx.fragment.app.DialogFragment;

/**
 * The rating dialog. Its content is not in this build yet.
 */
public final class FeedbackDialog extends DialogFragment {

    public static FeedbackDialog newInstance() {
        return new FeedbackDialog();
    }
}
