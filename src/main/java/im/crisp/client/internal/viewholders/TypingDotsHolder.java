/*
 * Shows a typing indicator as three dots in a card colored with the theme's primary color. Each
 * dot has its own repeating animator that moves it up and back along the Y axis. Start delays
 * stagger the three dots so they bounce one after another, and startAnimations and stopAnimations
 * run and end them as a set. Pixel sizes are computed once and shared by all instances through
 * static fields. Margins are fixed rather than depending on neighboring messages.
 */
package im.crisp.client.internal.viewholders;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.theme.ThemeUtils.ThemeColor;
import im.crisp.client.internal.utils.ColorUtils;
import im.crisp.client.internal.l0.DensityUtils;

final class TypingDotsHolder extends BaseMessageHolder {
    private final View dot1;
    private final View dot2;
    private final View dot3;

    private ObjectAnimator dot1Animator;
    private ObjectAnimator dot2Animator;
    private ObjectAnimator dot3Animator;

    /**
     * Shared by all holders and filled by the first one built; zero means the value has not been
     * computed yet.
     */
    private static int lastOfDayMarginTop = 0;
    private static int dotBounceHeight = 0;

    public TypingDotsHolder(View itemView) {
        super(itemView);
        if (dotBounceHeight == 0 || lastOfDayMarginTop == 0) {
            Context context = itemView.getContext();

            // Both values are negative: the bounce moves the dot upward, and the top margin pulls
            // the indicator up over the item above it.
            dotBounceHeight = DensityUtils.dpToPx(context, -5);
            lastOfDayMarginTop = DensityUtils.dpToPx(context, -11);
        }

        dot1 = itemView.findViewById(R.id.crisp_sdk_compose_dot_1);
        dot2 = itemView.findViewById(R.id.crisp_sdk_compose_dot_2);
        dot3 = itemView.findViewById(R.id.crisp_sdk_compose_dot_3);

        // Runs after the dot fields are assigned because applyTheme tints all three dots.
        applyTheme(itemView.getContext());

        createAnimators();
    }

    private void createAnimators() {
        int keyframeCount;
        Keyframe keyframes[];
        keyframeCount = 5;
        keyframes = new Keyframe[keyframeCount];

        // With a duration of 1500 ms, a dot rests until 255 ms, reaches its peak at 630 ms and is
        // back at 0 by 1005 ms. It then stays at 0 until the cycle ends.
        keyframes[0] = Keyframe.ofFloat(0.0f, 0f);
        keyframes[1] = Keyframe.ofFloat(0.17f, 0f);
        keyframes[2] = Keyframe.ofFloat(0.42f, dotBounceHeight);
        keyframes[3] = Keyframe.ofFloat(0.67f, 0f);
        keyframes[4] = Keyframe.ofFloat(1.0f, 0f);

        PropertyValuesHolder pvhY = PropertyValuesHolder.ofKeyframe("translationY", keyframes);

        dot1Animator = ObjectAnimator.ofPropertyValuesHolder(dot1, pvhY);
        dot1Animator.setDuration(1500);
        dot1Animator.setRepeatCount(ObjectAnimator.INFINITE);

        dot2Animator = ObjectAnimator.ofPropertyValuesHolder(dot2, pvhY);
        dot2Animator.setDuration(1500);
        // Start delays apply only to the first start. Because all three animators run 1500 ms and
        // repeat, the 250 ms offsets between the dots persist across cycles.
        dot2Animator.setStartDelay(250);
        dot2Animator.setRepeatCount(ObjectAnimator.INFINITE);

        dot3Animator = ObjectAnimator.ofPropertyValuesHolder(dot3, pvhY);
        dot3Animator.setDuration(1500);
        dot3Animator.setStartDelay(500);
        dot3Animator.setRepeatCount(ObjectAnimator.INFINITE);
    }

    @Override
    public void applyTheme(Context context) {
        super.applyTheme(context);

        int colorPrimary;
        int colorOnPrimary;
        ThemeColor themeColor;
        ColorStateList colorStateList;

        themeColor = ThemeColor.getThemeColor();
        colorPrimary = themeColor.getRegular(context);
        colorOnPrimary = themeColor.getReverse(context);
        colorStateList = ColorUtils.toColorStateList(colorOnPrimary);

        ((CardView) content).setCardBackgroundColor(colorPrimary);

        dot1.setBackgroundTintList(colorStateList);
        dot2.setBackgroundTintList(colorStateList);
        dot3.setBackgroundTintList(colorStateList);
    }

    @Override
    public void updateBottomMargin(boolean avatarsVisible, boolean alignRight) {
        // Both arguments are ignored, so the margins are the same wherever the indicator appears.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        layoutParams.topMargin = lastOfDayMarginTop;
        layoutParams.bottomMargin = itemView.getResources().getDimensionPixelSize(R.dimen.crisp_sdk_message_lastOfDay_marginBottom);

        itemView.setLayoutParams(layoutParams);

        itemView.invalidate();
    }

    public void startAnimations() {
        dot1Animator.start();
        dot2Animator.start();
        dot3Animator.start();
    }

    public void stopAnimations() {
        // end, unlike cancel, moves each dot to the last keyframe value of 0, so the dots stop at
        // their resting position.
        dot1Animator.end();
        dot2Animator.end();
        dot3Animator.end();
    }

    @Override
    public void showOperator(boolean alignRight) {
        // INVISIBLE keeps the avatar's space in the layout, so the card keeps its usual offset,
        // while GONE removes the operator container from the layout entirely.
        avatar.setVisibility(View.INVISIBLE);
        operatorContainer.setVisibility(View.GONE);
    }
}
