/*
 * Visibility transition that plays a fade and a horizontal scale on the appearing or disappearing
 * view at the same time. Each call collects the non-null animators from both providers for the
 * direction. It then sets the transition's duration and interpolator from theme motion attributes
 * for that direction and wraps everything in one AnimatorSet. An empty animator pins the set's
 * length to its longest child, so the set ends when its slowest part does.
 */
package im.crisp.client.internal.transition;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.transition.TransitionValues;
import androidx.transition.Visibility;

import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.transition.FadeProvider;
import com.google.android.material.transition.VisibilityAnimatorProvider;

import com.cyvonor.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Visibility transition built from two combined animator providers.
 */
public final class MotionTransition extends Visibility {

	private final FadeProvider fadeProvider = new FadeProvider();
	private final ScaleTransitionFactory scaleProvider;

	public MotionTransition() {
		// The incoming fade completes at 30% of the transition's progress, so an appearing view is
		// opaque early while the scale continues.
		this.fadeProvider.setIncomingEndThreshold(0.3f);
		this.scaleProvider = new ScaleTransitionFactory();
	}

	private static void playTogetherWithDuration(
			@NonNull AnimatorSet animatorSet,
			@NonNull List<Animator> animatorList
	) {
		// Longest child end time, as start delay plus duration; animators of 0+150 ms and 50+200
		// ms give 250 ms.
		long max = 0;

		for (int index = 0, size = animatorList.size(); index < size; index++) {
			Animator animator = animatorList.get(index);
			max = Math.max(max, animator.getStartDelay() + animator.getDuration());
		}

		// Add an (invisible) animator to control the total duration of the animation set
		Animator terminator = ValueAnimator.ofInt(0, 0);
		terminator.setDuration(max);
		// Inserted first and played in parallel with the rest, so the set lasts at least max.
		animatorList.add(0, terminator);

		animatorSet.playTogether(animatorList);
	}

	@NonNull
	@Override
	public final Animator onAppear(
			@NonNull ViewGroup sceneRoot,
			@NonNull View view,
			@Nullable TransitionValues startValues,
			@Nullable TransitionValues endValues) {
		// Start and end values are ignored; the animators depend only on the direction.
		return this.createAnimator(sceneRoot, view, true);
	}

	@NonNull
	@Override
	public final Animator onDisappear(
			@NonNull ViewGroup sceneRoot,
			@NonNull View view,
			@Nullable TransitionValues startValues,
			@Nullable TransitionValues endValues) {
		return this.createAnimator(sceneRoot, view, false);
	}

	private int getDurationAttr(boolean isAppear) {
		// Theme attribute for the duration, picked per direction and resolved in applyTiming.
		return isAppear ? R.attr.motionDurationMedium4 : R.attr.motionDurationShort3;
	}

	private int getInterpolatorAttr(boolean isAppear) {
		// Decelerating easing for appearing and accelerating easing for disappearing, both taken
		// from the theme.
		return isAppear
				? R.attr.motionEasingEmphasizedDecelerateInterpolator
				: R.attr.motionEasingEmphasizedAccelerateInterpolator;
	}

	@NonNull
	private Animator createAnimator(@NonNull ViewGroup sceneRoot, @NonNull View view, boolean isAppear) {
		AnimatorSet animatorSet = new AnimatorSet();

		ArrayList<Animator> animatorList = new ArrayList<>();
		addChildAnimator(animatorList, this.fadeProvider, sceneRoot, view, isAppear);
		addChildAnimator(animatorList, this.scaleProvider, sceneRoot, view, isAppear);

		// Duration and interpolator are set on the transition itself on every call, from this
		// call's direction.
		this.applyTiming(sceneRoot.getContext(), isAppear);

		playTogetherWithDuration(animatorSet, animatorList);
		return animatorSet;
	}

	private void applyTiming(@NonNull Context context, boolean isAppear) {
		// Falls back to 400 ms when the theme does not define the attribute.
		this.setDuration(
				MaterialAttributes.resolveInteger(
						context,
						this.getDurationAttr(isAppear),
						400
				)
		);
		this.setInterpolator(
				ThemeMotion.resolveInterpolator(
						context,
						this.getInterpolatorAttr(isAppear),
						new LinearInterpolator()
				)
		);
	}

	private static void addChildAnimator(
			@NonNull List<Animator> animatorList,
			@NonNull VisibilityAnimatorProvider animatorFactory,
			@NonNull ViewGroup sceneRoot,
			@NonNull View view,
			boolean isAppear) {
		Animator animator = isAppear
				? animatorFactory.createAppear(sceneRoot, view)
				: animatorFactory.createDisappear(sceneRoot, view);
		// A provider may return null for a direction; such animators are left out of the set.
		if (null != animator) {
			animatorList.add(animator);
		}
	}

}
