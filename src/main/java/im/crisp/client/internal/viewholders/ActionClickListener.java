/*
 * Routes a click to one of three holder callbacks, chosen by the integer type given at
 * construction, so one listener class serves file previews, picker buttons and carousel actions.
 * The holder and item are stored untyped and cast in onClick, so each type must be paired with the
 * matching holder and item classes or the cast throws.
 */
package im.crisp.client.internal.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.content.CarouselMessage.CarouselTarget.CarouselAction;
import im.crisp.client.internal.content.FileMessage;
import im.crisp.client.internal.content.PickerMessage.ChatItem;

// Shared click listener; the type selects which holder handles the click.
public final class ActionClickListener implements View.OnClickListener {
    public final int type;
    public final RecyclerView.ViewHolder holder;
    public final Object item;

    public ActionClickListener(RecyclerView.ViewHolder holder, Object item, int type) {
        this.type = type;
        this.holder = holder;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        // 0 is a file preview and 1 a picker button; every other value, such as the 2 used by
        // ActionHolder, is a carousel action.
        switch (type) {
            case 0:
                FileViewHolder.onPreviewClick((FileViewHolder) holder, (FileMessage) item, view);
                return;
            case 1:
                PickerButtonHolder.bindClick((PickerButtonHolder) holder, (ChatItem) item, view);
                return;
            default:
                ActionCarouselAdapter.ActionHolder.onActionClick((ActionCarouselAdapter.ActionHolder) holder, (CarouselAction) item, view);
        }
    }
}
