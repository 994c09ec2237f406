/*
 * Shows the chat messages in a RecyclerView fed by a ChatMessageAdapter that is built on attach
 * from the cached messages and settings and dropped on detach. While the fragment is resumed, a
 * main-thread bus listener passes message events to the adapter. It jumps to the bottom for new
 * messages and for the user's own changes, and reports messages read. A scroll listener, on each
 * idle, reports read state up to the last fully visible row and sends the total scrolled distance
 * in dp. A session join starts a one-time smooth scroll by a server-given offset; the scrolling
 * and pendingScroll flags keep it to once and keep its closing idle from being sent as distance.
 */
package im.crisp.client.internal.tasks;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.bus.CrispBusAdapter;
import im.crisp.client.internal.cache.SiteConfig;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Ask;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.ui.CrispEdgeEffectFactory;
import im.crisp.client.internal.l0.DensityUtils;
import im.crisp.client.internal.viewholders.ChatMessageAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Displays the list of chat messages.
 */
public final class MessagesFragment extends Fragment {
    /**
     * Shared by every instance and set once, on the first attach, to 15dp in pixels; 0 means not
     * yet computed. setTopPadding adds it to any padding the parent asks for.
     */
    private static int topPaddingPx;

    private RecyclerView messagesList;
    private ChatMessageAdapter messagesAdapter;
    /**
     * scrolling is true while the initial session scroll runs, and pendingScroll turns true once
     * it has settled. From then on scheduleInitialScroll does nothing, so the offset scroll
     * happens at most once per instance.
     */
    private boolean scrolling, pendingScroll;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        // Sum of every vertical delta since the listener was created and never reset, so it is the
        // net distance from the start: 120 down then 40 up gives 80.
        private int totalDy = 0;

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            totalDy += dy;
        }

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // The first idle after the initial session scroll only closes that scroll: the
                // flags move to the settled state and no distance is sent.
                if (scrolling && !pendingScroll) {
                    scrolling = false;
                    pendingScroll = true;
                } else {
                    // Pixels become dp so the value does not depend on screen density; at density
                    // 2, a totalDy of 300 is sent as 150.
                    int totalDp = DensityUtils.pxToDp(recyclerView.getContext(), totalDy);
                    CrispBus.getInstance().setOperatorUnread(totalDp);
                }
                // Runs on every idle, including the one that ends the initial scroll.
                updateReadState();
            }
        }
    };

    /**
     * Registered only between onResume and onPause, so this list gets no bus events while paused.
     */
    private final CrispBus.CrispBusListener eventListener = new MessagesListener(this);

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (topPaddingPx == 0) {
            topPaddingPx = DensityUtils.dpToPx(context, 15);
        }

        SiteConfig siteConfig = SiteConfig.getInstance(context);
        // The adapter outlives view recreation: it is built here and handed to each new
        // RecyclerView in onCreateView.
        messagesAdapter = new ChatMessageAdapter(siteConfig.getMessagesByDate(), siteConfig.getSettings());
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.crisp_sdk_fragment_messages, root, false);

        messagesList = rootView.findViewById(R.id.crisp_sdk_fragment_messages);
        messagesList.setAdapter(messagesAdapter);

        applyTheme(requireContext());
        addScrollListener();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The field listener leaves with the old RecyclerView; onCreateView adds it to the next
        // one.
        removeScrollListener();
        super.onDestroyView();
    }

    /**
     * Called when the Fragment is no longer attached to its parent Activity.
     */
    @CallSuper
    @Override
    public void onDetach() {
        super.onDetach();
        // messagesList still refers to the last view, so its adapter is cleared here; the bus
        // handlers, scrollToBottom and scrollToMessage then find no adapter and stop.
        if (messagesList != null) {
            messagesList.setAdapter(null);
        }
        messagesAdapter = null;
    }

    @Override
    public void onPause() {
        CrispBus.getInstance().removeListener(eventListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        CrispBus.getInstance().addMainThreadListener(eventListener);
    }

    private void applyTheme(@NonNull Context context) {
        messagesList.setEdgeEffectFactory(new CrispEdgeEffectFactory(context));
    }

    /**
     * Sets the top padding for the message list, added to the default one.
     */
    public void setTopPadding(int padding) {
        if (messagesList != null) {
            // Example: with topPaddingPx at 30 and padding 40, the top padding becomes 70, and the
            // other sides stay. Before onCreateView the call does nothing.
            messagesList.setPadding(messagesList.getPaddingLeft(), topPaddingPx + padding, messagesList.getPaddingRight(), messagesList.getPaddingBottom());
        }
    }

    /**
     * Sets the bottom padding for the message list. Scroll to bottom if necessary.
     */
    public void setBottomPadding(int padding) {
        if (messagesList != null) {
            messagesList.setPadding(messagesList.getPaddingLeft(), messagesList.getPaddingTop(), messagesList.getPaddingRight(), padding);
            // A positive bottom padding can cover the last rows, so the list is pinned to the end
            // only if it was showing the end.
            if (padding > 0) {
                // Requires a LinearLayoutManager from the layout; any other manager makes this
                // cast throw.
                LinearLayoutManager layoutManager = (LinearLayoutManager) messagesList.getLayoutManager();
                int currentlyLastPosition = layoutManager.findLastVisibleItemPosition();
                int lastPositionBeforeInsets = layoutManager.getItemCount() - 1;
                // Example: with 20 items and row 19 visible, 19 >= 19 keeps row 19 in view; if row
                // 15 is the last visible, the list is left where the user scrolled it. -1 means no
                // row is laid out.
                if (currentlyLastPosition > -1 && currentlyLastPosition >= lastPositionBeforeInsets) {
                    messagesList.scrollToPosition(currentlyLastPosition);
                }
            }
        }
    }

    private void addScrollListener() {
        messagesList.addOnScrollListener(scrollListener);
    }

    /**
     * Scrolls the message list once by the offset given by the joined session,
     * unless this was already done.
     */
    private void scheduleInitialScroll(Context context, SessionJoinedEvent event) {
        // Both flags are false only before the first session scroll, so later session joins do not
        // scroll again.
        if (!pendingScroll && !scrolling) {
            scrolling = true;
            // The offset arrives in dp. scrollY is read now and subtracted later, so the list ends
            // at the offset: a 200px offset from scrollY 50 scrolls by 150.
            int offset = DensityUtils.dpToPx(context, event.getSessionData().getScrollOffset());
            int scrollY = messagesList.getScrollY();
            // Posting defers the scroll to a later pass of the main thread's queue instead of
            // running it inside the bus event.
            messagesList.postDelayed(() -> scrollByOffset(offset, scrollY), 0);
        }
    }

    private void scrollToMessageId(final long messageId) {
        scrollToMessage(messageId, null);
    }

    private void scrollToAttachment(final Ask.Status statusToUpdate) {
        // The row is looked up under this fixed id instead of a message fingerprint.
        scrollToMessage(-10002L, statusToUpdate);
    }

    /**
     * @param messageId      Id of the message row to scroll to.
     * @param statusToUpdate Status to set on the row, or {@code null} to only refresh it.
     */
    private void scrollToMessage(final long messageId, final Ask.Status statusToUpdate) {
        if (messagesAdapter != null) {
            int messagePosition = messagesAdapter.getPositionById(messageId);
            // When the adapter reports NO_POSITION for the id, nothing is scrolled or updated.
            if (messagePosition != RecyclerView.NO_POSITION) {
                final RecyclerView.LayoutManager layoutManager = messagesList.getLayoutManager();
                View view = layoutManager.findViewByPosition(messagePosition);
                // With completelyVisible true, the whole row must lie inside the padded bounds;
                // then it is updated at once without scrolling.
                if (view != null && layoutManager.isViewPartiallyVisible(view, true, false)) {
                    // message already visible, update view.
                    if (statusToUpdate != null) {
                        messagesAdapter.setRowStatus(messagePosition, statusToUpdate);
                        return;
                    } else {
                        messagesAdapter.refreshRow(messagePosition);
                        return;
                    }
                } else {
                    // message not visible yet: update it once the scroll to it has ended.
                    final int position = messagePosition;
                    // A one-shot listener waits for the scroll below to settle, removes itself,
                    // then updates the row it scrolled to.
                    messagesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(@NonNull RecyclerView view, int state) {
                            if (state == RecyclerView.SCROLL_STATE_IDLE) {
                                view.removeOnScrollListener(this);

                                if (statusToUpdate != null) {
                                    messagesAdapter.setRowStatus(position, statusToUpdate);
                                } else {
                                    messagesAdapter.refreshRow(position);
                                }
                            }
                        }
                    });
                }
                messagesList.scrollToPosition(messagePosition);
            }
        }
    }

    private void updateReadState() {
        final CrispBus crispBus = CrispBus.getInstance();

        final LinearLayoutManager layoutManager = ((LinearLayoutManager) messagesList.getLayoutManager());
        // Every row up to this index counts as seen; -1 when no row is fully shown.
        final int position = layoutManager.findLastCompletelyVisibleItemPosition();
        crispBus.sendMessagesRead(messagesAdapter.getReadableIds(position));
        // Example: with 10 items, position 9 means the newest message is fully shown, so the
        // session flag is cleared. With an empty list both sides are -1, and it is cleared too.
        if (position == messagesAdapter.getItemCount() - 1) {
            // The last message is completely visible.
            crispBus.updateSessionFlag(false);
        }
    }

    private void scrollByOffset(int offset, int scrollY) {
        // Moves by the gap between the target offset and the position captured when the scroll was
        // scheduled.
        messagesList.smoothScrollBy(0, offset - scrollY);
    }

    private void scrollToBottom() {
        if (messagesAdapter != null) {
            messagesList.scrollToPosition(messagesAdapter.getItemCount() - 1);
        }
    }

    /**
     * @see #scrollListener
     */
    private void removeScrollListener() {
        messagesList.removeOnScrollListener(scrollListener);
    }

    /**
     * Marks a message as read if it's completely readable in the viewport.
     *
     * @param message the message to be read.
     * @see ChatMessage#isUnreadVisible()
     */
    private void markReadIfVisible(@NonNull final ChatMessage message) {
        if (message.isUnreadVisible()) {
            final long id = message.getFingerprint();
            final LinearLayoutManager layoutManager = ((LinearLayoutManager) messagesList.getLayoutManager());
            final int position = layoutManager.findLastCompletelyVisibleItemPosition();
            // the item is visible: "seen" by the visitor.
            if (messagesAdapter.getPositionById(id) <= position) {
                CrispBus.getInstance().sendMessagesRead(Collections.singletonList(id));
            } else {
                CrispBus.getInstance().updateSessionFlag(true);
            }
        }
    }

    /**
     * Brings the bus events to the list: every message change rebuilds it from the store, and a
     * new message scrolls to the bottom and is marked read when it shows.
     */
    private static final class MessagesListener extends CrispBusAdapter {

        private final MessagesFragment fragment;

        MessagesListener(MessagesFragment fragment) {
            this.fragment = fragment;
        }

        private ChatMessageAdapter adapter() {
            // Null once the view is gone or after onDetach, so every handler below returns early
            // in those states.
            return fragment.getView() == null ? null : fragment.messagesAdapter;
        }

        @Override
        public void onSettingsEvent(@NonNull SettingsEvent settings) {
            ChatMessageAdapter adapter = adapter();
            if (adapter == null) return;
            adapter.setSettings(settings);
            // The new settings are handed over first, then a change notice with no single message
            // follows.
            adapter.onMessageChanged(null);
        }

        @Override
        public void onSessionJoinedEvent(@NonNull SessionJoinedEvent session) {
            ChatMessageAdapter adapter = adapter();
            if (adapter == null) return;
            // The join is added with no single message, then the one-time offset scroll is
            // scheduled.
            adapter.onMessageAdded(null);
            fragment.scheduleInitialScroll(fragment.requireContext(), session);
        }

        @Override
        public void onMessageAcknowledged(@NonNull ChatMessage message) {
            added(message);
        }

        @Override
        public void onMessageReceived(@NonNull ChatMessage message) {
            added(message);
        }

        /**
         * Shared by acknowledged and received messages: add the message, jump to the bottom, then
         * report it read or raise the session flag.
         */
        private void added(ChatMessage message) {
            ChatMessageAdapter adapter = adapter();
            if (adapter == null) return;
            adapter.onMessageAdded(message);
            fragment.scrollToBottom();
            fragment.markReadIfVisible(message);
        }

        @Override
        public void onMessageSent(@NonNull ChatMessage message) {
            changed(message);
        }

        @Override
        public void onMessageDelivering(@NonNull ChatMessage message) {
            changed(message);
        }

        @Override
        public void onMessagePending(@NonNull ChatMessage message) {
            changed(message);
        }

        @Override
        public void onMessageChanged(@NonNull ChatMessage message) {
            changed(message);
        }

        /**
         * The visitor's own message, being sent, is brought into view.
         */
        private void changed(ChatMessage message) {
            ChatMessageAdapter adapter = adapter();
            if (adapter == null) return;
            adapter.onMessageChanged(message);
            // Only the user's own messages move the list; a changed operator message leaves the
            // scroll position alone.
            if (message.isFromUser()) fragment.scrollToBottom();
        }

        @Override
        public void onMessageUpdated(@NonNull ChatMessage message) {
            ChatMessageAdapter adapter = adapter();
            if (adapter == null) return;
            adapter.onMessageUpdated(message);
            if (message.isFromUser()) fragment.scrollToBottom();
        }

        @Override
        public void onMessageRemoved() {
            ChatMessageAdapter adapter = adapter();
            if (adapter != null) adapter.onMessageRemoved(null);
        }

        @Override
        public void onMessagesRead(@NonNull List<Long> fingerprints) {
            ChatMessageAdapter adapter = adapter();
            if (adapter != null) adapter.onMessagesRead(fingerprints);
        }

        @Override
        public void onMessageRead() {
            ChatMessageAdapter adapter = adapter();
            if (adapter != null) adapter.onMessageSeen(null);
        }
    }
}
