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
public final class OverlapItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * How far each item overlaps the one before it, in dp.
     */
    private final int overlap;

    /**
     * The overlap is kept in dp and converted on every layout, so it follows the current density.
     */
    public OverlapItemDecoration(final int overlap) {
        this.overlap = overlap;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect,
                               @NonNull View view,
                               @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        final Context context = view.getContext();
        // A view being removed reports NO_POSITION (-1). It is not 0, so it gets the overlap like
        // any later item.
        int position = parent.getChildAdapterPosition(view);
        // Position 0 gets no offset. Every other item is pulled back by the overlap converted to
        // pixels. For example, 8dp at density 2 gives -16px.
        final int offsetPx = (position == 0) ? 0 : -DensityUtils.dpToPx(context, overlap);
        // In right-to-left layouts the previous item lies to the right, so the offset goes on the
        // right edge instead of the left.
        if (DensityUtils.isRtl(context)) {
            outRect.right = offsetPx;
        } else {
            outRect.left = offsetPx;
        }
    }
}
