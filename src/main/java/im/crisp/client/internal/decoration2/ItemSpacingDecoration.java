package im.crisp.client.internal.decoration2;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.l0.DensityUtils;

/**
 * Gives every item but the first a negative start offset, so each item is drawn partly over the
 * one before it.
 */
public final class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

    /**
     * The spacing between items in dp.
     */
    private final int spacing;

    public ItemSpacingDecoration(final int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect,
                               @NonNull View view,
                               @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        final Context context = view.getContext();
        int position = parent.getChildAdapterPosition(view);
        // Position 0 gets no offset. Every other item is pulled back by the spacing converted to
        // pixels. For example, 8dp at density 2 gives -16px.
        final int spacingPx = (position == 0) ? 0 : -DensityUtils.dpToPx(context, spacing);
        // In right-to-left layouts the previous item lies to the right, so the offset goes on the
        // right edge instead of the left.
        if (DensityUtils.isRtl(context)) {
            outRect.right = spacingPx;
        } else {
            outRect.left = spacingPx;
        }
    }
}
