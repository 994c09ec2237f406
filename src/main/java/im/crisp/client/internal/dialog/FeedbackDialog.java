/*
 * Shows the feedback layout inside a dialog and hands the inflated view, together with this
 * dialog's dismiss, to FeedbackFragment.bindRating. The rating form's own logic then runs and can
 * close the dialog.
 */
package im.crisp.client.internal.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import im.crisp.client.R;
import im.crisp.client.internal.tasks.FeedbackFragment;

/**
 * The rating dialog: the feedback panel's form, closed once the rating is sent.
 */
public final class FeedbackDialog extends DialogFragment {

    public static FeedbackDialog newInstance() {
        return new FeedbackDialog();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the DialogFragment attaches the returned view itself.
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_feedback, container, false);
        // The dialog does no rating handling of its own; dismiss is only passed in as a callback.
        FeedbackFragment.bindRating(view, this::dismiss);
        return view;
    }
}
