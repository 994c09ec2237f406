/*
 * Shows a carousel message. bind puts the message text in the text view and gives the cards list a
 * new CardCarouselAdapter built from the message's targets.
 */
package im.crisp.client.internal.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.content.CarouselMessage;

/**
 * A carousel: its text, then its cards side by side (CardCarouselAdapter).
 */
final class CarouselViewHolder extends BaseMessageHolder {

    private final TextView textView;
    private final RecyclerView cardsView;

    CarouselViewHolder(@NonNull View itemView) {
        super(itemView);
        bindStatusLabels(itemView.getContext());
        textView = itemView.findViewById(R.id.crisp_sdk_message_text);
        cardsView = itemView.findViewById(R.id.crisp_sdk_message_carousel_cards);
    }

    public void bind(CarouselMessage carousel) {
        textView.setText(carousel.getText());
        // A fresh adapter on each bind replaces the previous message's one, so a recycled row
        // never shows another carousel's cards.
        cardsView.setAdapter(new CardCarouselAdapter(carousel.getTargets()));
    }
}
