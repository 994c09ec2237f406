/*
 * Shows the website's contact channels as a list. The channel list given to the constructor is
 * handed to a ChannelAdapter when the view is inflated, so the list has to be complete before the
 * view is created.
 */
package im.crisp.client.internal.tasks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.c.ContactChannels;
import im.crisp.client.internal.channel.ChannelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The contact channels panel: a button per channel of the website's settings; a tap opens the
 * channel.
 */
public final class ChannelsFragment extends Fragment {

    /**
     * Held as given and read once in onCreateView, so changes made after the view exists do not
     * reach the adapter.
     */
    private final List<ContactChannels.ContactChannel> channels;

    /**
     * The framework recreates a fragment through its no-argument constructor, so a recreated panel
     * starts with an empty list and shows no channels.
     */
    public ChannelsFragment() {
        this(new ArrayList<>());
    }

    public ChannelsFragment(List<ContactChannels.ContactChannel> channels) {
        this.channels = channels;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast assumes that the layout's root is a RecyclerView.
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.crisp_sdk_fragment_channels, container, false);
        view.setAdapter(new ChannelAdapter(channels));
        return view;
    }
}
