/*
 * Shows the smiley and GIF picker with two lists switched by tabs. Smileys come from a fixed list.
 * Selecting the GIF tab asks the bus to list animations, and the bus listener, registered between
 * onStart and onStop, turns the returned URLs into animation messages and loads them into the GIF
 * adapter.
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
import im.crisp.client.external.data.message.content.AnimationContent;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.bus.CrispBusAdapter;
import im.crisp.client.internal.content.AnimationMessage;
import im.crisp.client.internal.gif.GifAdapter;
import im.crisp.client.internal.h0.Smiley;
import im.crisp.client.internal.inbound.MediaAnimationListedEvent;
import im.crisp.client.internal.smileys.SmileyAdapter;
import im.crisp.client.internal.ui.views.CrispSegmentedButton;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The media panel under the compose zone: a tab of smileys and a tab of GIFs. A smiley goes into
 * the input and a GIF is sent, both through the bus; the GIFs are those the server lists.
 */
public final class MediaFragment extends Fragment {

    /**
     * Held by the fragment rather than the view, so the listener can fill it even while no view
     * exists, and a recreated view shows the last GIFs.
     */
    private final GifAdapter gifAdapter = new GifAdapter();

    /**
     * Each listing replaces the whole GIF list, including with an empty one when the server
     * returns no results.
     */
    private final CrispBus.CrispBusListener listener = new CrispBusAdapter() {
        @Override
        public void onMediaAnimations(@NonNull MediaAnimationListedEvent mediaAnimations) {
            // Each URL is wrapped as external animation content of type image/gif and then
            // converted.
            List<AnimationMessage> gifs = new ArrayList<>();
            List<URL> results = mediaAnimations.getResults();
            if (results != null) {
                for (URL url : results) {
                    AnimationMessage gif = AnimationMessage.fromExternal(new AnimationContent(url.toExternalForm(), "image/gif"));
                    // URLs that the conversion rejects, returning null, are skipped instead of
                    // being added as empty rows.
                    if (gif != null) {
                        gifs.add(gif);
                    }
                }
            }
            gifAdapter.setGifs(gifs);
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_media, container, false);
        RecyclerView smileys = view.findViewById(R.id.crisp_sdk_media_smiley_list);
        RecyclerView gifs = view.findViewById(R.id.crisp_sdk_media_gif_list);
        smileys.setAdapter(new SmileyAdapter(Smiley.getList()));
        gifs.setAdapter(gifAdapter);
        CrispSegmentedButton tabs = view.findViewById(R.id.crisp_sdk_media_tabs);
        // Only one of the two lists is visible at a time, chosen by whether the GIF tab is
        // checked.
        tabs.setOnButtonCheckedListener(checkedId -> {
            boolean showGifs = checkedId == R.id.crisp_sdk_media_tab_gifs;
            smileys.setVisibility(showGifs ? View.GONE : View.VISIBLE);
            gifs.setVisibility(showGifs ? View.VISIBLE : View.GONE);
            if (showGifs) {
                // An empty query is sent, and the request repeats each time the GIF tab is
                // checked; the results arrive later through the listener.
                CrispBus.getInstance().listMediaAnimations("");
            }
        });
        // The smiley tab is checked first, so the panel opens on smileys.
        tabs.check(R.id.crisp_sdk_media_tab_smileys);
        return view;
    }

    /**
     * Registered only while the fragment is started, so results arriving while it is stopped do
     * not reach the adapter.
     */
    @Override
    public void onStart() {
        super.onStart();
        CrispBus.getInstance().addMainThreadListener(listener);
    }

    @Override
    public void onStop() {
        CrispBus.getInstance().removeListener(listener);
        super.onStop();
    }
}
