/*
 * Shows each carousel target as a card with an optional image, a title, a description and a nested
 * list of action buttons. onBindViewHolder passes the target at each position to CardHolder.bind,
 * which loads the image with Glide, sizes the inner action list and gives it a fresh
 * ActionCarouselAdapter. The height reserved per action comes from a static shared by every card
 * holder.
 */
package im.crisp.client.internal.viewholders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

import im.crisp.client.R;
import im.crisp.client.internal.content.CarouselMessage.CarouselTarget;
import im.crisp.client.internal.content.CarouselMessage.CarouselTarget.CarouselAction;
import im.crisp.client.internal.l0.DensityUtils;
import im.crisp.client.internal.utils.AvatarUrlBuilder;

import java.util.List;

final class CardCarouselAdapter extends RecyclerView.Adapter<CardCarouselAdapter.CardHolder> {
    private final List<CarouselTarget> cards;

    public CardCarouselAdapter(List<CarouselTarget> cards) {
        this.cards = cards;
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    @Override
    public void onBindViewHolder(@NonNull CardHolder holder, int position) {
        holder.bind(cards.get(position));
    }

    @NonNull
    @Override
    public CardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Create a new view, which defines the UI of the list item
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.crisp_sdk_row_message_content_carousel, parent, false);
        return new CardHolder(view);
    }

    public static final class CardHolder extends RecyclerView.ViewHolder {
        private final RecyclerView actions;
        private final MaterialCardView card;
        private final AppCompatImageView image;
        private final MaterialTextView title;
        private final MaterialTextView description;
        /**
         * Height of one action row, 36 dp in pixels, computed by the first holder; 0 means not yet
         * computed.
         */
        private static int itemHeight;

        private CardHolder(@NonNull View itemView) {
            super(itemView);

            if (itemHeight == 0) {
                itemHeight = DensityUtils.dpToPx(itemView.getContext(), 36);
            }

            card = itemView.findViewById(R.id.crisp_sdk_target_card);
            image = itemView.findViewById(R.id.crisp_sdk_target_image);
            title = itemView.findViewById(R.id.crisp_sdk_target_title);
            description = itemView.findViewById(R.id.crisp_sdk_target_description);
            actions = itemView.findViewById(R.id.crisp_sdk_target_actions);
        }

        private void bind(CarouselTarget target) {
            String imagePath = target.getImage();
            // Without an image path the view is hidden; with one, the previous request is cleared
            // first so a recycled card does not keep another target's image.
            if (imagePath != null) {
                RequestManager requestManager = Glide.with(itemView);
                requestManager.clear(image);
                // Image paths go through the single-argument AvatarUrlBuilder.build before
                // loading.
                requestManager.load(AvatarUrlBuilder.build(imagePath))
                        .centerCrop()
                        .into(image);
                image.setVisibility(View.VISIBLE);
            } else {
                image.setVisibility(View.GONE);
            }

            title.setText(target.getTitle());
            description.setText(target.getDescription());

            List<CarouselAction> actionList = target.getActions();
            // Reserves one row height per action; for example three actions at 36 dp give a 108 dp
            // minimum.
            actions.setMinimumHeight(actionList.size() * itemHeight);
            // requestLayout is posted to the card's queue with no delay, so it runs after this
            // bind returns and the new minimum height gets measured.
            card.postDelayed(card::requestLayout, 0L);

            // A new adapter is created on every bind, so the nested list always shows this
            // target's actions.
            ActionCarouselAdapter adapter = new ActionCarouselAdapter(actionList);
            actions.setAdapter(adapter);
        }
    }
}
