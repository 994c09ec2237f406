/*
 * Draws one choice of a picker message as a MaterialButton and reports picks to a
 * PickerActionListener. The constructor builds theme-based color lists once. bind then sets the
 * label, an optional icon and the mode. Before the picker is answered, each button is checkable
 * and checking it reports the item. After it is answered, only the selected item stays enabled and
 * reports clicks. Both paths end in listener.onPicked with the button's context.
 */
package im.crisp.client.internal.viewholders;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.content.PickerMessage.ChatItem;
import im.crisp.client.internal.drawables.IconDrawable;
import im.crisp.client.internal.theme.ThemeUtils.ThemeColor;
import im.crisp.client.internal.utils.ColorUtils;

final class PickerButtonHolder extends RecyclerView.ViewHolder {

    public interface PickerActionListener {
        void onPicked(Context context, ChatItem item);
    }

    private final MaterialButton button;
    private final PickerActionListener listener;
    /**
     * Icon alpha for disabled buttons, derived from the same dimen value as the faded stroke and
     * text colors.
     */
    private int disabledAlpha;

    public PickerButtonHolder(View itemView, PickerActionListener listener) {
        super(itemView);

        this.button = (MaterialButton) itemView;
        this.listener = listener;

        Context context = itemView.getContext();
        applyColors(context);
    }

    private void applyColors(Context context) {
        final int[][] states;
        final int[] strokeColors;
        final int[] textColors;
        final int[] tintColors;

        ThemeColor themeColor;
        int colorPrimary;
        int colorOnPrimary;
        int colorTransparent;
        ColorStateList mcButtonTextColor, mcButtonTintColor, mcButtonStrokeColor;

        TypedValue typedValue;
        float alpha;
        int disabledPrimaryColor;

        Resources resources;

        themeColor = ThemeColor.getThemeColor();
        colorPrimary = themeColor.getRegular(context);
        colorOnPrimary = themeColor.getReverse(context);
        colorTransparent = Color.TRANSPARENT;

        typedValue = new TypedValue();
        resources = context.getResources();
        // Passing true resolves references, so the float value itself is read from the dimen.
        resources.getValue(R.dimen.crisp_sdk_chat_messages_picker_button_disabled_alpha, typedValue, true);
        alpha = typedValue.getFloat();
        disabledAlpha = ColorUtils.toAlpha(alpha);
        disabledPrimaryColor = ColorUtils.withAlpha(colorPrimary, alpha);

        // Collect default effective states
        states = new int[3][];
        // ColorStateList takes the first spec that matches, so the order matters. An enabled
        // checkable button matches states[0], and an enabled non-checkable one falls to states[1].
        // The empty spec in states[2] catches everything else, which means disabled buttons. For
        // example, the selected item after answering is enabled and non-checkable, so it gets a
        // primary background with on-primary text.
        states[0] = new int[]{android.R.attr.state_enabled, android.R.attr.state_checkable}; // Checkable
        states[1] = new int[]{android.R.attr.state_enabled}; // Non-checkable
        states[2] = new int[]{}; // Disabled

        // Background is transparent for checkable and disabled, primary for non-checkable
        tintColors = new int[]{colorTransparent, colorPrimary, colorTransparent};
        // Stroke is primary for checkable and non-checkable, faded primary for disabled
        strokeColors = new int[]{colorPrimary, colorPrimary, disabledPrimaryColor};
        // Text/drawable is primary for checkable, on-primary for non-checkable, faded primary for disabled
        textColors = new int[]{colorPrimary, colorOnPrimary, disabledPrimaryColor};

        mcButtonTextColor = new ColorStateList(states, textColors);
        mcButtonTintColor = new ColorStateList(states, tintColors);
        mcButtonStrokeColor = new ColorStateList(states, strokeColors);

        // The background tint is set on itemView, which is the same view as button.
        itemView.setBackgroundTintList(mcButtonTintColor);
        button.setStrokeColor(mcButtonStrokeColor);
        button.setTextColor(mcButtonTextColor);
    }

    /**
     * With answered false, the button is checkable and reports a pick when checked. With answered
     * true, only the selected item stays enabled and reports plain clicks, and the others are
     * shown disabled.
     */
    public void bind(ChatItem item, boolean answered) {
        IconDrawable iconDrawable;
        String iconName;

        MaterialButton.OnCheckedChangeListener buttonListener;

        // Holders are reused, so the checked listeners from the previous item's bind are removed
        // before new ones are added.
        button.clearOnCheckedChangeListeners();
        button.setText(item.getLabel());

        iconName = item.getIcon();
        iconDrawable = iconName != null ? new IconDrawable(iconName, button, 14) : null;
        button.setIcon(iconDrawable);

        if (!answered) {
            button.setCheckable(true);
            // Unchecking happens before the new checked listener is added, so resetting a reused
            // button does not report a pick.
            button.setChecked(false);
            // A click listener left from a bind of a selected item would report that item too.
            button.setOnClickListener(null);

            buttonListener = (materialButton, isChecked) -> onButtonChecked(item, materialButton, isChecked);
            button.addOnCheckedChangeListener(buttonListener);
            button.setEnabled(true);
        } else {
            // After answering, the selected item stays enabled as a plain button, and clicking it
            // reports the item again. The other items are unchecked and disabled, which gives them
            // the faded colors.
            if (item.isSelected()) {
                button.setCheckable(false);
                button.setOnClickListener(v -> onButtonClick(item, v));
                button.setEnabled(true);
            } else {
                button.setCheckable(true);
                button.setChecked(false);
                button.setOnClickListener(null);
                button.setEnabled(false);
            }
        }

        if (iconDrawable != null) {
            // Icon alpha follows the enabled state
            iconDrawable.setAlpha(button.isEnabled() ? 255 : disabledAlpha);
        }
    }

    /**
     * Routes a click for the given item into the holder's listener, in the same way as a click on
     * the selected answered button.
     */
    static void bindClick(PickerButtonHolder holder, ChatItem item, View view) {
        holder.onButtonClick(item, view);
    }

    /**
     * The view argument is not used; the context comes from the holder's own button.
     */
    private void onButtonClick(ChatItem item, View button) {
        listener.onPicked(this.button.getContext(), item);
    }

    private void onButtonChecked(ChatItem item, MaterialButton button, boolean checked) {
        if (checked) {
            listener.onPicked(this.button.getContext(), item);
        }
    }
}
