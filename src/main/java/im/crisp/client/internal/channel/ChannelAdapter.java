/*
 * Shows a fixed list of contact channels as inflated rows, binding each position to the channel at
 * the same index. The list is kept by reference and has no setter, so the row count is simply its
 * size.
 */
package im.crisp.client.internal.channel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.c.ContactChannels.ContactChannel;

import java.util.List;

public final class ChannelAdapter extends RecyclerView.Adapter<ChannelViewHolder> {

    private final List<ContactChannel> channels;

    /**
     * Keeps the caller's list without copying; later changes to it are not announced to the
     * RecyclerView.
     */
    public ChannelAdapter(final List<ContactChannel> channels) {
        this.channels = channels;
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final ChannelViewHolder channelViewHolder,
                                 final int position) {
        channelViewHolder.bind(channels.get(position));
    }

    @NonNull
    @Override
    public ChannelViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup,
                                                final int viewType) {
        final Context context = viewGroup.getContext();
        final View view = LayoutInflater.from(context).inflate(R.layout.crisp_sdk_row_channel, viewGroup,
                false);
        return new ChannelViewHolder(view);
    }
}
