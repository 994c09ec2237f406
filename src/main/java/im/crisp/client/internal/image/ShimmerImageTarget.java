/*
 * Glide target that puts a loaded Drawable into an image view and runs an optional shimmer layout
 * while the load is pending. Both views are held through weak references, so each method first
 * looks them up and does nothing for a view that was collected or never given. Subclasses draw the
 * placeholder and the final image through setPlaceholder and setImage, and this base decides when
 * each runs. A failed or cleared load shows the placeholder with the shimmer hidden, and a
 * finished load draws the image and then hides the shimmer.
 */
package im.crisp.client.internal.image;

import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.shimmer.ShimmerDrawable;
import com.facebook.shimmer.ShimmerFrameLayout;

import im.crisp.client.internal.utils.AvatarUrlBuilder;

import java.lang.ref.WeakReference;

public abstract class ShimmerImageTarget extends CustomTarget<Drawable> {

    protected final WeakReference<AppCompatImageView> imageRef;
    protected final WeakReference<ShimmerFrameLayout> shimmerRef;

    public ShimmerImageTarget(AppCompatImageView imageView, ShimmerFrameLayout shimmer) {
        imageRef = new WeakReference<>(imageView);
        shimmerRef = new WeakReference<>(shimmer);
    }

    public ShimmerImageTarget(AppCompatImageView imageView) {
        // With no shimmer layout the weak reference holds null, so startShimmer and hideShimmer
        // return at once.
        this(imageView, null);
    }

    private void applyPlaceholder(boolean shouldStartShimmer) {
        AppCompatImageView image = imageRef.get();
        if (image != null) {
            setPlaceholder(image);
            if (shouldStartShimmer) {
                startShimmer();
            }
        }
    }

    /**
     * Serves both failed and cleared loads: the placeholder is drawn but the shimmer stays off, so
     * no loading animation is left running after the load ends.
     */
    public final void clear() {
        applyPlaceholder(/* shouldStartShimmer */ false);
        hideShimmer();
    }

    public final void showPlaceholder() {
        applyPlaceholder(/* shouldStartShimmer */ true);
    }

    public void onDrawableReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
        AppCompatImageView image = imageRef.get();
        // A drawable that AvatarUrlBuilder.isValidDrawable rejects leaves whatever the view
        // already shows, but the shimmer is still hidden below so it does not keep running.
        if (image != null && AvatarUrlBuilder.isValidDrawable(drawable)) {
            setImage(image, drawable);
        }

        hideShimmer();
    }

    public void startShimmer() {
        ShimmerFrameLayout shimmer = shimmerRef.get();
        // Checking visibility first makes repeated calls harmless, because a shimmer that is
        // already showing is not restarted.
        if (shimmer == null || shimmer.isShimmerVisible()) {
            return;
        }

        shimmer.showShimmer(true);
    }

    public void hideShimmer() {
        ShimmerFrameLayout shimmer = shimmerRef.get();
        if (shimmer == null || !shimmer.isShimmerVisible()) {
            return;
        }

        shimmer.hideShimmer();
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
        clear();
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        clear();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onResourceReady(
            @NonNull Drawable resource,
            @Nullable Transition glideAnimation
    ) {
        // Glide passes a raw Transition here, and the cast narrows it so subclasses work with the
        // typed onDrawableReady.
        onDrawableReady((Drawable) resource, (Transition<? super Drawable>) glideAnimation);
    }

    public abstract void setPlaceholder(@NonNull AppCompatImageView image);

    public abstract void setImage(@NonNull AppCompatImageView image, @NonNull Drawable drawable);

}
