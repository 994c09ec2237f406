package im.crisp.client.internal.bus;

import java.lang.reflect.Proxy;
import java.util.IdentityHashMap;
import java.util.Map;
import im.crisp.client.internal.util.MainThreadRunner;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger.Level;
import im.crisp.client.external.data.Company;
import im.crisp.client.external.data.SessionEvent;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.cache.SiteConfig;
import im.crisp.client.internal.c.ContactChannels;
import im.crisp.client.internal.content.FileMessage;
import im.crisp.client.internal.content.MessageAction;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.data.SessionStatus;
import im.crisp.client.internal.data.UserContact;
import im.crisp.client.internal.data.UserInfo;
import im.crisp.client.internal.errors.ApiException;
import im.crisp.client.internal.errors.CrispException;
import im.crisp.client.internal.event.InboundEvent;
import im.crisp.client.internal.event.OutboundEvent;
import im.crisp.client.internal.feedback.Feedback;
import im.crisp.client.internal.helpdesk.Helpdesk;
import im.crisp.client.internal.inbound.BucketUrlUploadGeneratedEvent;
import im.crisp.client.internal.inbound.HelpdeskArticleSearchedEvent;
import im.crisp.client.internal.inbound.HelpdeskArticleSuggestedEvent;
import im.crisp.client.internal.inbound.MediaAnimationListedEvent;
import im.crisp.client.internal.h0.Smiley;
import im.crisp.client.internal.payload.MediaAnimationList;
import im.crisp.client.internal.content.AnimationMessage;
import im.crisp.client.internal.inbound.MessageAcknowledgeReadEvent;
import im.crisp.client.internal.inbound.MessageComposeReceivedEvent;
import im.crisp.client.internal.inbound.MessageReceivedEvent;
import im.crisp.client.internal.inbound.MessageRemovedEvent;
import im.crisp.client.internal.inbound.MessageSentEvent;
import im.crisp.client.internal.inbound.MessageUpdatedEvent;
import im.crisp.client.internal.inbound.WebsiteUsersAvailableEvent;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.payload.ArticleSearch;
import im.crisp.client.internal.payload.ArticleSuggest;
import im.crisp.client.internal.payload.ComposeMessage;
import im.crisp.client.internal.payload.MessageAcknowledgeDelivered;
import im.crisp.client.internal.payload.MessageAcknowledgePending;
import im.crisp.client.internal.payload.MessageAcknowledgeRead;
import im.crisp.client.internal.payload.MessageContentUpdate;
import im.crisp.client.internal.payload.MessageReceived;
import im.crisp.client.internal.payload.MessageSend;
import im.crisp.client.internal.payload.MessageUpdate;
import im.crisp.client.internal.payload.NotificationRegister;
import im.crisp.client.internal.payload.NotificationUnregister;
import im.crisp.client.internal.payload.PluginAction;
import im.crisp.client.internal.payload.SessionEvents;
import im.crisp.client.internal.payload.SessionPurge;
import im.crisp.client.internal.payload.SetAvatar;
import im.crisp.client.internal.payload.SetCompany;
import im.crisp.client.internal.payload.SetData;
import im.crisp.client.internal.payload.SetEmail;
import im.crisp.client.internal.payload.SetNickname;
import im.crisp.client.internal.payload.SetPhone;
import im.crisp.client.internal.payload.SetSegments;
import im.crisp.client.internal.payload.SetUserName;
import im.crisp.client.internal.payload.StorageSyncEvent;
import im.crisp.client.internal.util.JsonObjects;
import im.crisp.client.internal.util.WeakRef;

import java.net.URL;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements SocketClient.Listener, so once subscribeToSocket has registered the bus, the socket
 * client delivers onOpen, onEvent, onClose and onError here, on whatever thread it uses.
 */
public final class CrispBus implements SocketClient.Listener {

    //
    // Private Statics
    //

    private static final String TAG = "CrispBus";

    /**
     * Delay in milliseconds before batched session data or segments are flushed. Each new call
     * cancels and reschedules, so a burst of calls flushes once, 6 s after the last one.
     */
    private static final int DATA_SEND_DELAY = 6_000;
    /**
     * Milliseconds of idle time after which the game state becomes POSSIBLE and the picker message
     * is shown (see scheduleIdleTimeout).
     */
    private static final int IDLE_DELAY = 60_000;

    /**
     * A pending message whose send timestamp is more than this many milliseconds old is handed to
     * resolvePending with false by the periodic check and reported through onMessageReceived.
     */
    private static final int MESSAGE_TIMEOUT = 30_000;
    /**
     * Both the first delay and the repeat interval of the pending-message check.
     */
    private static final int MESSAGE_CHECK_PERIOD = 5_000;

    //
    // Singleton
    //

    private static CrispBus instance;

    /**
     * Returns the process-wide bus, creating it on first use; every caller shares its listeners,
     * timers and buffers.
     */
    public static CrispBus getInstance() {
        if (instance == null) {
            instance = new CrispBus();
        }
        return instance;
    }

    //
    // Properties
    //

    final private ArrayList<WeakRef<CrispBusListener>> listeners = new ArrayList<>();
    /**
     * The main-thread stand-ins of the listeners added by addMainThreadListener, held here because the
     * listener list only holds them weakly.
     */
    final private Map<CrispBusListener, CrispBusListener> mainThreadListeners = new IdentityHashMap<>();
    /**
     * Shared store used directly by handleComposeAction, the pending-message check and the pending
     * cleanup; most other methods fetch SiteConfig.getInstance() again into a local.
     */
    final private SiteConfig chatStore = SiteConfig.getInstance();
    /**
     * Buffer that sendSessionData merges into and the data timer copies and clears; both accesses
     * hold this object's monitor.
     */
    final private JsonObject sessionData = new JsonObject();
    /**
     * Runs the one-shot session-data flush; dataSendTask holds the task most recently scheduled on
     * it.
     */
    final private Timer dataTimer = new Timer();
    /**
     * Segments queued by setSessionSegments until the segments timer applies them as one batch.
     */
    final private ArrayList<String> segments = new ArrayList<>();
    final private Timer segmentsTimer = new Timer();
    final private Timer idleTimer = new Timer();
    final private Timer composeTimer = new Timer();
    final private Timer messageCheckTimer = new Timer();
    private TimerTask dataSendTask;
    /**
     * OR of the replace flags of every queued call since the last flush; the segments task resets
     * it to false after applying.
     */
    private boolean replaceSegments;
    private TimerTask segmentsSendTask;
    /**
     * Armed by scheduleIdleTimeout and cleared by cancelIdleTimeout; a non-null value means a
     * game-picker timeout is pending.
     */
    private TimerTask idleTask;
    private TimerTask composeTask;
    /**
     * Non-null while the repeating pending-message check is scheduled; schedulePendingMessageCheck
     * uses it to avoid arming a second task.
     */
    private TimerTask messageCheckTask;

    //
    // Listeners
    //

    public void addListener(@NonNull CrispBusListener listener) {
        // contains and remove below are given a freshly built wrapper, so they rely on WeakRef
        // comparing by its referent. The caller keeps ownership of the listener: once nothing else
        // refers to it, purgeListeners drops its entry.
        WeakRef<CrispBusListener> ref = new WeakRef<>(listener);
        synchronized (listeners) {
            // Registering the same listener twice is ignored, so each listener receives each event
            // once.
            if (!listeners.contains(ref)) {
                listeners.add(ref);
                int size = listeners.size();
                Crisp.log(Level.DEBUG, TAG, "Adding listener. Number of listeners is " + size + ".");
                // Only the step from zero to one listener subscribes the bus to the socket; later
                // listeners join an already subscribed bus.
                if (size == 1) {
                    subscribeToSocket();
                }
            }
        }
    }

    /**
     * Adds a listener of the chat box's screens: its calls are made on the main thread, whatever
     * thread the event comes from. {@link #removeListener} takes the same listener back.
     */
    public void addMainThreadListener(@NonNull CrispBusListener listener) {
        // One proxy per listener: a repeated add finds the existing proxy, so addListener sees the
        // same object and skips it as a duplicate.
        CrispBusListener proxy;
        synchronized (mainThreadListeners) {
            proxy = mainThreadListeners.get(listener);
            if (proxy == null) {
                // Builds a dynamic proxy of CrispBusListener whose handler reposts each interface
                // call to the main thread and returns at once, so callers on socket or timer
                // threads never wait for the UI.
                proxy = (CrispBusListener) Proxy.newProxyInstance(CrispBusListener.class.getClassLoader(),
                        new Class<?>[]{CrispBusListener.class}, (target, method, args) -> {
                            // Object methods such as equals, hashCode and toString run
                            // synchronously on the wrapped listener so they can return a value; a
                            // null returned from hashCode would fail when unboxed.
                            if (method.getDeclaringClass() == Object.class) {
                                return method.invoke(listener, args);
                            }
                            // An exception thrown inside the listener arrives as
                            // InvocationTargetException, itself a ReflectiveOperationException, so
                            // it is logged on the main thread and never reaches the sender.
                            MainThreadRunner.runOnMainThread(() -> {
                                try {
                                    method.invoke(listener, args);
                                } catch (ReflectiveOperationException e) {
                                    Crisp.logError(TAG, e);
                                }
                            });
                            // Every CrispBusListener method returns void, so null is the only
                            // result the proxy has to give.
                            return null;
                        });
                mainThreadListeners.put(listener, proxy);
            }
        }
        // The proxy, not the listener, is what the list holds, which is why removeListener first
        // swaps the listener for its proxy.
        addListener(proxy);
        // A screen opened on a connected socket gets the settings and session it missed.
        if (SocketClient.isConnected()) {
            // The replays are made on the proxy, so they also run on the main thread; settings are
            // replayed before the session.
            SettingsEvent settings = chatStore.getSettings();
            SessionJoinedEvent session = chatStore.getSession();
            if (settings != null) proxy.onSettings(settings);
            if (session != null) proxy.onSessionJoined(session);
        }
    }

    public void removeListener(@NonNull CrispBusListener listener) {
        synchronized (mainThreadListeners) {
            // Removing the entry drops the only strong reference to the proxy. A listener added
            // with addListener has no entry and is removed as itself.
            CrispBusListener proxy = mainThreadListeners.remove(listener);
            if (proxy != null) listener = proxy;
        }
        WeakRef<CrispBusListener> ref = new WeakRef<>(listener);
        synchronized (listeners) {
            listeners.remove(ref);
            Crisp.log(Level.DEBUG, TAG, "Removing listener. Number of listeners is " + listeners.size() + ".");
            // Once the list is empty, the bus cancels its timers and raises onClosed through
            // onClose, then unsubscribes from the socket, both inside the socket callback.
            if (listeners.isEmpty()) {
                SocketClient.request(new SocketClient.Callback() {
                    @Override
                    public void onReady(@NonNull SocketClient network) {
                        CrispBus.this.onClose();
                        network.removeListener(CrispBus.this);
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                        // No need to handle
                    }
                });
            }
        }
    }

    /**
     * Connects to the configured website's socket and subscribes the bus to it, as the first
     * listener does.
     */
    public void connect() {
        // Unlike addListener, this subscribes however many listeners are already registered.
        subscribeToSocket();
    }

    /**
     * Subscribes the bus to socket events. A socket failure is reported to listeners as an error.
     */
    private void subscribeToSocket() {
        // Registration happens only when the socket client is ready; a failure is turned into a
        // CrispException wrapping ConnectionError code 2 and goes through onError like any socket
        // error.
        SocketClient.request(new SocketClient.Callback() {
            @Override
            public void onReady(@NonNull SocketClient network) {
                network.addListener(CrispBus.this);
            }

            @Override
            public void onError(@NonNull Throwable error) {
                CrispBus.this.onError(new CrispException(new ConnectionError(2, CrispBus.this)));
            }
        });
    }

    // Drops the references whose listener has already been garbage collected
    private void purgeListeners() {
        // Each notify method calls this under the listeners lock before its loop, so the loop
        // starts from references that were live a moment before.
        Iterator<WeakRef<CrispBusListener>> iterator = listeners.iterator();

        while (iterator.hasNext()) {
            WeakRef<CrispBusListener> ref = iterator.next();
            if (ref.get() == null) {
                iterator.remove();
            }
        }
    }

    @Override
    public void onOpen() {
        // Each new socket connection asks every listener to reload its data.
        notifyListenersDataRefresh();
    }

    /**
     * Callbacks the bus fans out to its listeners. Every method returns void; the four default
     * methods can be left out by listeners that do not need them.
     */
    public interface CrispBusListener {
        /**
         * Raised after a session purge request, whether the purge was sent, the socket failed, or
         * no session id was stored.
         */
        void onPrepare();

        void onAvailable();

        /**
         * From the settings socket event, and replayed to a main-thread listener added while the
         * socket is connected.
         */
        void onSettings(@NonNull SettingsEvent content);

        /**
         * Raised after the join and again after many saved session changes (flag, contact,
         * feedback, game state, availability, user), always carrying the whole session.
         */
        void onSessionJoined(@NonNull SessionJoinedEvent content);

        void onSessionUpdated();

        void onSessionEnded();

        /**
         * A message was newly added to the store: a received one, a local operator message or a
         * system message.
         */
        void onMessageAcknowledged(@NonNull ChatMessage message);

        /**
         * Raised after the visitor's message goes out over the socket, or when replayed history
         * adds a sent message.
         */
        void onMessageUpdated(@NonNull ChatMessage message);

        /**
         * A stored message was removed or flagged removed; the argument is the message as it was.
         */
        void onMessageChanged(@NonNull ChatMessage message);

        /**
         * An existing message was replaced by a rebuilt one or had its content changed.
         */
        void onMessageDelivering(@NonNull ChatMessage message);

        /**
         * The server confirmed one of the visitor's messages, live or from replayed history.
         */
        void onMessageSent(@NonNull ChatMessage message);

        /**
         * In this class, raised only by the pending-message check, for a message that timed out.
         */
        void onMessageReceived(@NonNull ChatMessage message);

        void onTyping();

        void onMediaPanelToggled(boolean toggle);

        void onMessageRemoved();

        void onMessagePending(@NonNull ChatMessage message);

        void onMessageRead();

        /**
         * Fingerprints whose read state was set, from a read acknowledgement or from read outgoing
         * messages in the join history.
         */
        void onMessagesRead(@NonNull List<Long> fingerprints);

        void onReset();

        void onUrlGenerated(@NonNull BucketUrlUploadGeneratedEvent event);

        /**
         * Pass-through from sendPairData; the bus does not interpret either value.
         */
        void onPair(@NonNull String inputValue, @NonNull String key);

        void onArticle(@NonNull HelpdeskArticleSearchedEvent.Article article);

        void onChannel(@NonNull UserContact.Type channel);

        void onMessageAction(@NonNull MessageAction action);

        void onOpenGallery(@NonNull FileMessage data);

        void onDataRefresh();

        void onContactChannels(@NonNull List<ContactChannels.ContactChannel> channels);

        void onFeedbackPanelToggled(boolean toggle);

        void onFeedback(@NonNull Feedback feedback);

        void onMediaAnimations(@NonNull MediaAnimationListedEvent mediaAnimations);

        /**
         * A smiley picked in the media panel.
         */
        default void onSmileySelected(@NonNull Smiley smiley) {
        }

        void onArticleSuggest(@NonNull HelpdeskArticleSuggestedEvent suggestions);

        void onArticleSearch(@NonNull HelpdeskArticleSearchedEvent articles);

        /**
         * Last step of onClose, after every deferred task has been cancelled.
         */
        void onClosed();

        /**
         * A MessageAction could not be turned into a chat message, so nothing was sent.
         */
        void onActionFailed();

        void onPlayGame();

        /**
         * Socket and connection errors, except the invalid-email API error, which
         * sendEmailInvalidFallback handles without telling listeners.
         */
        void onError(@NonNull Throwable error);

        void onCloseGallery();

        /**
         * The chat box is asked to show its helpdesk.
         */
        default void onHelpdeskRequested() {
        }

        /**
         * The visitor went to a contact channel.
         */
        default void onChannelOpened() {
        }

        /**
         * The visitor agreed to be asked for the notification permission.
         */
        default void onNotificationPermission() {
        }
    }

    //
    // Session
    //

    public void sendSessionInit() {
        // Without a stored session there is nothing to initialise, so the call returns quietly.
        SiteConfig chatStore = SiteConfig.getInstance();
        SessionJoinedEvent session = chatStore.getSession();

        if (session == null) {
            return;
        }

        // Only while no message with fingerprint -10_002 is stored is the contact request message
        // built and added; once one exists, later calls just point listeners at a contact channel.
        if (!chatStore.hasMessage(-10_002)) {
            ChatMessage initMsg = ChatMessage.createContactRequestMessage(true);

            // The storage sync is requested only when the store accepts the message, so a rejected
            // add sends nothing.
            if (initMsg != null && chatStore.addMessage(initMsg)) {
                notifyMessageAcknowledged(initMsg);

                // Sync session storage
                SocketClient.request(new SocketClient.Callback() {
                    @Override
                    public void onReady(@NonNull SocketClient network) {
                        network.send(StorageSyncEvent.fromState(session.getStatus()));
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                        // Do nothing
                    }
                });
            }
        } else {
            SettingsEvent chatSettings = chatStore.getSettings();

            if (chatSettings == null) {
                return;
            }

            // Email is preferred over phone when both channels are enabled; with neither enabled,
            // no channel is announced.
            AbstractCollection<UserContact.Type> availableSegments = chatSettings.settings.getContactChannels();
            if (availableSegments.contains(UserContact.Type.EMAIL)) {
                notifyListenersChannel(UserContact.Type.EMAIL);
            } else if (availableSegments.contains(UserContact.Type.PHONE)) {
                notifyListenersChannel(UserContact.Type.PHONE);
            }
        }
    }

    public void sendSessionConnect() {
        // Only raises onTyping on listeners; nothing goes over the socket.
        notifyListenersTyping();
    }

    /**
     * The events are sent as soon as the socket is ready, with no local storage and no listener
     * call.
     */
    public void sendSessionEvents(@NonNull final List<SessionEvent> events) {
        SocketClient.request(new SocketClient.Callback() {
            @Override
            public void onReady(@NonNull SocketClient network) {
                network.send(new SessionEvents(events));
            }

            @Override
            public void onError(@NonNull Throwable error) {
                // Do nothing
            }
        });
    }

    public void updateSessionName(@Nullable String name) {
        final SiteConfig chatStore = SiteConfig.getInstance();
        final SessionJoinedEvent session = chatStore.getSession();

        if (session == null) {
            return;
        }

        final SessionStatus sessionState = session.getStatus();

        // The name is set on the session before the save; the sync is requested only after a
        // successful save, and listeners are not notified here.
        sessionState.setName(name);

        if (chatStore.saveSession(session)) {
            SocketClient.request(new SocketClient.Callback() {
                @Override
                public void onReady(@NonNull SocketClient network) {
                    network.send(StorageSyncEvent.fromState(sessionState));
                }

                @Override
                public void onError(@NonNull Throwable error) {
                    // Do nothing
                }
            });
        }
    }

    public void setSessionSource(@Nullable SessionStatus.State.Source source) {
        SessionJoinedEvent session = SiteConfig.getInstance().getSession();

        if (session == null) {
            return;
        }

        final SessionStatus sessionState = session.getStatus();
        // The source change goes out as a storage sync without a saveSession call.
        sessionState.setSource(source);

        SocketClient.request(new SocketClient.Callback() {
            @Override
            public void onReady(@NonNull SocketClient network) {
                network.send(StorageSyncEvent.fromState(sessionState));
            }

            @Override
            public void onError(@NonNull Throwable error) {
                // Do nothing
            }
        });
    }

    public void updateSessionFlag(final boolean flag) {
        final SiteConfig chatStore = SiteConfig.getInstance();
        final SessionJoinedEvent session = chatStore.getSession();

        if (session == null) {
            return;
        }

        final SessionStatus sessionState = session.getStatus();
        // Nothing is saved, sent or notified unless setFlag returns true and the save then
        // succeeds.
        boolean update = sessionState.setFlag(flag);
        if (update && chatStore.saveSession(session)) {
            SocketClient.request(new SocketClient.Callback() {
                @Override
                public void onReady(@NonNull SocketClient network) {
                    network.send(StorageSyncEvent.fromState(sessionState));
                }

                @Override
                public void onError(@NonNull Throwable error) {
                    // Nothing to do
                }
            });
            notifyListenersSessionJoined(session);
        }
    }

    public void ignoreFeedbackRequest() {
        updateFeedbackState(SessionStatus.Options.FeedbackState.IGNORE);
    }

    public void declineGame() {
        updateGameState(SessionStatus.Options.GameState.ALREADY_PLAYED_OR_DECLINED);
    }

    public void playGame() {
        // Listeners hear about the game before the game state changes.
        notifyPlayGame();
        updateGameState(SessionStatus.Options.GameState.ALREADY_PLAYED_OR_DECLINED);
    }

    public void notifyPlayGame() {
        notifyListenersPlayGame();
    }

    public void notifySessionEnded() {
        notifyListenersSessionEnded();
    }

    public void notifyReset() {
        notifyListenersReset();
    }

    public void notifyAvailable() {
        notifyListenersAvailable();
    }

    public void notifyMessageRead() {
        notifyListenersMessageRead();
    }

    public void notifyMessageRemoved() {
        notifyListenersMessageRemoved();
    }

    public void notifySessionUpdated() {
        notifyListenersSessionUpdated();
    }

    public void closeGallery() {
        notifyListenersCloseGallery();
    }

    public void markNotificationPermissionReplied() {
        // Has the same effect as notificationPermissionReplied.
        updateNotificationPermission(true);
    }

    /**
     * Asks the chat box to prompt for the notification permission; its answer comes back through
     * {@link #notificationPermissionReplied()}.
     */
    public void requestNotificationPermission() {
        // Only onNotificationPermission is called; the stored permission status changes later,
        // when the reply comes back.
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onNotificationPermission();
            }
        }
    }

    public void notificationPermissionReplied() {
        updateNotificationPermission(true);
    }

    public void refreshNotificationPermission() {
        // Rebuilds the permission message without recording a reply.
        updateNotificationPermission(false);
    }

    public boolean sendStringData(@NonNull final String key, @Nullable final String value) {
        JsonObject data = new JsonObject();
        // A null value becomes JsonNull, so the key is still present in the merged data.
        data.add(key, value == null ? JsonNull.INSTANCE : new JsonPrimitive(value));
        return sendSessionData(data);
    }

    public boolean sendSessionData(@NonNull final JsonObject data) {
        // Cancelling first and scheduling afterwards restarts the 6 s delay. For example,
        // sendStringData("a", "x") at 0 s and sendIntegerData("b", 2) at 3 s leave the buffer
        // holding a and b, flushed in one SetData at 9 s.
        cancelSessionData();
        Crisp.log(Level.INFO, "Crisp", "Adding session data" + (Crisp.getLogLevel().isAtLeast(Level.DEBUG) ? " " + data : "") + "...");
        // Successive calls merge into one buffer. The buffer is emptied only after a flush while
        // the socket is connected.
        // The timer thread copies and clears the buffer under the same lock.
        synchronized (sessionData) {
            JsonObjects.merge(data, sessionData);
        }
        // If the socket is not connected when the timer fires, the buffer is kept; the next
        // scheduling, for instance the one made on a session join, retries it.
        scheduleSessionData();
        // Always true: the result of the eventual send is never reported back to the caller.
        return true;
    }

    public boolean sendBooleanData(@NonNull final String key, final boolean value) {
        JsonObject data = new JsonObject();
        data.add(key, new JsonPrimitive(value));
        return sendSessionData(data);
    }

    public boolean sendIntegerData(@NonNull final String key, final int value) {
        JsonObject data = new JsonObject();
        data.add(key, new JsonPrimitive(value));
        return sendSessionData(data);
    }

    /**
     * Returns false without a session or when the save fails; true only means the save worked and
     * the send was requested, not that it reached the server.
     */
    public boolean updateAvatar(@NonNull final URL url) {
        final SiteConfig chatStore = SiteConfig.getInstance();
        final SessionJoinedEvent session = chatStore.getSession();

        if (session == null) {
            return false;
        }

        session.setAvatar(url);

        if (chatStore.saveSession(session)) {
            SocketClient.request(new SocketClient.Callback() {
                @Override
                public void onReady(@NonNull SocketClient network) {
                    network.send(new SetAvatar(url));
                }

                @Override
                public void onError(@NonNull Throwable error) {
                    // Nothing to do
                }
            });
            return true;
        }
        return false;
    }

    public void sendPairData(@NonNull final String inputValue, @NonNull final String key) {
        notifyListenersPair(inputValue, key);
    }

    /**
     * Same shape as updateAvatar: save the session first, then send SetUserName when the socket is
     * ready.
     */
    public boolean updateUserName(@NonNull final String name) {
        final SiteConfig chatStore = SiteConfig.getInstance();
        final SessionJoinedEvent session = chatStore.getSession();

        if (session == null) {
            return false;
        }
        session.setNickname(name);

        if (chatStore.saveSession(session)) {
            SocketClient.request(new SocketClient.Callback() {
                @Override
                public void onReady(@NonNull SocketClient network) {
                    network.send(new SetUserName(name));
                }

                @Override
                public void onError(@NonNull Throwable error) {
                    // Nothing to do
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Same shape as updateAvatar, sending SetCompany after a successful save.
     */
    public boolean updateCompany(@NonNull final Company company) {
        final SiteConfig chatStore = SiteConfig.getInstance();
        final SessionJoinedEvent session = chatStore.getSession();

        if (session == null) {
            return false;
        }

        session.setCompany(company);

        if (chatStore.saveSession(session)) {
            SocketClient.request(new SocketClient.Callback() {
                @Override
                public void onReady(@NonNull SocketClient network) {
                    network.send(new SetCompany(company));
                }

                @Override
                public void onError(@NonNull Throwable error) {
                    // Nothing to do
                }
            });
            return true;
        }
        return false;
    }

    public void setContactChannels(@NonNull List<ContactChannels.ContactChannel> channels) {
        notifyListenersContactChannels(channels);
    }

    public void toggleFeedbackPanel(boolean toggle) {
        notifyListenersFeedbackPanelToggled(toggle);
    }

    public void toggleMediaPanel(boolean toggle) {
        notifyListenersMediaPanelToggled(toggle);
    }

    /**
     * A smiley picked in the media panel: its text goes into the compose input.
     */
    public void selectSmiley(@NonNull Smiley smiley) {
        // Listeners that keep the default onSmileySelected ignore the smiley.
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onSmileySelected(smiley);
            }
        }
    }

    /**
     * Asks the server for the media panel's GIFs; they come back through onMediaAnimations.
     */
    public void listMediaAnimations(@NonNull String query) {
        SocketClient.request(new SocketClient.Callback() {
            @Override
            public void onReady(@NonNull SocketClient network) {
                network.send(new MediaAnimationList(query));
            }

            @Override
            public void onError(@NonNull Throwable error) {
                // No GIFs are listed without the socket
            }
        });
    }

    /**
     * A GIF picked in the media panel: it is sent as an animation message.
     */
    public void onGifSelected(@NonNull AnimationMessage gif) {
        // Goes through sendChatMessage, so the GIF is stored, watched by the pending check and
        // counts as a first message just like typed text.
        sendChatMessage(ChatMessage.createChatMessage(gif));
    }

    public boolean setSessionSegments(@NonNull final List<String> segments, final boolean replace) {
        cancelSegmentsSend();
        Crisp.log(Level.INFO, "Crisp", (replace ? "Setting" : "Adding") + " session segments" + (Crisp.getLogLevel().isAtLeast(Level.DEBUG) ? ": " + segments : "") + "...");
        // OR-ing keeps a replace request alive when an add follows it before the flush; for
        // example replace([a]) then add([b]) flushes [a, b] with replace true.
        this.replaceSegments |= replace;
        if (replace) {
            // A replace drops segments queued by earlier calls that have not been flushed yet.
            this.segments.clear();
        }
        this.segments.addAll(segments);
        scheduleSegmentsSend();
        // Always true; the flush happens later on the segments timer.
        return true;
    }

    public void sendRateRequest() {
        // The media panel toggle is cleared only when the feedback state was saved.
        boolean update = updateFeedbackState(SessionStatus.Options.FeedbackState.RATE);

        if (update) {
            toggleMediaPanel(false);
        }
    }

    public boolean sendEmail(@NonNull String email, @Nullable String signature) {
        // The signature is passed only for email; phone numbers go through the same path with a
        // null signature.
        return updateContact(UserContact.Type.EMAIL, email, signature);
    }

    public boolean sendPhone(@NonNull String phone) {
        return updateContact(UserContact.Type.PHONE, phone, null);
    }

    public void openArticle(@NonNull HelpdeskArticleSearchedEvent.Article article) {
        notifyListenersArticle(article);
    }

    /**
     * Opens the helpdesk article in the chat box.
     */
    public void openHelpdeskArticle(@NonNull Helpdesk.HelpdeskArticle article) {
        // The call compiles only because a HelpdeskArticle can be passed as a
        // HelpdeskArticleSearchedEvent.Article, so both article kinds reach the same onArticle.
        notifyListenersArticle(article);
    }

    public void openGallery(@NonNull final FileMessage fileData) {
        notifyListenersOpenGallery(fileData);
    }

    public void sendChannel(@NonNull UserContact.Type channel) {
        notifyListenersChannel(channel);
    }

    public void sendFeedback(@NonNull Feedback feedback) {
        // Listeners hear about the feedback before the socket send is requested, and even if the
        // socket never becomes ready.
        notifyListenersFeedback(feedback);
        SocketClient.request(new SocketClient.Callback() {
            @Override
            public void onReady(@NonNull SocketClient network) {
                network.send(feedback);
            }

            @Override
            public void onError(@NonNull Throwable error) {
                // Nothing to do
            }
        });
    }

    public void showLocalMessages(@NonNull final List<Content> contentList) {
        // Same behaviour as addOperatorMessages.
        addOperatorMessages(contentList);
    }

    public void addOperatorMessages(@NonNull final List<Content> contentList) {
        SessionJoinedEvent session = SiteConfig.getInstance().getSession();
        // Messages are attributed to the latest operator when there is one; otherwise
        // createFromContent receives null user info.
        Operator operator = session != null ? session.getLatestOperator() : null;
        UserInfo info = operator != null ? UserInfo.fromOperator(operator) : null;
        final List<Long> fingerprints = new ArrayList<>(contentList.size());

        ChatMessage chatMsg;
        for (Content content : contentList) {
            chatMsg = ChatMessage.createFromContent(content, info);
            // Only contents that produced a message and were newly stored get a read
            // acknowledgement. For example, with three contents of which one add fails, two
            // fingerprints go out in a single MessageAcknowledgeRead.
            if (chatMsg != null && handleMessageUpdate(chatMsg)) {
                fingerprints.add(chatMsg.getFingerprint());
            }
        }

        // An empty list skips the socket request entirely.
        if (!fingerprints.isEmpty()) {
            SocketClient.request(new SocketClient.Callback() {
                @Override
                public void onReady(@NonNull SocketClient network) {
                    network.send(new MessageAcknowledgeRead(fingerprints));
                }

                @Override
                public void onError(@NonNull Throwable error) {
                    // Nothing to do
                }
            });
        }
    }

    //
    // Messages
    //

    public boolean sendMessageAction(@NonNull MessageAction eventData) {
        // A failed conversion raises onActionFailed and returns false; on success, listeners see
        // the action before the message is sent.
        ChatMessage chatMsg = ChatMessage.fromAction(eventData);

        if (chatMsg == null) {
            notifyListenersActionFailed();
            return false;
        } else {
            notifyListenersMessageAction(eventData);
            return sendChatMessage(chatMsg);
        }
    }

    public boolean sendChatMessage(@NonNull ChatMessage chatMsg) {
        final SiteConfig chatStore = SiteConfig.getInstance();
        // firstMsg is decided before the new message is stored, so the message being sent does not
        // count toward it.
        boolean firstMsg = !chatStore.hasSentMessage();
        // For a first message, the store's local messages are captured now and sent as
        // MessageReceived ahead of it, so the server receives them before the visitor's message.
        final List<ChatMessage> unsentMsgList = firstMsg ? chatStore.getLocalMessages() : Collections.emptyList();
        final SessionJoinedEvent session = chatStore.getSession();

        // Without a session, or when the store rejects the message, nothing is sent and the caller
        // gets false.
        if (session != null && chatStore.addMessage(chatMsg)) {
            // The copy read back from the store, not chatMsg itself, is what gets sent and
            // reported below.
            final ChatMessage chatMsgStored = chatStore.getMessage(chatMsg.getFingerprint());

            schedulePendingMessageCheck(); // A message ack is required

            SocketClient.request(new SocketClient.Callback() {
                @Override
                public void onReady(@NonNull SocketClient network) {
                    if (!unsentMsgList.isEmpty()) {
                        for (ChatMessage unsentMsg : unsentMsgList) {
                            network.send(MessageReceived.of(unsentMsg));
                        }
                    }
                    // The message goes out with the session id captured when sendChatMessage ran.
                    network.send(MessageSend.of(chatMsgStored, session.getSessionId()));
                    notifyMessageUpdate(chatMsgStored);

                    if (firstMsg) {
                        // applyFirstMessage must return true and the session must save before
                        // listeners see it, the state is synced and the contact request message is
                        // added; the notification refresh and game check below run for any first
                        // message.
                        if (session.applyFirstMessage() && chatStore.saveSession(session)) {
                            notifyListenersSessionJoined(session);
                            network.send(StorageSyncEvent.fromState(session.getStatus()));
                            ChatMessage chatMsgAck = ChatMessage.createContactRequest();
                            if (chatMsgAck != null && chatStore.addMessage(chatMsgAck)) {
                                notifyMessageAcknowledged(chatMsgAck);
                            }
                        }
                        CrispBus.this.refreshNotificationPermission();
                        SettingsEvent chatSettings = chatStore.getSettings();
                        boolean gameEnabled = chatSettings != null && chatSettings.isGameEnabled();
                        boolean gameDone = chatStore.isGameDone();
                        // The idle timer starts only when settings enable the game and it is not
                        // yet done; 60 s later, unless cancelled, it makes the game POSSIBLE and
                        // shows the picker.
                        if (gameEnabled && !gameDone) {
                            scheduleIdleTimeout();
                        }
                    }
                }

                @Override
                public void onError(@NonNull Throwable error) {
                    // Nothing to do
                }
            });

            // true means stored and send requested. The acknowledgement arrives later as
            // message:sent or message:updated, or the periodic check expires the message after 30
            // s.
            return true;
        }

        return false;
    }

    public boolean sendLocalMessage(@NonNull final ChatMessage chatMsg) {
        final SiteConfig chatStore = SiteConfig.getInstance();
        final SessionJoinedEvent session = chatStore.getSession();

        // The message is marked pending and restamped with the current time before the update, so
        // the pending check counts its timeout from this call.
        chatMsg.setPending(true);
        chatMsg.setTimestamp(new Date());

        // Unlike sendChatMessage, this goes through updateMessage rather than addMessage, and the
        // pending check is armed only once the socket is ready.
        if (session != null && chatStore.updateMessage(chatMsg, false)) {
            SocketClient.request(new SocketClient.Callback() {
                @Override
                public void onReady(@NonNull SocketClient network) {
                    schedulePendingMessageCheck();

                    network.send(MessageSend.of(chatMsg, session.getSessionId()));

                    notifyMessageUpdate(chatMsg);
                }

                @Override
                public void onError(@NonNull Throwable error) {
                    // Nothing to do
                }
            });
            return true;
        }

        return false;
    }

    public boolean sendMessagesRead(@NonNull List<Long> fingerprints) {
        // An empty list counts as success without touching the store or the socket.
        if (fingerprints.isEmpty()) {
            return true;
        }

        final SiteConfig chatStore = SiteConfig.getInstance();

        // When markRead returns false, nothing is sent and false is returned.
        if (chatStore.markRead(fingerprints)) {
            // Messages are read back after marking, so the storage sync carries their new read
            // state.
            final List<ChatMessage> updatedMessages = chatStore.getMessagesByFingerprint(fingerprints);
            SocketClient.request(new SocketClient.Callback() {
                @Override
                public void onReady(@NonNull SocketClient network) {
                    network.send(new MessageAcknowledgeRead(fingerprints));
                    network.send(StorageSyncEvent.fromMessages(updatedMessages));
                }

                @Override
                public void onError(@NonNull Throwable error) {
                    // Nothing to do
                }
            });
            return true;
        } else {
            return false;
        }
    }

    public void dispatchMessage(@NonNull final ChatMessage message) {
        // Listener-only pass-through to onMessageDelivering; nothing is stored or sent.
        notifyMessageDelivering(message);
    }

    public void sendNickname(@Nullable String nickname) {
        // Unlike updateUserName, the nickname is sent without being saved in the stored session.
        final OutboundEvent dataRequest = new SetNickname(nickname);
        SocketClient.request(new SocketClient.Callback() {
            @Override
            public void onReady(@NonNull SocketClient network) {
                network.send(dataRequest);
            }

            @Override
            public void onError(@NonNull Throwable error) {
                // Do nothing
            }
        });
    }

    public void searchHelpdesk(@NonNull String query) {
        final OutboundEvent dataRequest = new ArticleSearch(query);
        SocketClient.request(new SocketClient.Callback() {
            @Override
            public void onReady(@NonNull SocketClient network) {
                // Every query is sent as ArticleSearch; for "a" only the search goes out, for "ab"
                // a suggestion request follows in the same callback.
                network.send(dataRequest);
                // Suggestions are only requested for input longer than one character
                if (query.length() > 1) {
                    network.send(new ArticleSuggest(query));
                }
            }

            @Override
            public void onError(@NonNull Throwable error) {
                // Do nothing
            }
        });
    }

    public void sendMessagePending(@NonNull final ChatMessage message) {
        // Listener-only pass-through to onMessagePending.
        notifyMessagePending(message);
    }

    public boolean sendBucketUrlUpload(@NonNull final BucketUrlUploadGenerateEvent data) {
        // The request is sent only when setUpload returns true; the generated URL comes back as
        // bucket:url:upload:generated and reaches listeners through onUrlGenerated.
        if (SiteConfig.getInstance().setUpload(data)) {
            SocketClient.request(new SocketClient.Callback() {
                @Override
                public void onReady(@NonNull SocketClient network) {
                    network.send(data);
                }

                @Override
                public void onError(@NonNull Throwable error) {
                    // Nothing to do
                }
            });
            return true;
        }

        return false;
    }

    public boolean updateMessageContent(long fingerprint, @NonNull MessageContent data) {
        // The sending form of updateMessageContentSend.
        return updateMessageContentSend(fingerprint, data, true);
    }

    public boolean updateMessageContentSend(final long fingerprint, @NonNull final MessageContent data, boolean send) {
        final SiteConfig chatStore = SiteConfig.getInstance();
        ChatMessage message = chatStore.getMessage(fingerprint);
        // New content must have exactly the stored content's class: Class.equals is exact, so even
        // a subclass is refused. A missing message is refused too; both return false with no
        // change.
        boolean updatable = message != null &&
                message.getContent().getClass().equals(data.getClass()); // Same type

        if (!updatable) {
            return false;
        }

        message.setContent(data);

        // With send, the message is marked pending and restamped so the periodic check tracks it
        // like a new message; without send, only the stored copy changes.
        if (send) {
            message.setPending(true);
            message.setTimestamp(new Date());
        }

        // The three-argument updateMessage receives send as well, so storing a local-only change
        // and a sent change can differ.
        boolean update = chatStore.updateMessage(message, false, send);

        if (update) {
            if (send) {
                // The check is armed before the socket request, so a socket that never becomes
                // ready still lets the message expire.
                schedulePendingMessageCheck();
                SocketClient.request(new SocketClient.Callback() {
                    @Override
                    public void onReady(@NonNull SocketClient network) {
                        network.send(new MessageContentUpdate(fingerprint, data));
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                        // Nothing to do
                    }
                });
            }
            return true;
        }

        return false;
    }

    public void setOperatorUnread(final int unread) {
        final SiteConfig chatStore = SiteConfig.getInstance();
        final SessionJoinedEvent session = chatStore.getSession();

        if (session == null) {
            return;
        }

        final SessionStatus sessionState = session.getStatus();
        int lastUnread = sessionState.getUnreadCount();

        // Equal counts do nothing: stored 2 and new 2 is a no-op, while new 0 saves and syncs the
        // session state. Listeners are not notified either way.
        if (unread != lastUnread) {
            sessionState.setUnreadCount(unread);
            if (chatStore.saveSession(session)) {
                SocketClient.request(new SocketClient.Callback() {
                    @Override
                    public void onReady(@NonNull SocketClient network) {
                        network.send(StorageSyncEvent.fromState(sessionState));
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                        // Ignore local storage sync errors
                    }
                });
            }
        }
    }

    //
    // Events
    //

    @Override
    public void onEvent(@NonNull InboundEvent event) {
        // Live socket events pass pendingEvent false, which makes the handlers send
        // acknowledgements and publish messages; replayed history passes true.
        handleEvent(event, false);
    }

    public void handleEvent(@NonNull InboundEvent event, boolean pendingEvent) {
        // Dispatches on the event name and casts to the matching class, so each name must arrive
        // as the class it is cast to; unknown names are ignored.
        switch (event.getName()) {
            case "bucket:url:upload:generated":
                notifyListenersUrlGenerated((BucketUrlUploadGeneratedEvent) event);
                return;
            // The server asks for the session to be purged; handleSessionPurge sends the purge and
            // raises onPrepare.
            case "session:request:purge":
                handleSessionPurge();
                return;
            case "message:updated":
                handleMessageUpdated((MessageUpdatedEvent) event, pendingEvent);
                return;
            case "message:sent":
                handleMessageSent((MessageSentEvent) event, pendingEvent);
                return;
            case "message:received":
                handleMessageReceived((MessageReceivedEvent) event, pendingEvent);
                return;
            case "message:compose:received":
                handleComposeAction((MessageComposeReceivedEvent) event);
                return;
            case "session:joined":
                handleSessionJoined((SessionJoinedEvent) event);
                return;
            case "helpdesk:article:suggested":
                notifyListenersArticleSuggest((HelpdeskArticleSuggestedEvent) event);
                return;
            case "website:users:available":
                handleWebsiteUsersAvailable((WebsiteUsersAvailableEvent) event);
                return;
            case "message:removed":
                handleMessageRemoved((MessageRemovedEvent) event);
                return;
            case "helpdesk:article:searched":
                notifyListenersArticleSearch((HelpdeskArticleSearchedEvent) event);
                return;
            case "message:acknowledge:read:send":
                handleMessageAcknowledge((MessageAcknowledgeReadEvent) event);
                return;
            // Adds a feedback request to the session unless one was already handled.
            case "session:request:feedback":
                sendFeedbackRequest();
                return;
            case "settings":
                notifyListenersSettings((SettingsEvent) event);
                return;
            case "media:animation:listed":
                notifyListenersMediaAnimations((MediaAnimationListedEvent) event);
                return;
            // The visitor's rating was recorded; feedback is marked submitted and a notice message
            // follows.
            case "session:feedback:rated":
                sendFeedbackRated();
                return;
            default:
                return;
        }
    }

    private void handleMessageReceived(@NonNull MessageReceivedEvent event, boolean pending) {
        final SiteConfig chatStore = SiteConfig.getInstance();
        final ChatMessage chatMsg = event.getMessage();

        // The pending acknowledgement is sent for every live message, even one the store later
        // refuses, and is requested before the store is touched.
        if (!pending) {
            // Acknowledge message pending
            SocketClient.request(new SocketClient.Callback() {
                @Override
                public void onReady(@NonNull SocketClient network) {
                    network.send(new MessageAcknowledgePending(chatMsg));
                }

                @Override
                public void onError(@NonNull Throwable error) {
                    // Nothing to do
                }
            });
        }

        // Everything else happens only for a message the store newly accepts; a replayed message
        // is stored and shown but neither acknowledged, published nor used to update the session.
        if (chatStore.addMessage(chatMsg)) {
            notifyMessageAcknowledged(chatMsg);

            if (!pending) {
                // Acknowledge delivery
                SocketClient.request(new SocketClient.Callback() {
                    @Override
                    public void onReady(@NonNull SocketClient network) {
                        // Delivery acknowledgement and storage sync go out in the same callback,
                        // acknowledgement first.
                        network.send(new MessageAcknowledgeDelivered(chatMsg));
                        network.send(StorageSyncEvent.fromMessage(chatMsg));
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                        // Do nothing
                    }
                });

                // Passes the message to Crisp.receiveMessage when it converts to an external
                // Message.
                publishLocalMessage(chatMsg);

                // A new message can change the session's user, reopen an ended session and reset
                // the game state.
                handleSessionUpdate(chatMsg);

                // Cancel ongoing compose action
                handleComposeAction(MessageComposeReceivedEvent.stop());
            }
        }
    }

    private void handleMessageAcknowledge(@NonNull MessageAcknowledgeReadEvent event) {
        final SiteConfig chatStore = SiteConfig.getInstance();
        final List<Long> fingerprints = event.getFingerprints();

        // Listeners hear about the read state only when markRead returns true; the storage sync is
        // skipped when no stored message matches the fingerprints.
        if (chatStore.markRead(fingerprints)) {
            notifyListenersMessagesRead(fingerprints);
            final List<ChatMessage> updatedMessages = chatStore.getMessagesByFingerprint(fingerprints);

            if (!updatedMessages.isEmpty()) {
                SocketClient.request(new SocketClient.Callback() {
                    @Override
                    public void onReady(@NonNull SocketClient network) {
                        network.send(StorageSyncEvent.fromMessages(updatedMessages));
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                        // Do nothing
                    }
                });
            }
        }
    }

    private void handleMessageSent(@NonNull MessageSentEvent event, boolean pending) {
        final SiteConfig chatStore = SiteConfig.getInstance();
        ChatMessage eventMessage = event.getMessage();
        long fingerprint = eventMessage.getFingerprint();

        // The server's message is merged with the stored copy of the same fingerprint before it is
        // stored.
        eventMessage.mergeFrom(chatStore.getMessage(fingerprint));

        // Replayed history tries a plain add first and reports it through onMessageUpdated; live
        // events, or a replayed message the add refuses, try an update and fall back to an add.
        // The stored copy is then read back.
        if (pending && chatStore.addMessage(eventMessage)) {
            eventMessage = chatStore.getMessage(fingerprint);
            notifyMessageUpdate(eventMessage);
        } else if (chatStore.updateMessage(eventMessage, true) || chatStore.addMessage(eventMessage)) {
            eventMessage = chatStore.getMessage(fingerprint);
        }

        // resolvePending with true yields the message to report, or null when there is none; the
        // pending cleanup below runs either way.
        eventMessage = chatStore.resolvePending(eventMessage, true);

        if (eventMessage != null) {
            final ChatMessage eventMessageFinal = eventMessage;
            notifyMessageSent(eventMessageFinal);

            // Only live confirmations are synced to storage and passed to the SDK's sent-message
            // callback.
            if (!pending) {
                SocketClient.request(new SocketClient.Callback() {
                    @Override
                    public void onReady(@NonNull SocketClient network) {
                        network.send(StorageSyncEvent.fromMessage(eventMessageFinal));
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                        // Do nothing
                    }
                });
                publishSentMessage(eventMessageFinal);
            }
        }

        // The check stops once nothing is pending, so it does not keep polling an empty set; the
        // next send arms it again.
        if (this.chatStore.getPendingMessages().isEmpty()) {
            cancelPendingMessageCheck();
        }
    }

    private void handleMessageUpdated(@NonNull MessageUpdatedEvent event, boolean pending) {
        final SiteConfig chatStore = SiteConfig.getInstance();
        long fingerprint = event.getFingerprint();
        ChatMessage storedMessage = chatStore.getMessage(fingerprint);

        // Updates for messages that are not in the store are dropped.
        if (storedMessage == null) {
            return;
        }

        // The update acknowledges a pending message
        if (chatStore.isPending(fingerprint)) {
            // resolvePending with true returns the message to report, or null; live updates then
            // acknowledge, sync and publish it, and both live and replayed updates raise
            // onMessageSent.
            ChatMessage sentMessage = chatStore.resolvePending(storedMessage, true);

            if (sentMessage != null) {
                if (!pending) {
                    // Acknowledge delivery
                    SocketClient.request(new SocketClient.Callback() {
                        @Override
                        public void onReady(@NonNull SocketClient network) {
                            network.send(new MessageAcknowledgeDelivered(sentMessage));
                            network.send(StorageSyncEvent.fromMessage(sentMessage));
                        }

                        @Override
                        public void onError(@NonNull Throwable error) {
                            // Do nothing
                        }
                    });

                    publishLocalMessage(sentMessage);
                }

                notifyMessageSent(sentMessage);
            }

            // This branch can resolve the last pending message, so it also stops the periodic
            // check.
            if (this.chatStore.getPendingMessages().isEmpty()) {
                cancelPendingMessageCheck();
            }
        }

        // Regular update: override the message content
        else {
            MessageContent content = event.getContent();
            // The content's class is mapped to a message type; a class missing from CLASS_TO_TYPE
            // gives null, which differs from any non-null stored type, so that update is dropped
            // as well.
            ChatMessage.MessageType typeFromContent = (ChatMessage.MessageType) ChatMessage.MessageType.CLASS_TO_TYPE.get(content.getClass());
            if (typeFromContent != storedMessage.getType()) {
                // The update would change the message type, abort
                return;
            }

            storedMessage.setContent(content);

            // Replayed updates refresh the view through onMessageDelivering without acknowledging
            // or publishing.
            if (chatStore.updateMessage(storedMessage, false)) {
                if (!pending) {
                    // Acknowledge delivery
                    SocketClient.request(new SocketClient.Callback() {
                        @Override
                        public void onReady(@NonNull SocketClient network) {
                            network.send(new MessageAcknowledgeDelivered(storedMessage));
                            network.send(StorageSyncEvent.fromMessage(storedMessage));
                        }

                        @Override
                        public void onError(@NonNull Throwable error) {
                            // Do nothing
                        }
                    });

                    publishLocalMessage(storedMessage);
                }
                notifyMessageDelivering(storedMessage);
            }
        }
    }

    private void handleMessageRemoved(@NonNull MessageRemovedEvent event) {
        final SiteConfig chatStore = SiteConfig.getInstance();
        long fingerprint = event.getFingerprint();
        final ChatMessage chatMessage = chatStore.getMessage(fingerprint);

        // Nothing to remove
        if (chatMessage == null) {
            return;
        }

        // The message is flagged removed only after the store removal succeeds; listeners and the
        // storage sync get the flagged copy.
        boolean update = chatStore.removeMessage(fingerprint);

        if (update) {
            chatMessage.setRemoved(true);
            notifyMessageChanged(chatMessage);
            SocketClient.request(new SocketClient.Callback() {
                @Override
                public void onReady(@NonNull SocketClient network) {
                    network.send(StorageSyncEvent.fromMessage(chatMessage));
                }

                @Override
                public void onError(@NonNull Throwable error) {
                    // Nothing to do
                }
            });
        }
    }

    /**
     * Stores a locally created operator message and, only when it is new, reports it, publishes
     * it, sends it as a MessageUpdate with a storage sync and updates the session from it. Returns
     * whether the store accepted it, which addOperatorMessages uses to build its read list.
     */
    private boolean handleMessageUpdate(@NonNull final ChatMessage chatMessage) {
        boolean update = SiteConfig.getInstance().addMessage(chatMessage);

        if (update) {
            notifyMessageAcknowledged(chatMessage);
            publishLocalMessage(chatMessage);
            SocketClient.request(new SocketClient.Callback() {
                @Override
                public void onReady(@NonNull SocketClient network) {
                    network.send(MessageUpdate.of(chatMessage));
                    network.send(StorageSyncEvent.fromMessage(chatMessage));
                }

                @Override
                public void onError(@NonNull Throwable error) {
                    // Do nothing
                }
            });
            handleSessionUpdate(chatMessage);
            return true;
        }
        return false;
    }

    private void handleSessionUpdate(@NonNull ChatMessage chatMessage) {
        final SiteConfig chatStore = SiteConfig.getInstance();
        final SessionJoinedEvent session = chatStore.getSession();

        // No session to update
        if (session == null) {
            return;
        }

        final SessionStatus sessionState = session.getStatus();
        boolean sessionUpdated = false;

        // 1. Update session user
        UserInfo newUserInfo = chatMessage.getUser();
        // getUser must not return null here, since equals is called on its result.
        if (!newUserInfo.equals(sessionState.getUser())) {
            sessionState.setUser(newUserInfo);
            sessionUpdated = true;
        }

        // 2. Update session status
        if (sessionState.isEnded()) {
            sessionState.setEnded(false);
            sessionUpdated = true;
        }

        // 3. Reset or cancel the game state
        if (sessionState.isGamePossible()) {
            // While a game is possible, any new message resets the game state to null, which
            // removes the picker; otherwise the idle timer is cancelled so the picker does not
            // appear.
            updateGameState(null);
        } else {
            cancelIdleTimeout();
        }

        // User and ended changes share one save, one onSessionJoined and one sync; game changes
        // were already saved separately by updateGameState.
        if (sessionUpdated && chatStore.saveSession(session)) {
            notifyListenersSessionJoined(session);
            SocketClient.request(new SocketClient.Callback() {
                @Override
                public void onReady(@NonNull SocketClient network) {
                    network.send(StorageSyncEvent.fromState(sessionState));
                }

                @Override
                public void onError(@NonNull Throwable error) {
                    // Do nothing
                }
            });
        }
    }

    private void handleWebsiteUsersAvailable(@NonNull WebsiteUsersAvailableEvent event) {
        final SiteConfig chatStore = SiteConfig.getInstance();
        final SessionJoinedEvent session = chatStore.getSession();

        if (session == null) {
            return;
        }

        // Availability and the time it was seen are stored together; listeners get the whole
        // session rather than a dedicated callback, and nothing goes to the socket.
        session.setUsersAvailable(event.isAvailable());
        session.setLastAvailable(new Date());
        if (chatStore.saveSession(session)) {
            notifyListenersSessionJoined(session);
        }
    }

    private void handleSessionJoined(@NonNull final SessionJoinedEvent session) {
        final SiteConfig chatStore = SiteConfig.getInstance();
        // When syncContactRequirements returns true and the joined session saves, its state is
        // synced back to storage.
        if (session.syncContactRequirements() &&
                chatStore.saveSession(session)) {
            SocketClient.request(new SocketClient.Callback() {
                @Override
                public void onReady(@NonNull SocketClient network) {
                    network.send(StorageSyncEvent.fromState(session.getStatus()));
                }

                @Override
                public void onError(@NonNull Throwable error) {
                    // Do nothing
                }
            });
        }
        // Order matters: the SDK learns the session id first, then the system messages (intro,
        // history, storage, contact request, notification permission, game, feedback) are rebuilt
        // against the store, and listeners are told last so they see the finished state.
        Crisp.onSessionReady(session.getSessionId());
        updateIntroMessage();
        handleSessionJoinedHistory(session);
        handleSessionJoinedStorage(session);
        updateContactRequest();
        refreshNotificationPermission();
        handleSessionSettings(session);
        updateFeedbackRequest(session);
        // The unread count from the join is written into the stored session state, which saves and
        // syncs only when it differs.
        setOperatorUnread(session.getUnreadCount());
        // Rescheduling retries data or segments queued while disconnected, since the timer tasks
        // skip their flush without a connection.
        scheduleSessionData();
        scheduleSegmentsSend();
        notifyListenersSessionJoined(session);
    }

    private void handleSessionSettings(@NonNull SessionJoinedEvent session) {
        final SiteConfig chatStore = SiteConfig.getInstance();

        SettingsEvent settings = chatStore.getSettings();
        boolean gameEnabled = settings != null && settings.isGameEnabled();
        boolean firstMsgSent = chatStore.hasSentMessage();

        // Game handling starts only once the game is enabled and a message has been sent. Not done
        // and possible shows the picker; not done and not possible starts the 60 s idle timer;
        // done and possible resets the state, removing the picker; done and not possible cancels
        // the idle timer.
        if (gameEnabled && firstMsgSent) {
            boolean gamePossible = session.getStatus().isGamePossible();

            if (!chatStore.isGameDone()) {
                if (gamePossible) {
                    sendPickerMessage();
                    return;
                }
                scheduleIdleTimeout();
                return;
            }
            if (gamePossible) {
                updateGameState(null);
                return;
            }
            cancelIdleTimeout();
        }
    }

    private void handleSessionPurge() {
        final String sessionId = SiteConfig.getInstance().getSessionId();

        // onPrepare is raised on every branch: after sending the purge, on socket failure, or at
        // once when no session id is stored.
        if (sessionId != null) {
            SocketClient.request(new SocketClient.Callback() {
                @Override
                public void onReady(@NonNull SocketClient network) {
                    network.send(new SessionPurge(sessionId));
                    notifyListenersPrepare();
                }

                @Override
                public void onError(@NonNull Throwable error) {
                    notifyListenersPrepare();
                }
            });
            return;
        }
        notifyListenersPrepare();
    }

    //
    // Outbound Messages
    //

    private void publishLocalMessage(@NonNull ChatMessage chatMsg) {
        // Messages without an external form (toExternal returns null) are not passed to the SDK.
        Message message = chatMsg.toExternal();
        if (message != null) {
            Crisp.receiveMessage(message);
        }
    }

    private void publishSentMessage(@NonNull ChatMessage chatMsg) {
        // Same conversion as publishLocalMessage, but passed to the sent-message callback.
        Message message = chatMsg.toExternal();
        if (message != null) {
            Crisp.dispatchMessageSent(message);
        }
    }

    private boolean updateContact(@NonNull UserContact.Type channel, @Nullable String value, @Nullable String signature) {
        final SiteConfig chatStore = SiteConfig.getInstance();
        final SessionJoinedEvent session = chatStore.getSession();
        // The message stored under -10_002 is fetched before any change so it can be reported
        // after its removal.
        final ChatMessage message = chatStore.getMessage(-10_002);

        if (session == null) {
            return false;
        }

        OutboundEvent dataRequest;

        // Only EMAIL and PHONE produce a request; any other channel returns false before anything
        // is saved.
        switch (channel) {
            case EMAIL:
                session.setEmail(value);
                dataRequest = new SetEmail(value, signature);
                break;
            case PHONE:
                session.setPhone(value);
                dataRequest = new SetPhone(value);
                break;
            default:
                dataRequest = null;
                break;
        }

        // The checks short-circuit in order: a failed save stops before removal; when a -10_002
        // message exists its removal must also succeed, or false is returned with the session
        // already saved.
        if (dataRequest == null || !chatStore.saveSession(session) ||
                message != null && !chatStore.removeMessage(-10_002)) {
            return false;
        }

        // Listeners get the session, then the removed message through onMessageChanged, before the
        // socket send is requested.
        notifyListenersSessionJoined(session);
        if (message != null) {
            notifyMessageChanged(message);
        }

        final OutboundEvent dataRequestFinal = dataRequest;

        SocketClient.request(new SocketClient.Callback() {
            @Override
            public void onReady(@NonNull SocketClient network) {
                // The contact value and the state sync go out in one callback, contact first.
                network.send(dataRequestFinal);
                network.send(StorageSyncEvent.fromState(session.getStatus()));
            }

            @Override
            public void onError(@NonNull Throwable error) {
                // Nothing to do
            }
        });

        return true;
    }

    /**
     * Called from the data timer with a copy of the buffer. The copy is merged into the stored
     * session and sent as SetData after a successful save; without a session it is neither applied
     * nor sent, and the buffer it came from is already empty.
     */
    private void updateSessionData(@NonNull final JsonObject data) {
        final SiteConfig chatStore = SiteConfig.getInstance();
        final SessionJoinedEvent session = chatStore.getSession();

        if (session == null) {
            return;
        }

        session.mergeData(data);

        if (chatStore.saveSession(session)) {
            SocketClient.request(new SocketClient.Callback() {
                @Override
                public void onReady(@NonNull SocketClient network) {
                    network.send(new SetData(data));
                }

                @Override
                public void onError(@NonNull Throwable error) {
                    // Nothing to do
                }
            });
        }
    }

    /**
     * Runs on the segments timer thread with a snapshot of the queue; the session's segments are
     * extended or replaced, then sent as SetSegments after a successful save.
     */
    private void applySegments(@NonNull final List<String> segments, final boolean replace) {
        final SiteConfig chatStore = SiteConfig.getInstance();
        final SessionJoinedEvent session = chatStore.getSession();

        if (session == null) {
            return;
        }

        // replace is passed through unchanged from replaceSegments.
        session.addSegments(segments, replace);

        if (chatStore.saveSession(session)) {
            SocketClient.request(new SocketClient.Callback() {
                @Override
                public void onReady(@NonNull SocketClient network) {
                    network.send(new SetSegments(segments, replace));
                }

                @Override
                public void onError(@NonNull Throwable error) {
                    // Nothing to do
                }
            });
        }
    }

    public void sendComposeState(@NonNull final String inputValue, final boolean key) {
        SocketClient.request(new SocketClient.Callback() {
            @Override
            public void onReady(@NonNull SocketClient network) {
                // true sends START and false sends STOP, each with the current input text.
                network.send(new ComposeMessage(inputValue, key ? ComposeMessage.ComposeAction.START : ComposeMessage.ComposeAction.STOP));
            }

            @Override
            public void onError(@NonNull Throwable error) {
                // Do nothing
            }
        });
    }

    public void sendPluginAction(@NonNull final String eventName) {
        SocketClient.request(new SocketClient.Callback() {
            @Override
            public void onReady(@NonNull SocketClient network) {
                // Only the event name is sent; nothing is stored or told to listeners.
                network.send(new PluginAction(eventName));
            }

            @Override
            public void onError(@NonNull Throwable error) {
                // Nothing to do
            }
        });
    }

    public void sendFcmToken(@NonNull Context context, @NonNull final String token) {
        // The token is registered only when the app holds the notification permission and the site
        // has notifications enabled; otherwise a warning is logged and nothing is sent.
        if (CrispNotificationClient.hasNotificationPermission(context) &&
                SiteConfig.getInstance().isNotificationEnabled()) {
            SocketClient.request(new SocketClient.Callback() {
                @Override
                public void onReady(@NonNull SocketClient network) {
                    network.send(new NotificationRegister(token));
                }

                @Override
                public void onError(@NonNull Throwable error) {
                    // Do nothing
                }
            });
        } else {
            Crisp.log(Level.WARN, "Crisp", "Abort FCM token sending, notifications are disabled or permission is denied");
        }
    }

    public void sendNotification(final int notificationId, @NonNull final String plugin) {
        SocketClient.request(new SocketClient.Callback() {
            @Override
            public void onReady(@NonNull SocketClient network) {
                // Sends a NotificationUnregister built from the notification id and plugin, with
                // no local storage.
                network.send(new NotificationUnregister(notificationId, plugin));
            }

            @Override
            public void onError(@NonNull Throwable error) {
                // Do nothing
            }
        });
    }

    private boolean updateFeedbackState(@NonNull SessionStatus.Options.FeedbackState feedbackState) {
        final SiteConfig chatStore = SiteConfig.getInstance();
        final SessionJoinedEvent session = chatStore.getSession();

        if (session == null) {
            return false;
        }

        final SessionStatus sessionState = session.getStatus();
        // The state is set, saved, reported and synced in that order; a failed save returns false
        // and skips the rest, including the message removal.
        sessionState.setFeedbackState(feedbackState);

        boolean saved = chatStore.saveSession(session);
        if (!saved) {
            return false;
        }

        notifyListenersSessionJoined(session);

        SocketClient.request(new SocketClient.Callback() {
            @Override
            public void onReady(@NonNull SocketClient network) {
                network.send(StorageSyncEvent.fromState(sessionState));
            }

            @Override
            public void onError(@NonNull Throwable error) {
                // Nothing to do
            }
        });

        // Every caller (ignore, rate, submitted) ends the feedback request, so the message stored
        // under -10_005 is removed and its removal reported.
        ChatMessage feedbackMsg = chatStore.getMessage(-10_005);

        if (feedbackMsg != null && chatStore.removeMessage(-10_005)) {
            notifyMessageChanged(feedbackMsg);
        }

        // true once the state is saved, whether or not a message was removed.
        return true;
    }

    //
    // Internal
    //

    @Override
    public void onClose() {
        // Cancels the deferred tasks before listeners hear onClosed. The Timer threads stay alive,
        // and queued session data and segments stay buffered until a later flush.
        cancelIdleTimeout();
        cancelSessionData();
        cancelSegmentsSend();
        // cancelComposeTimeout cancels the compose timer, and cancelPendingMessageCheck cancels the
        // pending-message check.
        cancelComposeTimeout();
        cancelPendingMessageCheck();
        notifyListenersClosed();
    }

    public void updateNotificationPermission(boolean replied) {
        final SiteConfig chatStore = SiteConfig.getInstance();

        if (replied) {
            // A reply is recorded as REPLIED even before any message has been sent.
            chatStore.setNotificationPermissionStatus(CrispNotificationClient.PermissionStatus.REPLIED);
        }

        // Nothing is shown until the visitor has sent a message.
        if (!chatStore.hasSentMessage()) {
            return;
        }

        ChatMessage permissionMsg = ChatMessage.createPermissionMessage();
        if (permissionMsg != null) {
            ChatMessage permissionMsgStored = chatStore.getMessage(-10_007);
            // The new message takes over the stored one: it is merged with it, the old one is
            // removed and the new one added, reported through onMessageDelivering. With nothing
            // stored, it is simply added and reported as new. The contact, feedback and picker
            // messages use the same pattern.
            permissionMsg.mergeFrom(permissionMsgStored);
            if (permissionMsgStored != null &&
                    chatStore.removeMessage(-10_007) &&
                    chatStore.addMessage(permissionMsg)) {
                notifyMessageDelivering(permissionMsg);
            } else if (permissionMsgStored == null &&
                    chatStore.addMessage(permissionMsg)) {
                notifyMessageAcknowledged(permissionMsg);
            }
            // Set to ASKED whenever a permission message was built, whatever the store returned.
            chatStore.setNotificationPermissionStatus(CrispNotificationClient.PermissionStatus.ASKED);
            return;
        }

        // When createPermissionMessage returns null, any stored -10_007 message is removed
        // instead.
        ChatMessage permissionMsgStored = chatStore.getMessage(-10_007);
        if (permissionMsgStored != null &&
                chatStore.removeMessage(-10_007)) {
            notifyMessageChanged(permissionMsgStored);
        }
    }

    private void updateContactRequest() {
        final SiteConfig chatStore = SiteConfig.getInstance();
        final boolean hasExchanged = chatStore.hasSentMessage();
        // Nothing is shown until the visitor has sent a message.
        if (!hasExchanged) {
            return;
        }

        // Same replace-or-add pattern as the permission message, for -10_002; a null result from
        // createContactRequest removes any stored one.
        ChatMessage contactRequest = ChatMessage.createContactRequest();
        if (contactRequest != null) {
            ChatMessage contactRequestStored = chatStore.getMessage(-10_002);
            contactRequest.mergeFrom(contactRequestStored);
            if (contactRequestStored != null &&
                    chatStore.removeMessage(-10_002) &&
                    chatStore.addMessage(contactRequest)) {
                notifyMessageDelivering(contactRequest);
            } else if (contactRequestStored == null &&
                    chatStore.addMessage(contactRequest)) {
                notifyMessageAcknowledged(contactRequest);
            }
        } else {
            ChatMessage chatMsg = chatStore.getMessage(-10_002);
            if (chatMsg != null &&
                    chatStore.removeMessage(-10_002)) {
                notifyMessageChanged(chatMsg);
            }
        }
    }

    private void updateFeedbackRequest(SessionJoinedEvent session) {
        final SiteConfig chatStore = SiteConfig.getInstance();
        final ChatMessage storedMsg = chatStore.getMessage(-10_005);

        // Driven by the joined session's status: while feedback is requested, the message under
        // -10_005 is rebuilt; otherwise a stored one is removed. A null createFeedbackRequest
        // leaves things as they are.
        if (session.getStatus().isFeedbackRequested()) {
            ChatMessage feedbackMsg = ChatMessage.createFeedbackRequest();
            if (feedbackMsg != null) {
                feedbackMsg.mergeFrom(storedMsg);
                if (storedMsg != null &&
                        chatStore.removeMessage(-10_005) &&
                        chatStore.addMessage(feedbackMsg)) {
                    notifyMessageDelivering(feedbackMsg);
                } else if (storedMsg == null &&
                        chatStore.addMessage(feedbackMsg)) {
                    notifyMessageAcknowledged(feedbackMsg);
                }
            }
        } else if (storedMsg != null &&
                chatStore.removeMessage(-10_005)) {
            notifyMessageChanged(storedMsg);
        }
    }

    private void handleSessionJoinedHistory(SessionJoinedEvent session) {
        final SiteConfig chatStore = SiteConfig.getInstance();
        List<ChatMessage> sessionMessages = session.getMessages();
        int maxSize = sessionMessages.size();
        List<Long> fingerprints = new ArrayList<>(maxSize);
        List<Long> fingerprintsOutgoing = new ArrayList<>(maxSize);

        for (ChatMessage chatMsg : sessionMessages) {
            long fingerprint = chatMsg.getFingerprint();
            boolean isOutgoing = chatMsg.isFromUser();

            // Each history message is replayed through handleEvent with pendingEvent true: stored
            // ones as updates, new outgoing ones as sent, new incoming ones as received, so no
            // acknowledgements go out for them.
            if (chatStore.hasMessage(fingerprint)) {
                handleEvent(MessageUpdatedEvent.of(chatMsg), true);
            } else if (isOutgoing) {
                handleEvent(MessageSentEvent.of(chatMsg), true);
            } else {
                handleEvent(MessageReceivedEvent.of(chatMsg), true);
            }

            // Read flags are split by direction: incoming ones are marked quietly, outgoing ones
            // are also reported to listeners when markRead returns true.
            if (chatMsg.isRead()) {
                if (isOutgoing) {
                    fingerprintsOutgoing.add(fingerprint);
                } else {
                    fingerprints.add(fingerprint);
                }
            }
        }

        // The result is ignored, since incoming read state raises no callback.
        chatStore.markRead(fingerprints);

        if (chatStore.markRead(fingerprintsOutgoing)) {
            notifyListenersMessagesRead(fingerprintsOutgoing);
        }
    }

    private void handleSessionJoinedStorage(SessionJoinedEvent session) {
        final SiteConfig chatStore = SiteConfig.getInstance();
        List<ChatMessage> messages = session.getStorageMessages();

        // Storage messages go through onEvent, so unlike history they are treated as live:
        // acknowledged, synced and published when newly added, and never treated as sent.
        for (ChatMessage chatMsg : messages) {
            if (chatStore.hasMessage(chatMsg.getFingerprint())) {
                onEvent(MessageUpdatedEvent.of(chatMsg));
            } else {
                onEvent(MessageReceivedEvent.of(chatMsg));
            }
        }
    }

    /**
     * Every notify method has this shape: under the listeners lock, drop collected references and
     * call each listener in registration order on the calling thread. Main-thread proxies only
     * queue the call; a plain listener runs inline, and since the loop walks the same list, it
     * must not add or remove listeners from inside the callback.
     */
    private void notifyMessageAcknowledged(@NonNull ChatMessage chatMsg) {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onMessageAcknowledged(chatMsg);
            }
        }
    }

    /**
     * Used only by the pending-message check, so it runs on that timer's thread.
     */
    private void notifyMessageReceived(@NonNull ChatMessage chatMsg) {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onMessageReceived(chatMsg);
            }
        }
    }

    private void notifyMessageUpdate(@NonNull ChatMessage chatMsg) {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onMessageUpdated(chatMsg);
            }
        }
    }

    private void notifyMessageSent(@NonNull ChatMessage chatMsg) {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onMessageSent(chatMsg);
            }
        }
    }

    private void notifyMessageDelivering(@NonNull ChatMessage chatMsg) {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onMessageDelivering(chatMsg);
            }
        }
    }

    private void notifyMessageChanged(@NonNull ChatMessage chatMsg) {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onMessageChanged(chatMsg);
            }
        }
    }

    private void notifyMessagePending(@NonNull ChatMessage chatMsg) {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onMessagePending(chatMsg);
            }
        }
    }

    /**
     * Raised by sendChannel and by sendSessionInit once its message already exists.
     */
    private void notifyListenersChannel(@NonNull UserContact.Type channel) {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onChannel(channel);
            }
        }
    }

    private void notifyListenersOpenGallery(@NonNull FileMessage data) {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onOpenGallery(data);
            }
        }
    }

    private void notifyListenersMessageAction(@NonNull MessageAction action) {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onMessageAction(action);
            }
        }
    }

    /**
     * Reached from handleMessageAcknowledge and from the outgoing part of the join history.
     */
    private void notifyListenersMessagesRead(@NonNull List<Long> fingerprints) {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onMessagesRead(fingerprints);
            }
        }
    }

    private void notifyListenersMediaAnimations(@NonNull MediaAnimationListedEvent input) {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onMediaAnimations(input);
            }
        }
    }

    private void notifyListenersFeedback(@NonNull Feedback data) {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onFeedback(data);
            }
        }
    }

    private void notifyListenersPair(@NonNull String inputValue, @NonNull String key) {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onPair(inputValue, key);
            }
        }
    }

    private void notifyListenersUrlGenerated(@NonNull BucketUrlUploadGeneratedEvent event) {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onUrlGenerated(event);
            }
        }
    }

    private void notifyListenersArticle(@NonNull HelpdeskArticleSearchedEvent.Article article) {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onArticle(article);
            }
        }
    }

    private void notifyListenersContactChannels(@NonNull List<ContactChannels.ContactChannel> channels) {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onContactChannels(channels);
            }
        }
    }

    private void notifyListenersArticleSuggest(@NonNull HelpdeskArticleSuggestedEvent input) {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onArticleSuggest(input);
            }
        }
    }

    private void notifyListenersArticleSearch(@NonNull HelpdeskArticleSearchedEvent input) {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onArticleSearch(input);
            }
        }
    }

    private void notifyListenersReset() {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onReset();
            }
        }
    }

    private void notifyListenersPrepare() {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onPrepare();
            }
        }
    }

    private void notifyListenersSettings(@NonNull SettingsEvent content) {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onSettings(content);
            }
        }
    }

    /**
     * The most frequently raised notification: joins and most saved session changes land here with
     * the whole session.
     */
    private void notifyListenersSessionJoined(@NonNull SessionJoinedEvent content) {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onSessionJoined(content);
            }
        }
    }

    private void notifyListenersAvailable() {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onAvailable();
            }
        }
    }

    private void notifyListenersTyping() {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onTyping();
            }
        }
    }

    private void notifyListenersSessionUpdated() {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onSessionUpdated();
            }
        }
    }

    private void notifyListenersSessionEnded() {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onSessionEnded();
            }
        }
    }

    private void notifyListenersMessageRead() {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onMessageRead();
            }
        }
    }

    private void notifyListenersCloseGallery() {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onCloseGallery();
            }
        }
    }

    private void notifyListenersActionFailed() {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onActionFailed();
            }
        }
    }

    private void notifyListenersPlayGame() {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onPlayGame();
            }
        }
    }

    /**
     * Public entry; listeners keeping the default onHelpdeskRequested do nothing.
     */
    public void notifyListenersHelpdeskRequested() {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onHelpdeskRequested();
            }
        }
    }

    /**
     * Public entry; listeners keeping the default onChannelOpened do nothing.
     */
    public void notifyListenersChannelOpened() {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onChannelOpened();
            }
        }
    }

    /**
     * Also raised by onOpen on each socket connection.
     */
    public void notifyListenersDataRefresh() {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onDataRefresh();
            }
        }
    }

    private void updateGameState(@Nullable SessionStatus.Options.GameState gameState) {
        final SiteConfig chatStore = SiteConfig.getInstance();

        SessionJoinedEvent session = chatStore.getSession();

        if (session == null) {
            return;
        }

        final SessionStatus sessionState = session.getStatus();
        // null resets the state; POSSIBLE comes from the idle timer, ALREADY_PLAYED_OR_DECLINED
        // from playing or declining.
        sessionState.setGameState(gameState);

        boolean saved = chatStore.saveSession(session);

        if (!saved) {
            return;
        }

        notifyListenersSessionJoined(session);

        SocketClient.request(new SocketClient.Callback() {
            @Override
            public void onReady(@NonNull SocketClient network) {
                network.send(StorageSyncEvent.fromState(sessionState));
            }

            @Override
            public void onError(@NonNull Throwable error) {
                // Nothing to do
            }
        });

        // Only POSSIBLE shows the picker; every other value, null included, removes a stored one.
        // A failed save returns before either.
        if (gameState == SessionStatus.Options.GameState.POSSIBLE) {
            sendPickerMessage();
        } else {
            removePickerMessage();
        }
    }

    private void sendPickerMessage() {
        // Replace-or-add for the picker under -10_004; a null result from createPickerMessage
        // leaves the store untouched.
        ChatMessage msg = ChatMessage.createPickerMessage();

        if (msg != null) {
            final SiteConfig chatStore = SiteConfig.getInstance();
            ChatMessage msgStored = chatStore.getMessage(-10_004);

            msg.mergeFrom(msgStored);

            if (msgStored != null &&
                    chatStore.removeMessage(-10_004) &&
                    chatStore.addMessage(msg)) {
                notifyMessageDelivering(msg);
            } else if (msgStored == null &&
                    chatStore.addMessage(msg)) {
                notifyMessageAcknowledged(msg);
            }
        }
    }

    private void sendFeedbackRequest() {
        SiteConfig chatStore = SiteConfig.getInstance();
        SessionJoinedEvent session = chatStore.getSession();
        final SessionStatus sessionState = session != null ? session.getStatus() : null;

        // Ignored without a session or when the state already has feedback, so a repeated server
        // request adds no second message.
        if (sessionState == null ||
                sessionState.hasFeedback()) {
            return;
        }

        sessionState.setFeedbackState(SessionStatus.Options.FeedbackState.DEFAULT);

        if (!chatStore.saveSession(session)) {
            return;
        }

        notifyListenersSessionJoined(session);

        SocketClient.request(new SocketClient.Callback() {
            @Override
            public void onReady(@NonNull SocketClient network) {
                network.send(StorageSyncEvent.fromState(sessionState));
            }

            @Override
            public void onError(@NonNull Throwable error) {
                // Nothing to do
            }
        });

        // This plain add merges no stored copy; if the store refuses it, the saved session change
        // still stands.
        ChatMessage chatMsg = ChatMessage.createFeedbackRequest();
        if (chatMsg != null &&
                chatStore.addMessage(chatMsg)) {
            notifyMessageAcknowledged(chatMsg);
        }
    }

    private void updateIntroMessage() {
        SiteConfig chatStore = SiteConfig.getInstance();
        ChatMessage chatMsg = ChatMessage.createPlaceholderMessage();

        // With operators known and -10_001 already stored, the placeholder is refreshed in place
        // through onMessageDelivering; otherwise it is added and reported as new only if the store
        // accepts it.
        if (!chatStore.getOperators().isEmpty() &&
                chatStore.hasMessage(-10_001)) {
            if (chatMsg != null &&
                    chatStore.updateMessage(chatMsg, false)) {
                notifyMessageDelivering(chatMsg);
            }
        } else if (chatMsg != null &&
                chatStore.addMessage(chatMsg)) {
            notifyMessageAcknowledged(chatMsg);
        }
    }

    private void removePickerMessage() {
        SiteConfig chatStore = SiteConfig.getInstance();
        ChatMessage pickerMessage = chatStore.getMessage(-10_004);

        // Listeners hear about the removal only when the store removal succeeds.
        if (pickerMessage != null &&
                chatStore.removeMessage(-10_004)) {
            notifyMessageChanged(pickerMessage);
        }
    }

    private void sendFeedbackRated() {
        // Marking feedback SUBMITTED also removes the request message; the notice message is added
        // only after that save succeeds.
        if (!updateFeedbackState(SessionStatus.Options.FeedbackState.SUBMITTED)) {
            return;
        }

        ChatMessage chatMsg = ChatMessage.createNoticeMessage();
        if (chatMsg != null &&
                SiteConfig.getInstance().addMessage(chatMsg)) {
            notifyMessageAcknowledged(chatMsg);
        }
    }

    private void cancelComposeTimeout() {
        // Cancels the compose-stop timer held in composeTask.
        TimerTask task = composeTask;
        // Clearing the field lets the STOP path and a later schedule start from a clean state.
        if (task != null) {
            task.cancel();
            composeTask = null;
        }
    }

    private void scheduleIdleTimeout() {
        cancelIdleTimeout(); // Clean up if necessary
        idleTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the idle timer's thread, so the game state change and its listener calls
                // come from that thread.
                updateGameState(SessionStatus.Options.GameState.POSSIBLE);
            }
        };
        // One-shot after 60 s; scheduling again first cancels any armed task, so only the latest
        // one counts.
        idleTimer.schedule(idleTask, IDLE_DELAY);
    }

    private void cancelIdleTimeout() {
        // The field is read once into a local, so the null check and the cancel act on the same
        // task.
        TimerTask task = idleTask;
        if (task != null) {
            task.cancel();
            idleTask = null;
        }
    }

    private void schedulePendingMessageCheck() {
        // At most one check task exists; later sends while it is armed rely on the running 5 s
        // poll.
        if (messageCheckTask == null) {
            messageCheckTask = new TimerTask() {
                @Override
                public void run() {
                    Date now = new Date();
                    boolean hasPendingMessage = false;
                    // The loop runs over a copy, so changes resolvePending makes to the store do
                    // not touch the list being iterated.
                    List<ChatMessage> pendingMessages = new ArrayList<>(chatStore.getPendingMessages());

                    for (ChatMessage pendingMessage : pendingMessages) {
                        // Strictly greater than 30 000 ms: a message sent when the check was armed
                        // is still pending at the 30 s run and expires at the 35 s run.
                        if (now.getTime() - pendingMessage.getSendTimestamp().getTime() > MESSAGE_TIMEOUT) {
                            // Expired
                            ChatMessage expiredMessage = chatStore.resolvePending(pendingMessage, false);
                            // The expired message is reported through onMessageReceived on the
                            // check timer's thread.
                            notifyMessageReceived(expiredMessage);
                        } else {
                            // At least one message pending
                            hasPendingMessage = true;
                        }
                    }

                    // With nothing left pending, the task cancels itself and the next send arms a
                    // new one.
                    if (!hasPendingMessage) {
                        cancelPendingMessageCheck();
                    }
                }
            };
            // Fixed-delay repetition every 5 s, with the first run 5 s after arming.
            messageCheckTimer.schedule(messageCheckTask, MESSAGE_CHECK_PERIOD, MESSAGE_CHECK_PERIOD);
        }
    }

    private void cancelPendingMessageCheck() {
        TimerTask task = messageCheckTask;
        if (task != null) {
            task.cancel();
            messageCheckTask = null;
        }
    }

    private void scheduleSessionData() {
        // The field is overwritten without a cancel here; sendSessionData cancels first, but a
        // task left armed before a session join still runs. Both flush the same buffer, and
        // whichever runs second finds it empty.
        dataSendTask = new TimerTask() {
            @Override
            public void run() {
                JsonObject payload = null;
                // Copy and clear happen under the lock that merges take, so no merged key is lost.
                synchronized (sessionData) {
                    // An empty buffer or a missing connection skips the flush; the data stays
                    // buffered for the next scheduled run.
                    if (!JsonObjects.isEmpty(sessionData) &&
                            SocketClient.isConnected()) {
                        payload = sessionData.deepCopy();
                        JsonObjects.clear(sessionData);
                    }
                }
                // updateSessionData runs outside the lock, so new merges are not blocked while the
                // store saves.
                if (payload != null) updateSessionData(payload);
            }
        };
        dataTimer.schedule(dataSendTask, DATA_SEND_DELAY);
        Crisp.log(Level.INFO, "Crisp", "Session data sending scheduled");
    }

    private void cancelSessionData() {
        TimerTask task = dataSendTask;
        if (task != null) {
            task.cancel();
            dataSendTask = null;
            Crisp.log(Level.INFO, "Crisp", "Session data sending cancelled");
        }
    }

    private void scheduleSegmentsSend() {
        // Like scheduleSessionData, this replaces the field without cancelling; only
        // setSessionSegments cancels before scheduling.
        segmentsSendTask = new TimerTask() {
            @Override
            public void run() {
                // Also runs with no segments when a replace is pending, so replace([]) sends an
                // empty list with replace true and clears the session's segments.
                if ((!segments.isEmpty() || replaceSegments) && SocketClient.isConnected()) {
                    // A snapshot is passed because the queue is cleared right after.
                    applySegments(new ArrayList<>(segments), replaceSegments);
                    segments.clear();
                    replaceSegments = false;
                }
            }
        };
        segmentsTimer.schedule(segmentsSendTask, DATA_SEND_DELAY);
        Crisp.log(Level.INFO, "Crisp", "Session segments sending scheduled");
    }

    private void cancelSegmentsSend() {
        TimerTask task = segmentsSendTask;
        if (task != null) {
            task.cancel();
            segmentsSendTask = null;
            Crisp.log(Level.INFO, "Crisp", "Session segments sending cancelled");
        }
    }

    private void scheduleComposeTimeout(long duration) {
        cancelComposeTimeout(); // Unique compose task
        composeTask = new TimerTask() {
            @Override
            public void run() {
                // When it fires, the STOP path runs on the compose timer's thread and removes the
                // typing message.
                handleComposeAction(MessageComposeReceivedEvent.stop());
            }
        };
        composeTimer.schedule(composeTask, duration);
    }

    private void handleComposeAction(@NonNull MessageComposeReceivedEvent event) {
        MessageComposeReceivedEvent.Type type = event.getType();
        boolean hidden = event.isHidden();

        switch (type) {
            case START:
                // A visible start adds the typing message under -10_003 only if none is stored,
                // and re-arms the stop timer with the event's duration every time. For example, a
                // 5 000 ms start at 0 s and another at 3 s keep it until 8 s unless a stop
                // arrives.
                if (!hidden) {
                    if (!chatStore.hasMessage(-10_003)) {
                        ChatMessage chatMsgTyping = ChatMessage.createTypingMessage();
                        if (chatStore.addMessage(chatMsgTyping)) {
                            notifyMessageAcknowledged(chatMsgTyping);
                        }
                    }
                    scheduleComposeTimeout(event.getDuration());
                    return;
                }
                // A hidden start is handled like a stop
            case STOP: {
                // The typing message is removed and the timer cancelled only when one was stored
                // and its removal succeeded; a stop with nothing shown leaves an armed timer in
                // place.
                ChatMessage chatMsgStored = chatStore.getMessage(-10_003);
                if (chatMsgStored != null &&
                        chatStore.removeMessage(-10_003)) {
                    notifyMessageChanged(chatMsgStored);
                    cancelComposeTimeout();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Raised through toggleFeedbackPanel; the flag is passed through unchanged.
     */
    private void notifyListenersFeedbackPanelToggled(final boolean toggle) {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onFeedbackPanelToggled(toggle);
            }
        }
    }

    private void notifyListenersClosed() {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onClosed();
            }
        }
    }

    /**
     * Raised through toggleMediaPanel, including the close that sendRateRequest requests after a
     * saved rating state.
     */
    private void notifyListenersMediaPanelToggled(final boolean toggle) {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onMediaPanelToggled(toggle);
            }
        }
    }

    /**
     * Raised only through the public notifyMessageRemoved; handleMessageRemoved reports removals
     * through onMessageChanged instead.
     */
    private void notifyListenersMessageRemoved() {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onMessageRemoved();
            }
        }
    }

    //
    // Error Handling
    //

    @Override
    public void onError(@NonNull Throwable error) {
        // The invalid-email API error is handled by clearing the stored email instead of reaching
        // listeners; every other error, connection failures included, goes to each listener's
        // onError.
        if (error instanceof ApiException && "email:invalid_format".equals(error.getMessage())) {
            sendEmailInvalidFallback();
            return;
        }

        notifyListenersError(error);
    }

    private void notifyListenersError(@NonNull Throwable error) {
        synchronized (listeners) {
            purgeListeners();

            for (WeakRef<CrispBusListener> ref : listeners) {
                ref.get().onError(error);
            }
        }
    }

    private void sendEmailInvalidFallback() {
        final SiteConfig chatStore = SiteConfig.getInstance();
        final SessionJoinedEvent session = chatStore.getSession();

        if (session == null) {
            return;
        }

        // The email is cleared and the cleared state is synced after a successful save, so
        // listeners see the session without the refused address.
        session.setEmail(null);

        if (chatStore.saveSession(session)) {
            notifyListenersSessionJoined(session);
            SocketClient.request(new SocketClient.Callback() {
                @Override
                public void onReady(@NonNull SocketClient network) {
                    network.send(StorageSyncEvent.fromState(session.getStatus()));
                }

                @Override
                public void onError(@NonNull Throwable error) {
                    // Nothing to do
                }
            });
        }
    }
}
