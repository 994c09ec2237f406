/*
 * Feeds a GIF picker grid: once GIFs are set it shows one row per GIF, and before that it shows
 * ten empty placeholder rows. setGifs swaps in the list by reference and redraws all rows.
 */
package im.crisp.client.internal.gif;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.content.AnimationMessage;

import java.util.ArrayList;
import java.util.List;

public final class GifAdapter extends RecyclerView.Adapter<GifViewHolder> {

    private List<AnimationMessage> gifs = new ArrayList<>(10);

    public void setGifs(final List<AnimationMessage> gifs) {
        this.gifs = gifs;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        final int gifCount = gifs.size();
        // Any empty list, including one passed to setGifs, yields 10 placeholder rows rather than
        // 0.
        return gifCount > 0 ? gifCount : 10;
    }

    @Override
    public void onBindViewHolder(@NonNull final GifViewHolder gifViewHolder, final int position) {
        AnimationMessage gif = null;
        // Placeholders bind null, since an empty list has no entry at any of those positions.
        if (!gifs.isEmpty()) {
            gif = gifs.get(position);
        }
        gifViewHolder.bind(gif);
    }

    @NonNull
    @Override
    public GifViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup,
                                            final int viewType) {
        final Context context = viewGroup.getContext();
        final View view = LayoutInflater.from(context).inflate(R.layout.crisp_sdk_row_gif, viewGroup,
                false);
        return new GifViewHolder(view);
    }
}
