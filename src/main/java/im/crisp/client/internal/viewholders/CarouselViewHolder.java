package im.crisp.client.internal.viewholders;

import android.view.View;

import androidx.annotation.NonNull;

import im.crisp.client.internal.content.CarouselMessage;

/**
 * A carousel of cards: its text.
 */
final class CarouselViewHolder extends PlainContentHolder {

    CarouselViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public void bind(CarouselMessage carousel) {
        showText(carousel.getText());
    }
}
