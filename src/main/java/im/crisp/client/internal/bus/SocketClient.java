/*
 * Keeps the SDK's one socket.io connection and the callers waiting for it. A request loads the
 * website settings over REST, stores them, builds the socket from their URL and connects; on
 * connect the stored session is joined and every waiting callback gets the client. Inbound events
 * are read into InboundEvent classes by name and handed to each listener; outbound events go out
 * as JSON under their own name. The static instance, waiting list and loading flag are guarded by
 * the class lock, and callbacks and listeners are always called outside it.
 */
package im.crisp.client.internal.bus;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import org.json.JSONException;
import org.json.JSONObject;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger.Level;
import im.crisp.client.internal.cache.SiteConfig;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.errors.ApiException;
import im.crisp.client.internal.event.InboundEvent;
import im.crisp.client.internal.event.OutboundEvent;
import im.crisp.client.internal.event.SessionPurgeEvent;
import im.crisp.client.internal.inbound.BucketUrlUploadGeneratedEvent;
import im.crisp.client.internal.inbound.HelpdeskArticleSearchedEvent;
import im.crisp.client.internal.inbound.HelpdeskArticleSuggestedEvent;
import im.crisp.client.internal.inbound.MediaAnimationListedEvent;
import im.crisp.client.internal.inbound.MessageAcknowledgeReadEvent;
import im.crisp.client.internal.inbound.MessageComposeReceivedEvent;
import im.crisp.client.internal.inbound.MessageReceivedEvent;
import im.crisp.client.internal.inbound.MessageRemovedEvent;
import im.crisp.client.internal.inbound.MessageSentEvent;
import im.crisp.client.internal.inbound.MessageUpdatedEvent;
import im.crisp.client.internal.inbound.WebsiteUsersAvailableEvent;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.serialization.GsonProvider;
import im.crisp.client.internal.settings.SettingsRestClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * The SDK's one socket: loads the website settings, connects to the socket they name, joins the
 * session, and then reads each inbound event into its class and sends each outbound payload
 * under its event name.
 */
final class SocketClient {

    private static final String TAG = "CrispSocket";

    /**
     * The event sent on every connect to join or open the session.
     */
    private static final String SESSION_JOIN = "session:join";

    /**
     * What the server refuses comes as this event, with the API's error code as its reason.
     */
    private static final String ERROR = "error";

    /**
     * The reason socket.io gives when the server, not the client, closes the socket.
     */
    private static final String SERVER_DISCONNECT = "io server disconnect";

    /**
     * Inbound events whose payload is the event itself. The message events carry a message, and
     * the request events carry nothing the client reads.
     */
    private static final Map<String, Class<? extends InboundEvent>> EVENT_CLASSES = new HashMap<>();

    static {
        // Each entry maps the wire name to the class Gson reads the payload into; names handled in
        // parse's switch are kept out.
        EVENT_CLASSES.put(SessionJoinedEvent.EVENT_NAME, SessionJoinedEvent.class);
        EVENT_CLASSES.put(SettingsEvent.SETTINGS_NAME, SettingsEvent.class);
        EVENT_CLASSES.put(MessageUpdatedEvent.EVENT_NAME, MessageUpdatedEvent.class);
        EVENT_CLASSES.put(MessageRemovedEvent.EVENT_NAME, MessageRemovedEvent.class);
        EVENT_CLASSES.put(MessageComposeReceivedEvent.EVENT_NAME, MessageComposeReceivedEvent.class);
        EVENT_CLASSES.put(MessageAcknowledgeReadEvent.EVENT_NAME, MessageAcknowledgeReadEvent.class);
        EVENT_CLASSES.put(BucketUrlUploadGeneratedEvent.EVENT_NAME, BucketUrlUploadGeneratedEvent.class);
        EVENT_CLASSES.put(HelpdeskArticleSearchedEvent.EVENT_NAME, HelpdeskArticleSearchedEvent.class);
        EVENT_CLASSES.put(HelpdeskArticleSuggestedEvent.EVENT_NAME, HelpdeskArticleSuggestedEvent.class);
        EVENT_CLASSES.put(WebsiteUsersAvailableEvent.EVENT_NAME, WebsiteUsersAvailableEvent.class);
        EVENT_CLASSES.put(MediaAnimationListedEvent.EVENT_NAME, MediaAnimationListedEvent.class);
    }

    /**
     * Gets the client once it is connected, or the error that ended the attempt.
     */
    interface Callback {
        void onReady(@NonNull SocketClient network);

        void onError(@NonNull Throwable error);
    }

    /**
     * Registered on a client to follow the connection and every parsed inbound event.
     */
    interface Listener {
        void onOpen();

        void onClose();

        void onEvent(@NonNull InboundEvent event);

        void onError(@NonNull Throwable error);
    }

    /**
     * Set once a socket has been built, even before it connects, so a second request waits for it
     * instead of opening another socket.
     */
    private static SocketClient instance;
    private static final List<Callback> waiting = new ArrayList<>();
    /**
     * True from the start of a settings load until the socket is built or the load fails.
     */
    private static boolean loading;

    private static final Gson gson = GsonProvider.getDefaultGson();
    /**
     * Copy on write, so a listener may add or remove listeners while events are being dispatched.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final SettingsEvent settings;
    private Socket socket;

    private SocketClient(SettingsEvent settings) {
        this.settings = settings;
    }

    /**
     * Hands the connected client to the callback, at once or once the settings are loaded and
     * the socket connected. Every waiting callback fails if either step fails.
     */
    static void request(@NonNull Callback callback) {
        SocketClient ready;
        synchronized (SocketClient.class) {
            // isConnected takes the same class lock, which is reentrant, so calling it here is
            // allowed.
            ready = isConnected() ? instance : null;
            if (ready == null) {
                waiting.add(callback);
                // A load under way, or a socket still connecting or reconnecting, will serve this
                // callback from onConnect or failWaiting.
                if (loading || instance != null) {
                    return;
                }
                loading = true;
            }
        }
        // The callback runs outside the lock, so it may call back into this class from another
        // thread without blocking it.
        if (ready != null) {
            callback.onReady(ready);
            return;
        }
        SettingsRestClient.load(new SettingsRestClient.SettingsCallback() {
            @Override
            public void onSettings(@NonNull SettingsEvent settings) {
                // Stored before connecting, since joinSession and other readers of SiteConfig need
                // them once the socket is up.
                SiteConfig.getInstance().setSettings(settings);
                Crisp.handleSettingsLoaded(settings);
                connect(settings);
            }

            @Override
            public void onError(@NonNull Throwable error) {
                synchronized (SocketClient.class) {
                    // Cleared so the next request starts a fresh load instead of waiting on a
                    // failed one.
                    loading = false;
                }
                failWaiting(error);
            }
        });
    }

    static synchronized boolean isConnected() {
        return instance != null && instance.socket != null && instance.socket.connected();
    }

    void addListener(@NonNull Listener listener) {
        // Adding the same listener twice has no effect, so each listener gets each event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void removeListener(@NonNull Listener listener) {
        listeners.remove(listener);
    }

    void send(@NonNull OutboundEvent event) {
        try {
            // The event goes through Gson to text and into org.json, the object type the socket.io
            // client sends; a JSON failure is logged and the event is dropped.
            socket.emit(event.getName(), new JSONObject(gson.toJson(event)));
        } catch (JSONException e) {
            Crisp.logError(TAG, e);
        }
    }

    private static void connect(@NonNull SettingsEvent settings) {
        final SocketClient client = new SocketClient(settings);
        final Socket socket;
        try {
            socket = IO.socket(settings.getSocketUrl().toURI());
        } catch (java.net.URISyntaxException e) {
            synchronized (SocketClient.class) {
                loading = false;
            }
            failWaiting(e);
            return;
        }
        // The client is published only after its socket is set, so isConnected never sees an
        // instance without one.
        client.socket = socket;
        synchronized (SocketClient.class) {
            instance = client;
            loading = false;
        }
        // The handlers are registered before connect so the first connect event is not missed.
        socket.on(Socket.EVENT_CONNECT, args -> client.onConnect());
        socket.on(Socket.EVENT_DISCONNECT, args -> client.onDisconnect(args));
        socket.on(Socket.EVENT_CONNECT_ERROR, args -> client.onConnectError(args));
        socket.onAnyIncoming(args -> client.onIncoming(args));
        socket.connect();
    }

    /**
     * Runs on every connect, reconnects too, so the session is joined again and listeners get the
     * settings again each time.
     */
    private void onConnect() {
        Crisp.setSocketConnected();
        joinSession();
        List<Callback> callbacks;
        synchronized (SocketClient.class) {
            // Copied and cleared under the lock, then called outside it, so a callback that
            // requests again is queued for the next connect.
            callbacks = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Callback callback : callbacks) {
            callback.onReady(this);
        }
        for (Listener listener : listeners) {
            listener.onOpen();
            // The settings come first after onOpen, before any event read from the socket.
            listener.onEvent(settings);
        }
    }

    private void onDisconnect(Object[] args) {
        Crisp.setSocketDisconnected();
        for (Listener listener : listeners) {
            listener.onClose();
        }
        // The library reconnects by itself except when the server dropped the socket, as it does
        // when it ends the session: the join that follows then starts a new one.
        if (args.length > 0 && SERVER_DISCONNECT.equals(args[0])) {
            socket.connect();
        }
    }

    private void onConnectError(Object[] args) {
        // The socket's own throwable when it gives one, else a ConnectionError with code 2 naming
        // this client.
        Throwable error = args.length > 0 && args[0] instanceof Throwable
                ? (Throwable) args[0]
                : new ConnectionError(2, this);
        // Waiting callbacks fail, but the instance stays set, so later requests wait for the
        // library's next connect attempt.
        failWaiting(error);
        for (Listener listener : listeners) {
            listener.onError(error);
        }
    }

    /**
     * Joins the website's stored session, or asks for a new one when none is stored.
     */
    private void joinSession() {
        SiteConfig siteConfig = SiteConfig.getInstance();
        JsonObject join = new JsonObject();
        join.addProperty("website_id", siteConfig.getWebsiteId());
        // With no stored session Gson writes a JSON null for this field.
        join.addProperty("session_id", siteConfig.getSessionId());
        join.addProperty("token", siteConfig.getToken());
        try {
            socket.emit(SESSION_JOIN, new JSONObject(join.toString()));
        } catch (JSONException e) {
            Crisp.logError(TAG, e);
        }
    }

    private void onIncoming(Object[] args) {
        if (args.length == 0 || !(args[0] instanceof String)) {
            return;
        }
        String name = (String) args[0];
        // A name without a payload is read as an empty object.
        String data = args.length > 1 && args[1] != null ? args[1].toString() : "{}";
        if (name.equals(ERROR)) {
            // The server's error reason becomes an ApiException for the listeners; it is not
            // parsed as an event.
            ApiException error = new ApiException(gson.fromJson(data, JsonObject.class).get("reason").getAsString());
            for (Listener listener : listeners) {
                listener.onError(error);
            }
            return;
        }
        InboundEvent event;
        try {
            event = parse(name, data);
        } catch (JsonParseException e) {
            // A malformed payload is logged and skipped; the socket and other events are
            // unaffected.
            Crisp.log(Level.ERROR, TAG, name + ": " + e.getMessage() + ", ignoring...");
            return;
        }
        if (event == null) {
            return;
        }
        // A first join has no session stored yet: the bus reads it from SiteConfig.
        if (event instanceof SessionJoinedEvent) {
            SiteConfig.getInstance().setSession((SessionJoinedEvent) event);
        }
        for (Listener listener : listeners) {
            listener.onEvent(event);
        }
    }

    /**
     * The event of that name read from its JSON payload, or null for a name the client does not
     * handle.
     */
    static InboundEvent parse(@NonNull String name, @NonNull String data) {
        // Static, so a payload can be read without a connected client. Example:
        // "session:request:feedback" gives a RequestEvent with that name, and a name neither here
        // nor in EVENT_CLASSES gives null.
        switch (name) {
            case MessageSentEvent.EVENT_NAME:
                return MessageSentEvent.of(gson.fromJson(data, ChatMessage.class));
            case MessageReceivedEvent.EVENT_NAME:
                return MessageReceivedEvent.of(gson.fromJson(data, ChatMessage.class));
            case SessionPurgeEvent.EVENT_NAME:
                return new SessionPurgeEvent();
            case RequestEvent.FEEDBACK_REQUEST:
            case RequestEvent.FEEDBACK_RATED:
                return new RequestEvent(name);
            default:
                Class<? extends InboundEvent> eventClass = EVENT_CLASSES.get(name);
                return eventClass != null ? gson.fromJson(data, eventClass) : null;
        }
    }

    /**
     * Shared by every failure path; each waiting callback gets the same error once, and the list
     * is empty afterwards.
     */
    private static void failWaiting(@NonNull Throwable error) {
        List<Callback> callbacks;
        synchronized (SocketClient.class) {
            callbacks = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Callback callback : callbacks) {
            callback.onError(error);
        }
    }

    /**
     * A request of the server that only its name tells.
     */
    private static final class RequestEvent extends InboundEvent {

        static final String FEEDBACK_REQUEST = "session:request:feedback";
        static final String FEEDBACK_RATED = "session:feedback:rated";

        RequestEvent(String name) {
            // The name is the only data, so listeners tell the two requests apart by eventName.
            this.eventName = name;
        }
    }
}
