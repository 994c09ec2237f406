/*
 * Shows the header of the chat box: the website name, a status line naming the operators, and
 * their avatars, or a helpdesk title on the helpdesk page. The current page is kept in a field,
 * and setPage redraws from SiteConfig's cached settings and operators. While the fragment is
 * resumed, bus listeners redraw the same page whenever settings arrive or a session is joined. The
 * switch button asks the parent ContentFragment to change pages.
 */
package im.crisp.client.internal.tasks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.bus.CrispBusAdapter;
import im.crisp.client.internal.cache.SiteConfig;
import im.crisp.client.internal.channel.OperatorAdapter;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The bar above the chat box content: the website name, the operators of the conversation and a
 * close button. On the helpdesk page it names the helpdesk instead.
 */
public final class HeaderFragment extends Fragment {

    /**
     * The two pages the header can show; the chosen page decides the title and which views are
     * visible.
     */
    public enum Page {
        CHAT,
        HELPDESK
    }

    private TextView nameView;
    private TextView statusView;
    private RecyclerView operatorsView;
    /**
     * Starts on CHAT and keeps the last page set, so the listeners and view recreation redraw that
     * page.
     */
    private Page page = Page.CHAT;
    /** Switches between the chat and the helpdesk page, when the website has a helpdesk. */
    private TextView switchButton;

    /**
     * Both callbacks redraw only while the view exists, because nameView is non-null only between
     * onCreateView and onDestroyView.
     */
    private final CrispBus.CrispBusListener listener = new CrispBusAdapter() {
        @Override
        public void onSettingsEvent(@NonNull SettingsEvent settings) {
            if (nameView != null) setPage(page);
        }

        @Override
        public void onSessionJoinedEvent(@NonNull SessionJoinedEvent session) {
            if (nameView != null) setPage(page);
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_header, container, false);
        nameView = view.findViewById(R.id.crisp_sdk_header_name);
        statusView = view.findViewById(R.id.crisp_sdk_header_status);
        operatorsView = view.findViewById(R.id.crisp_sdk_header_operators);
        // Closing finishes the whole hosting activity, not just this fragment.
        view.findViewById(R.id.crisp_sdk_header_close).setOnClickListener(v -> requireActivity().finish());
        switchButton = view.findViewById(R.id.crisp_sdk_header_switch);
        switchButton.setOnClickListener(this::onSwitchClicked);
        setPage(page);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Clearing nameView marks the view as gone, so a bus event arriving later does not touch
        // destroyed views.
        nameView = null;
        super.onDestroyView();
    }

    /**
     * The listener is added on resume and removed on pause, so the header is redrawn from bus
     * events only while it is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        CrispBus.getInstance().addMainThreadListener(listener);
    }

    @Override
    public void onPause() {
        CrispBus.getInstance().removeListener(listener);
        super.onPause();
    }

    /**
     * Needs the view: switchButton, statusView, operatorsView and nameView are set only in
     * onCreateView, so a call before it fails.
     */
    public void setPage(Page page) {
        this.page = page;
        SettingsEvent settings = SiteConfig.getInstance().getSettings();
        // The switch is shown only when cached settings exist and enable the helpdesk; with no
        // settings cached yet it stays hidden.
        switchButton.setVisibility(settings != null && settings.isHelpdeskEnabled() ? View.VISIBLE : View.GONE);
        switchButton.setText(page == Page.HELPDESK ? R.string.crisp_sdk_header_to_chat : R.string.crisp_sdk_header_to_helpdesk);
        if (page == Page.HELPDESK) {
            setName(getString(R.string.crisp_sdk_header_helpdesk));
            statusView.setVisibility(View.GONE);
            operatorsView.setVisibility(View.GONE);
        } else {
            showDefault();
        }
    }

    /**
     * Does nothing unless the parent is a ContentFragment; otherwise it passes true and switches
     * to the page other than the current one.
     */
    private void onSwitchClicked(View button) {
        if (getParentFragment() instanceof ContentFragment) {
            ContentFragment content = (ContentFragment) getParentFragment();
            if (page == Page.CHAT) content.showHelpdesk(true);
            else content.showChat(true);
        }
    }

    public void setName(String name) {
        nameView.setText(name);
    }

    /**
     * The website name, and the operators who answer.
     */
    public void showDefault() {
        SettingsEvent settings = SiteConfig.getInstance().getSettings();
        // Missing settings or a missing website name give an empty title instead of null.
        setName(settings != null && settings.getWebsite() != null ? settings.getWebsite() : "");
        List<Operator> operators = SiteConfig.getInstance().getOperators();
        // A missing operator list is treated as empty, so the status reads as the team and the
        // avatar list is empty.
        if (operators == null) operators = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // Operators without a nickname are left out of the status text but still passed to the
        // avatar adapter.
        for (Operator operator : operators) {
            if (operator.getNickname() != null) names.add(operator.getNickname());
        }
        // For example, nicknames A and B give the operators string formatted with "A, B"; no
        // nicknames give the team string.
        statusView.setText(names.isEmpty() ? getString(R.string.crisp_sdk_header_team)
                : getString(R.string.crisp_sdk_header_operators, String.join(", ", names)));
        statusView.setVisibility(View.VISIBLE);
        // The adapter is rebuilt on every redraw from the current list, with its size as the
        // second argument.
        operatorsView.setAdapter(new OperatorAdapter(operators, operators.size()));
        operatorsView.setVisibility(View.VISIBLE);
    }

    /**
     * The website name and a welcome, for a conversation not yet started.
     */
    public void showEmpty() {
        // Draws the default header first, then overwrites only the status text with the welcome.
        showDefault();
        statusView.setText(R.string.crisp_sdk_chat_chat_message_text_default);
    }
}
