/*
 * Adds a fixed gap between neighbouring RecyclerView items along one axis, with no gap before the
 * first item or after the last. The spacing is given in dp and converted to pixels once in the
 * constructor. getItemOffsets then applies it to each item, mirroring horizontal offsets for
 * right-to-left layouts.
 */
package im.crisp.client.internal.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.l0.DensityUtils;

public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int orientation; // HORIZONTAL or VERTICAL
    private final int spacing;

    public SpacingItemDecoration(Context context, int orientation, int spacing) {
        this.orientation = orientation;
        this.spacing = DensityUtils.dpToPx(context, spacing);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // A position of -1 counts as neither first nor last, except when the adapter is empty,
        // where -1 equals itemCount - 1 and the item counts as last.
        int position = parent.getChildAdapterPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        boolean isFirstItem = position == 0;
        boolean isLastItem = position == itemCount - 1;
        boolean isRTL = DensityUtils.isRtl(view.getContext());
        // Both neighbours add their own offset, so the visible gap is twice the spacing: with 8px
        // and three items, item 1 gets top 8 and bottom 8, and each gap is 16px.
        if (this.orientation == LinearLayout.VERTICAL) {
            outRect.left = 0;
            outRect.right = 0;
            outRect.top = isFirstItem ? 0 : spacing;
            outRect.bottom = (isLastItem) ? 0 : spacing;
        } else {
            outRect.top = 0;
            outRect.bottom = 0;
            // In right-to-left layouts the first item sits at the right edge, so the zero offset
            // moves to its right side.
            if (isRTL) {
                outRect.right = isFirstItem ? 0 : spacing;
                outRect.left = (isLastItem) ? 0 : spacing;
            } else {
                outRect.left = isFirstItem ? 0 : spacing;
                outRect.right = (isLastItem) ? 0 : spacing;
            }
        }
    }

}
