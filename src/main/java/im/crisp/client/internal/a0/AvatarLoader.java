package im.crisp.client.internal.a0;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import im.crisp.client.R;
import im.crisp.client.internal.image.ShimmerImageTarget;

/**
 * Loads an avatar into its image view, showing the avatar placeholder until it comes.
 */
public final class AvatarLoader extends ShimmerImageTarget {

    public AvatarLoader(AppCompatImageView imageView) {
        super(imageView);
    }

    /**
     * Back to the placeholder, before a new avatar is asked for.
     */
    public void reset() {
        // Shows the placeholder right away, so the previous avatar is not left in view while the
        // next one loads.
        showPlaceholder();
    }

    @Override
    public void setPlaceholder(@NonNull AppCompatImageView image) {
        // The drawable shown while loading and after reset.
        image.setImageResource(R.drawable.crisp_sdk_avatar_placeholder);
    }

    @Override
    public void setImage(@NonNull AppCompatImageView image, @NonNull Drawable drawable) {
        image.setImageDrawable(drawable);
    }
}
