package im.crisp.client.internal.tasks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import im.crisp.client.internal.event.Helpdesk;

/**
 * The helpdesk pane beside the chat. Its search and articles are not in this build yet: the pane
 * stays empty.
 */
public final class HelpdeskFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void showHome() {
    }

    public void showArticle(Helpdesk.HelpdeskArticle article) {
    }
}
