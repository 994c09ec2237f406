/*
 * Supplies the horizontal scale half of MotionTransition: appearing views grow from zero width and
 * disappearing ones shrink to zero, anchored to one edge by layout direction. Each animator scales
 * relative to the view's current scaleX and restores that value when it ends.
 */
package im.crisp.client.internal.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.transition.VisibilityAnimatorProvider;

import im.crisp.client.internal.l0.DensityUtils;

/**
 * Entry/exit transitions that scale a View.
 */
final class ScaleTransitionFactory implements VisibilityAnimatorProvider {

	@NonNull
	private static Animator createScaleAnimator(@NonNull View view, float fromScaleX, float toScaleX) {
		final boolean rtl = DensityUtils.isRtl(view.getContext());
		// Pivot on the right edge for left-to-right layouts and on the left edge for
		// right-to-left; getWidth is 0 before the first layout, which puts the pivot at the left
		// edge.
		final float pivotX = rtl ? 0F : view.getWidth();
		view.setPivotX(pivotX);

		// Scales relative to the current value: a view at 0.8 animates from 0 to 0.8 on appear.
		// The end listener puts 0.8 back, so a disappearing view is not left at zero.
		final float originalScale = view.getScaleX();
		final PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(
				View.SCALE_X,
				originalScale * fromScaleX,
				originalScale * toScaleX
		);

		final Animator animator = ObjectAnimator.ofPropertyValuesHolder(view, scaleX);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.setScaleX(originalScale);
			}
		});
		return animator;
	}

	@Nullable
	@Override
	public Animator createAppear(@NonNull ViewGroup sceneRoot, @NonNull View view) {
		return createScaleAnimator(view, 0F, 1F);
	}

	@Nullable
	@Override
	public Animator createDisappear(@NonNull ViewGroup sceneRoot, @NonNull View view) {
		return createScaleAnimator(view, 1F, 0F);
	}

}
