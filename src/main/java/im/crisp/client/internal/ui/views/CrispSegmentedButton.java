/*
 * Keeps one MaterialButton child checked inside a LinearLayout. addView takes in only
 * MaterialButton children, records their IDs and listens to their checked state. When a child
 * turns checked, onCheckedChanged makes it the only checked child and disables it, so tapping it
 * again cannot uncheck it. It then reports the button's ID to the listener. check selects a button
 * by ID from code, and checkedId remembers the current choice.
 */
package im.crisp.client.internal.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;

import java.util.HashSet;
import java.util.Set;

public final class CrispSegmentedButton extends LinearLayout implements MaterialButton.OnCheckedChangeListener {
    public interface OnCheckedListener {
        void onChecked(int checkedId);
    }

    /**
     * IDs of the buttons accepted by addView; selectIfNeeded, and so check, ignore any other ID.
     */
    private Set<Integer> checkableIds = new HashSet<>();
    private OnCheckedListener onCheckedListener;
    /**
     * Stays View.NO_ID until a button is checked.
     */
    private int checkedId = View.NO_ID;

    public CrispSegmentedButton(Context context) {
        super(context);
    }

    public CrispSegmentedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CrispSegmentedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CrispSegmentedButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void setButtonState(int buttonId, boolean checked) {
        MaterialButton button;
        View view = findViewById(buttonId);
        // An ID that is not found, or that belongs to a view that is not a MaterialButton, is
        // ignored.
        if (view instanceof MaterialButton) {
            button = (MaterialButton) view;

            if (checked) {
                // Checked button is disabled; it is re-enabled when unchecked
                button.setChecked(true);
                button.setEnabled(false);
            } else {
                // Restore visual state
                button.setEnabled(true);
                button.setChecked(false);
            }
        }
    }

    private MaterialButton getButton(int index) {
        return (MaterialButton) getChildAt(index);
    }

    private void selectIfNeeded(int buttonId, boolean isChecked) {
        // Skipping the already checked ID avoids running checkButton again for a button that
        // already holds the state.
        if (isChecked && checkableIds.contains(buttonId) && buttonId != checkedId) {
            // Newly checked button
            checkButton(buttonId);
        }
    }

    private void checkButton(int buttonId) {
        checkedId = buttonId;

        // Walks every child, so the cast in getButton relies on addView having accepted only
        // MaterialButtons.
        for (int i = 0; i < getChildCount(); i++) {
            // Only the checked button keeps the checked state
            int id = getButton(i).getId();
            setButtonState(id, id == buttonId);
        }
    }

    private void notifyListener(int checkedId) {
        if (onCheckedListener != null) {
            onCheckedListener.onChecked(checkedId);
        }
    }

    public void check(int buttonId) {
        // Takes the same path as a button added already checked: an ID that addView never
        // recorded, or that is already checked, does nothing, and no listener call is made here
        // directly.
        selectIfNeeded(buttonId, true);
    }

    public void setOnButtonCheckedListener(OnCheckedListener onCheckedListener) {
        this.onCheckedListener = onCheckedListener;
    }

    public int getCheckedButtonId() {
        return checkedId;
    }

    @Override
    public void onCheckedChanged(MaterialButton button, boolean isChecked) {
        int buttonId = button.getId();
        // Unchecks are ignored; the listener hears only the newly checked ID.
        if (isChecked) {
            // Check this button and uncheck the others
            setButtonState(buttonId, true);
            checkButton(buttonId);

            notifyListener(buttonId);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Other views are dropped silently and never appear in the layout.
        if (!(child instanceof MaterialButton)) {
            return;
        }

        super.addView(child, index, params);

        MaterialButton button = (MaterialButton) child;
        int buttonId = button.getId();

        checkableIds.add(buttonId);
        button.addOnCheckedChangeListener(this);
        // A button that arrives already checked, for example from XML, becomes the group's checked
        // button at once.
        selectIfNeeded(buttonId, button.isChecked());
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);

        // Only tracked buttons are detached, so the group stops reacting to their later state
        // changes.
        if (child instanceof MaterialButton && checkableIds.remove(child.getId())) {
            ((MaterialButton) child).removeOnCheckedChangeListener(this);
        }
    }
}
