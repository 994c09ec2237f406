package im.crisp.client.internal.tasks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import im.crisp.client.internal.c.ContactChannels;

import java.util.ArrayList;
import java.util.List;

/**
 * The contact channels panel. Its buttons are not in this build yet: the panel stays empty.
 */
public final class ChannelsFragment extends Fragment {

    private final List<ContactChannels.ContactChannel> channels;

    public ChannelsFragment() {
        this(new ArrayList<>());
    }

    public ChannelsFragment(List<ContactChannels.ContactChannel> channels) {
        this.channels = channels;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }
}
