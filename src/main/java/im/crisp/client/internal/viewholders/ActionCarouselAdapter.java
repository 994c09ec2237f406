/*
 * Shows a carousel card's actions as a list of themed buttons, one per CarouselAction. The adapter
 * inflates a row per action and hands the action at each position to ActionHolder.setAction, which
 * sets the label and installs an ActionClickListener of type 2. That listener calls back into
 * onActionClick, which opens the action's URL with LinkOpener.
 */
package im.crisp.client.internal.viewholders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.content.CarouselMessage.CarouselTarget.CarouselAction;
import im.crisp.client.internal.theme.ThemeUtils.ThemeColor;
import im.crisp.client.internal.util.LinkOpener;
import im.crisp.client.internal.utils.ColorUtils;

import java.util.List;

/**
 * Holds the list it is given without copying it, so getItemCount and onBindViewHolder read
 * whatever that list contains at the time of each call.
 */
final class ActionCarouselAdapter extends RecyclerView.Adapter<ActionCarouselAdapter.ActionHolder> {
    private final List<CarouselAction> actions;

    public ActionCarouselAdapter(List<CarouselAction> actions) {
        this.actions = actions;
    }

    @Override
    public int getItemCount() {
        return actions.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ActionHolder holder, int position) {
        holder.setAction(actions.get(position));
    }

    @NonNull
    @Override
    public ActionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Create a new view, which defines the UI of the list item
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.crisp_sdk_row_message_content_carousel_action, parent, false);
        return new ActionHolder(view);
    }

    public static final class ActionHolder extends RecyclerView.ViewHolder {
        private ActionHolder(@NonNull View itemView) {
            super(itemView);

            // Theming runs once per inflated view, not on every bind, because the colours come
            // from the global theme rather than from the action.
            applyTheme(itemView.getContext());
        }

        private void applyTheme(@NonNull Context context) {
            ThemeColor theme = ThemeColor.getThemeColor();
            int background = theme.getRegular(context);
            int foreground = theme.getReverse(context);

            // The row's root view is cast to MaterialButton, so the inflated layout must have a
            // MaterialButton at its root or the cast throws ClassCastException.
            itemView.setBackgroundTintList(ColorUtils.toColorStateList(background));
            ((MaterialButton) itemView).setTextColor(foreground);
        }

        public static void onActionClick(ActionHolder holder, CarouselAction action, View view) {
            holder.performAction(action, view);
        }

        private void performAction(CarouselAction action, View view) {
            LinkOpener.open(itemView.getContext(), action.getUrl());
        }

        private void setAction(CarouselAction action) {
            MaterialButton button = (MaterialButton)itemView;
            button.setText(action.getLabel());

            // Type 2 reaches the default branch of ActionClickListener.onClick, which routes to
            // onActionClick; a new listener replaces the old one on every bind, so a recycled
            // button opens the current action's URL.
            itemView.setOnClickListener(new ActionClickListener(this, action, 2));
        }
    }
}
