/*
 * Shows up to three operator avatars followed by one extra tile for the website, which also
 * reports how many operators are left out. The operator list is copied at construction, while
 * totalCount is taken as given rather than counted from that list.
 */
package im.crisp.client.internal.channel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.data.Operator;

import java.util.ArrayList;
import java.util.List;

public final class OperatorAdapter extends RecyclerView.Adapter<OperatorViewHolder> {

    private static final int MAX_OPERATORS = 3;
    private final ArrayList<Operator> operators;
    private final int totalCount;

    public OperatorAdapter(final List<Operator> operators,
                           final int totalCount) {
        this.operators = new ArrayList<>(operators);
        this.totalCount = totalCount;
    }

    @Override
    public int getItemCount() {
        // The last position is always the website tile: five operators give 3 + 1 = 4 rows, and an
        // empty list gives 1.
        return Math.min(operators.size(), MAX_OPERATORS) + 1;
    }

    @Override
    public void onBindViewHolder(@NonNull final OperatorViewHolder operatorViewHolder,
                                 final int position) {
        if (position < getItemCount() - 1) {
            operatorViewHolder.bind(operators.get(position));
        } else {
            // Passes totalCount minus three; totalCount 5 gives the tile 2, while totalCount 2
            // gives -1, which leaves the tile's label unchanged.
            operatorViewHolder.bindWebsite(totalCount - MAX_OPERATORS);
        }
    }

    @NonNull
    @Override
    public OperatorViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup,
                                                 final int viewType) {
        final Context context = viewGroup.getContext();
        final View view =
                LayoutInflater.from(context)
                        .inflate(R.layout.crisp_sdk_row_operator, viewGroup, false);
        return new OperatorViewHolder(view);
    }
}
