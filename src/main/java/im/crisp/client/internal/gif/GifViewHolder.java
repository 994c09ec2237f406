/*
 * Shows one GIF tile: it loads the GIF's URL center-cropped into the image and, on click, hands
 * that GIF to the bus. A null GIF or one without a URL clears the tile and removes the click,
 * which is how placeholder rows are drawn.
 */
package im.crisp.client.internal.gif;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.content.AnimationMessage;

import java.net.URL;
import java.util.Objects;

final class GifViewHolder extends RecyclerView.ViewHolder {

    private final ImageView image;
    private AnimationMessage gif;

    public GifViewHolder(final View itemView) {
        super(itemView);

        image = itemView.findViewById(R.id.crisp_sdk_gif_img);
    }

    private void loadGif(final AnimationMessage gif, final RequestManager glide) {
        // Clears the old request and image first so a recycled tile does not keep showing the GIF
        // it held before.
        clearImage(glide);
        this.gif = gif;
        final URL url = gif.getUrl();
        // bind only calls this with a non-null URL, so this check does not fire on that path.
        Objects.requireNonNull(url);
        glide.load(url.toExternalForm())
                .centerCrop()
                .into(image);
    }

    private static void selectGif(final AnimationMessage gif, final View view) {
        CrispBus.getInstance().onGifSelected(gif);
    }

    public void bind(final AnimationMessage gif) {
        final RequestManager glide = Glide.with(itemView);
        if (gif != null && gif.getUrl() != null) {
            loadGif(gif, glide);
            itemView.setOnClickListener(view -> selectGif(gif, view));
        } else {
            clearImage(glide);
            itemView.setOnClickListener(null);
        }
    }

    private void clearImage(final RequestManager glide) {
        glide.clear(image);
        gif = null;
        image.setImageBitmap(null);
    }
}
