/*
 * Shows a feedback form and sends a star rating with a comment through the bus. bindRating builds
 * five star buttons in the layout's star row and keeps the chosen count in shared state. The
 * submit button sends that count with the trimmed comment. Other screens can call bindRating on
 * the same layout and pass a callback to run after sending.
 */
package im.crisp.client.internal.tasks;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.feedback.Feedback;

/**
 * The feedback panel under the compose zone: one to five stars and a comment rate the
 * conversation.
 */
public final class FeedbackFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_feedback, container, false);
        // This panel passes no callback, so nothing runs after a rating is sent.
        bindRating(view, null);
        return view;
    }

    /**
     * Fills the rating form of crisp_sdk_fragment_feedback: a tap on a star picks that many, the
     * submit button sends the rating, then runs onSent.
     */
    public static void bindRating(@NonNull View view, @Nullable Runnable onSent) {
        LinearLayout starsView = view.findViewById(R.id.crisp_sdk_feedback_stars);
        EditText comment = view.findViewById(R.id.crisp_sdk_feedback_comment);
        MaterialButton submit = view.findViewById(R.id.crisp_sdk_feedback_submit);
        // A one-element array lets the click lambdas below change the chosen count, which a plain
        // local variable would not allow. It stays 0 until a star is tapped.
        int[] stars = {0};
        // Counts from 1, so each button's label and count match the stars it stands for, from 1★
        // to 5★.
        for (int i = 1; i <= 5; i++) {
            MaterialButton star = new MaterialButton(view.getContext());
            star.setText(i + "★");
            star.setCheckable(true);
            // Width 0 with weight 1 makes the five buttons share the row equally.
            star.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // A per-iteration copy, because the lambda cannot capture the changing loop variable.
            int count = i;
            star.setOnClickListener(v -> {
                stars[0] = count;
                // Checks every button before the tapped one, and the tapped one. For example,
                // tapping 3★ (count 3) checks children 0, 1 and 2 and unchecks 3 and 4.
                for (int j = 0; j < starsView.getChildCount(); j++) {
                    ((MaterialButton) starsView.getChildAt(j)).setChecked(j < count);
                }
                // Enabled only after a star is picked, so a rating sent from this flow has a count
                // from 1 to 5.
                submit.setEnabled(true);
            });
            starsView.addView(star);
        }
        submit.setOnClickListener(v -> {
            Editable text = comment.getText();
            // A null text becomes an empty comment, and surrounding spaces are trimmed before
            // sending.
            CrispBus.getInstance().sendFeedback(new Feedback(stars[0], text != null ? text.toString().trim() : ""));
            if (onSent != null) onSent.run();
        });
    }
}
