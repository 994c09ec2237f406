package im.crisp.client.external;

import android.content.Context;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import im.crisp.client.external.data.Company;
import im.crisp.client.external.data.SessionEvent;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.cache.SiteConfig;
import im.crisp.client.internal.helpdesk.Helpdesk;
import im.crisp.client.internal.event.SessionPurgeEvent;
import im.crisp.client.internal.helpers.AudioPlayer;
import im.crisp.client.internal.helpers.SegmentFormatter;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.util.JsonObjects;
import im.crisp.client.internal.utils.DefaultLogger;
import im.crisp.client.internal.utils.LabelFormatter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Entry point of the SDK.
 */
public final class Crisp {

    /**
     * SDK log tag.
     */
    public static final String TAG = "Crisp";

    private static Context appContext;

    /**
     * Becomes null once a custom logger is added.
     */
    private static DefaultLogger defaultLogger = new DefaultLogger();

    /**
     * Registered loggers to this SDK instance.
     */
    private static final CopyOnWriteArrayList<Logger> loggers =
            new CopyOnWriteArrayList<>(Collections.singleton(defaultLogger));

    /**
     * socketConnected is set by setSocketConnected, and sessionLoaded by onSessionReady. Both are
     * cleared by setSocketDisconnected.
     */
    private static boolean socketConnected;
    private static boolean sessionLoaded;
    private static boolean chatboxOpened;
    private static String pendingUserAvatar;
    private static Company pendingUserCompany;
    private static String pendingUserEmail;
    private static String pendingUserEmailSignature;
    private static String pendingUserNickname;
    private static String pendingUserPhone;
    private static final JsonObject sessionData = new JsonObject();
    private static final ArrayList<SessionEvent> pendingSessionEvents = new ArrayList<>();
    private static ArrayList<String> pendingSessionSegments = new ArrayList<>();
    /**
     * true when the queued segments must replace the known ones instead of being added to them.
     */
    private static boolean pendingSegmentsReplace;
    private static final ArrayList<Content> pendingContents = new ArrayList<>();
    private static final ArrayList<EventsCallback> callbacks = new ArrayList<>();
    private static boolean pendingHelpdeskOpen;
    private static Helpdesk.HelpdeskArticle pendingHelpdeskArticle;
    private static String pendingBotScenario;
    /**
     * WARN by default, so the INFO messages about queued calls are not logged unless the level is
     * lowered.
     */
    private static Logger.Level logLevel = Logger.Level.WARN;
    /**
     * The key must be 1 to 50 characters, each a letter, digit, underscore or hyphen. For example
     * "plan_tier-2" passes, while "plan.tier", an empty key or a 51-character key is rejected.
     */
    private static final Pattern SESSION_KEY_PATTERN = Pattern.compile("^[A-Za-z0-9_\\-]{1,50}$");

    /**
     * Configure the current session with a website ID.<br>
     *
     * @param context   Any Android context
     * @param websiteId Crisp website ID
     */
    public static void configure(@NonNull Context context, @NonNull String websiteId) {
        configureInternal(context, websiteId, null, false);
    }

    /**
     * Configure the current session with a website ID.<br>
     *
     * @param context   Any Android context
     * @param websiteId Crisp website ID
     * @param setToken  Should the stored push token be reset?
     */
    public static void configure(@NonNull Context context, @NonNull String websiteId, boolean setToken) {
        configureInternal(context, websiteId, null, setToken);
    }

    /**
     * Configure the current session with a website ID and a push token.<br>
     *
     * @param context   Any Android context
     * @param websiteId Crisp website ID
     * @param pushToken The push token ID used by notifications service
     */
    @SuppressWarnings("unused")
    public static void configure(@NonNull Context context, @NonNull String websiteId, @NonNull String pushToken) {
        configureInternal(context, websiteId, pushToken, true);
    }

    @SuppressWarnings("SameParameterValue")
    private static void configureInternal(@NonNull Context context, @NonNull String websiteId, @Nullable String pushToken, boolean pushTokenIsSet) {
        // Configuration is frozen while the socket is connected. A website ID that differs from
        // the stored one, or a first-ever ID, discards every queued call. Reconfiguring with the
        // same ID keeps them.
        if (socketConnected) {
            Crisp.log(Logger.Level.WARN, TAG, "Crisp.configure called while socket is already connected, ignoring...");
            return;
        }
        SiteConfig siteConfig = SiteConfig.getInstance(context.getApplicationContext());
        String currentWebsiteId = siteConfig.getWebsiteId();
        boolean websiteHasChanged = currentWebsiteId == null || !currentWebsiteId.equals(websiteId);
        siteConfig.setWebsite(websiteId);
        // Only the pushToken overload and configure(context, id, true) write the token. With
        // setToken true the stored token is overwritten with null.
        if (pushTokenIsSet) {
            siteConfig.setPushToken(pushToken);
        }
        if (websiteHasChanged) {
            clearSessionState();
            Crisp.log(Logger.Level.INFO, TAG, "Website has changed, any waiting calls has been cleared...");
        }
        // The session of the configured website is joined at once, so that queued calls reach it.
        CrispBus.getInstance().connect();
    }

    /**
     * Initialize the Application context on SDK instance.<br>
     *
     * @param context the application context
     */
    public static void init(final Context context) {
        // Keeps only the application context, so no Activity is retained by this static field.
        Crisp.appContext = context.getApplicationContext();
    }

    /**
     * The chat box activity is created: the SDK keeps the application context.
     */
    public static void onChatActivityCreate(@NonNull ChatActivity activity) {
        init(activity);
    }

    /**
     * The chat box is on screen.
     */
    public static void onChatActivityResume(@NonNull ChatActivity activity) {
        openChatbox(activity);
    }

    /**
     * The chat box leaves the screen.
     */
    public static void onChatActivityPause(@NonNull ChatActivity activity) {
        closeChatbox(activity);
    }

    /**
     * Set the current log level.<br>
     *
     * @param level Log level as defined by {@link im.crisp.client.external.Logger.Level}
     */
    @SuppressWarnings("unused")
    public static void setLogLevel(@NonNull Logger.Level level) {
        logLevel = level;
        Crisp.log(Logger.Level.INFO, TAG, "Log level set to " + level);
    }

    /**
     * Get the current log level.<br>
     *
     * @return The current log level
     */
    @NonNull
    public static Logger.Level getLogLevel() {
        return logLevel;
    }

    @NonNull
    public static Logger.Level getLogger() {
        return getLogLevel();
    }

    /**
     * Enable or disable notifications.
     *
     * @param enabled Should we enable notifications?
     */
    public static void enableNotifications(@NonNull Context context, boolean enabled) {
        SiteConfig siteConfig = SiteConfig.getInstance(context.getApplicationContext());
        // Notifications can be toggled only after a website ID is stored and while no socket is
        // connected.
        if (socketConnected || siteConfig.getWebsiteId() == null) {
            Crisp.log(Logger.Level.WARN, TAG, "No website has been configured or session is not loaded yet, aborting...");
            return;
        }
        siteConfig.setNotificationEnabled(enabled);
    }

    /**
     * Add a logger to receive log events.
     * <p>
     * Any log event will get dispatched to each logger using the current log level. You can create
     * your own logger that implements {@link im.crisp.client.external.Logger}.
     *
     * @param logger The logger to be added
     */
    @SuppressWarnings("unused")
    public static void addLogger(@NonNull Logger logger) {
        if (Crisp.loggers.contains(logger)) {
            Crisp.log(Logger.Level.WARN, TAG, "Logger already added, ignoring...");
            return;
        }
        // The default logger is dropped once a custom logger is added
        if (Crisp.loggers.add(logger) && defaultLogger != null) {
            Crisp.loggers.remove(defaultLogger);
            defaultLogger = null;
            Crisp.log(Logger.Level.INFO, TAG, "Logger " + logger + " added");
        }
    }

    /**
     * Add a callback to receive events.<br>
     *
     * @param callback The object that will receive callback events
     */
    @SuppressWarnings("unused")
    public static void addCallback(@NonNull EventsCallback callback) {
        // callbacks is a plain ArrayList, so every read and write goes through its lock.
        synchronized (callbacks) {
            if (indexOfCallback(callback) != -1) {
                Crisp.log(Logger.Level.WARN, TAG, "Callback is already added, aborting...");
                return;
            }
            Crisp.callbacks.add(callback);
        }
    }

    /**
     * Remove callback from receiving events.<br>
     *
     * @param callback The object that is currently receiving callback events
     */
    @SuppressWarnings("unused")
    public static void removeCallback(@NonNull EventsCallback callback) {
        synchronized (callbacks) {
            int callbackIndex = indexOfCallback(callback);
            if (callbackIndex > -1) {
                Crisp.callbacks.remove(callbackIndex);
                return;
            }
            Crisp.log(Logger.Level.WARN, TAG, "Callback not found, aborting...");
        }
    }

    /**
     * This method is meant to indicate a successful websocket connection state with app.
     * Sdk devs should not use this method directly.
     */
    public static void setSocketConnected() {
        socketConnected = true;
    }

    /**
     * This method is meant to indicate a disconnected websocket state with app.
     * Sdk devs should not use this method directly.
     */
    public static void setSocketDisconnected() {
        // A disconnect also drops sessionLoaded, so calls made until the next onSessionReady are
        // queued again instead of sent.
        socketConnected = false;
        sessionLoaded = false;
    }

    /**
     * Get a session identifier.<br>
     **/
    @Nullable
    public static String getSessionIdentifier(@NonNull Context context) {
        // Returns null until onSessionReady has run, and also when no joined session is stored.
        if (!Crisp.sessionLoaded) {
            Crisp.log(Logger.Level.WARN, TAG, "Session is not loaded yet");
            return null;
        }

        SessionJoinedEvent sessionJoined = SiteConfig.getInstance(context.getApplicationContext())
                .getSession();
        if (sessionJoined != null) {
            return sessionJoined.getSessionId();
        }
        return null;
    }

    /**
     * Run bot scenario.<br>
     * Immediately trigger the scenario or enqueue it in {@link #pendingBotScenario}.
     *
     * @param scenarioId id of scenario to run
     **/
    @SuppressWarnings("unused")
    public static void runBotScenario(@NonNull String scenarioId) {
        // User values are appended to log messages only at DEBUG or a more verbose level.
        boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (!Crisp.sessionLoaded) {
            // Only one scenario is kept; a later call before load overwrites an earlier one.
            Crisp.pendingBotScenario = scenarioId;
            Crisp.log(Logger.Level.INFO, TAG, "Session is not loaded yet, caching bot scenario"
                    + (isDebug ? " " + scenarioId : "")
                    + "...");
            return;
        }
        CrispBus.getInstance().sendPluginAction(scenarioId);
        Crisp.pendingBotScenario = null;
    }

    /**
     * Marks the session loaded before replaying anything, so each setter below takes its send
     * branch instead of caching the value again. A setter whose send fails keeps its pending
     * field, so the value is replayed on the next call here. Queued data, events, segments and
     * messages follow the user fields, then the bot scenario, and a stored push token last.
     */
    public static void onSessionReady(String sessionId) {
        Crisp.sessionLoaded = true;
        notifySessionLoaded(sessionId);

        if (Crisp.pendingUserAvatar != null) {
            setUserAvatar(Crisp.pendingUserAvatar);
        }
        if (Crisp.pendingUserCompany != null) {
            setUserCompany(Crisp.pendingUserCompany);
        }
        if (Crisp.pendingUserEmail != null) {
            setUserEmail(Crisp.pendingUserEmail, Crisp.pendingUserEmailSignature);
        }
        if (Crisp.pendingUserNickname != null) {
            setUserNickname(Crisp.pendingUserNickname);
        }
        if (Crisp.pendingUserPhone != null) {
            setUserPhone(Crisp.pendingUserPhone);
        }
        if (!JsonObjects.isEmpty(Crisp.sessionData)) {
            flushSessionData();
        }
        if (!Crisp.pendingSessionEvents.isEmpty()) {
            flushSessionEvents();
        }
        if (!Crisp.pendingSessionSegments.isEmpty()) {
            setSessionSegments(Crisp.pendingSessionSegments, Crisp.pendingSegmentsReplace);
        }
        if (!Crisp.pendingContents.isEmpty()) {
            flushContents();
        }
        if (Crisp.pendingBotScenario != null) {
            runBotScenario(Crisp.pendingBotScenario);
        }
        // A push token stored by configure or setTokenID is registered with each session.
        String pushToken = SiteConfig.getInstance().getNotificationToken();
        if (pushToken != null && Crisp.appContext != null) {
            setPushToken(Crisp.appContext, pushToken);
        }
    }

    /**
     * Reset current chat session.<br>
     *
     * @param context A Context you obtained for configuring the chat (e.g. with {@link Crisp#configure(Context, String)}
     **/
    public static void resetChatSession(@NonNull Context context) {
        // With a loaded session, the purge is requested through the bus rather than done here.
        // Otherwise queued state and the stored session are cleared directly.
        if (Crisp.sessionLoaded) {
            Crisp.log(Logger.Level.INFO, TAG, "Session is already loaded, requesting purge from app...");
            CrispBus.getInstance().onEvent(new SessionPurgeEvent());
        } else {
            purgeSession(context);
        }
    }

    /**
     * Remove waiting session segments, waiting contents, any cached call and cached helpdesk data.<br>
     * <p>
     * Use this method when you need to reset your session.
     *
     * @param context Any Android context
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static void purgeSession(@NonNull Context context) {
        // Queued calls are dropped first, then the stored session is reset.
        clearSessionState();
        Crisp.log(Logger.Level.INFO, TAG, "Session reset has been requested, any waiting calls has been cleared...");
        SiteConfig.getInstance(context.getApplicationContext()).resetSession();
    }

    /**
     * Send a session event. <br>
     * If session events are pushed before session is loaded they will be queued and send as soon as session is loaded
     *
     * @param event The SessionEvent to be sent
     */
    public static void pushSessionEvent(@NonNull SessionEvent event) {
        // Wraps the event in a mutable list so it takes the same queued or sent path as a batch.
        pushSessionEvents(new ArrayList<SessionEvent>(Collections.singleton(event)));
    }

    /**
     * Send multiple session events. <br>
     * If session events are pushed before session is loaded they will be queued and send as soon as session is loaded
     *
     * @param events The list of {@link im.crisp.client.external.data.SessionEvent} to be sent
     */
    public static void pushSessionEvents(@NonNull List<SessionEvent> events) {
        if (!Crisp.sessionLoaded) {
            // Events keep their order and duplicates are kept.
            Crisp.pendingSessionEvents.addAll(events);
            boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
            Crisp.log(Logger.Level.INFO, TAG, "Session is not loaded yet, appending session events" + (isDebug ? ": " + events : "") + "...");
            return;
        }
        CrispBus.getInstance().sendSessionEvents(events);
    }

    /**
     * Set session segment. <br>
     * If session segments are set before session is loaded they will be queued and send as soon as session is loaded
     *
     * @param segment String in website segments list.
     * @param reset   Should it erase currently known segments
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static void setSessionSegment(@NonNull String segment, boolean reset) {
        setSessionSegments(Collections.singletonList(segment), reset);
    }

    /**
     * Set session segment. <br>
     * If session segments are set before session is loaded they will be queued and send as soon as session is loaded.<br>
     *
     * @param segment String in website segments list
     */
    @SuppressWarnings("unused")
    public static void setSessionSegment(@NonNull String segment) {
        setSessionSegment(segment, false);
    }

    /**
     * Set session segments. <br>
     * If session segments are set before session is loaded they will be queued and sent as soon as session is loaded.<br>
     *
     * @param segments List of segments to be set
     * @param reset    Should it erase currently known segments
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static void setSessionSegments(@NonNull List<String> segments, boolean reset) {
        // Copied before sanitizing because sanitizeSegments edits the list in place, and
        // setSessionSegment passes an immutable Collections.singletonList. The copy also keeps the
        // caller's list, or the pending list passed by onSessionReady, out of the queue.
        ArrayList<String> sanitizedSegments = new ArrayList<>(segments);
        Crisp.sanitizeSegments(sanitizedSegments);

        boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);

        if (!Crisp.sessionLoaded) {
            if (reset) {
                // With reset, the queue is replaced and the replace flag is kept until a
                // successful send. Appends made afterwards without reset join the replacing list,
                // so the whole set is still sent as a reset.
                pendingSessionSegments = sanitizedSegments;
                pendingSegmentsReplace = true;
                Crisp.log(Logger.Level.INFO, TAG, "Session is not loaded yet, setting session segments" + (isDebug ? ": " + sanitizedSegments : "") + "...");
            } else {
                // Appending keeps duplicates, and the replace flag is left as it was.
                Crisp.pendingSessionSegments.addAll(sanitizedSegments);
                Crisp.log(Logger.Level.INFO, TAG, "Session is not loaded yet, appending session segments" + (isDebug ? ": " + sanitizedSegments : "") + "...");
            }
            return;
        }
        // The queue is emptied only when the bus accepts the segments; otherwise they stay queued
        // for the next onSessionReady.
        if (CrispBus.getInstance().setSessionSegments(sanitizedSegments, reset)) {
            Crisp.pendingSessionSegments.clear();
            pendingSegmentsReplace = false;
        }
    }

    /**
     * Set session segments. <br>
     * If session segments are set before session is loaded they will be queued and sent as soon as session is loaded.<br>
     *
     * @param segments List of segments to be set
     */
    @SuppressWarnings("unused")
    public static void setSessionSegments(@NonNull List<String> segments) {
        setSessionSegments(segments, false);
    }

    /**
     * Add a string to Crisp session data.<br>
     * If session data is set before session is loaded they will be queued and sent as soon as session is loaded
     *
     * @param key   string identifying the field
     * @param value Object value
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static void setSessionString(@NonNull String key, @Nullable String value) {
        if (!isValidSessionKey(key)) {
            return;
        }
        if (!Crisp.sessionLoaded) {
            boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
            Crisp.log(Logger.Level.INFO, TAG, "Session is not loaded yet, appending session data" + (isDebug ? " {\"" + key + "\": \"" + value + "\"}" : "") + "...");
            // A null value is still stored under its key rather than skipped. Setting the same key
            // again before load replaces the earlier queued value.
            Crisp.sessionData.add(key, value != null ? new JsonPrimitive(value) : JsonNull.INSTANCE);
            return;
        }
        CrispBus.getInstance().sendStringData(key, value);

    }

    /**
     * Set boolean to Crisp session data.<br>
     * If session data is set before session is loaded they will be queued and sent as soon as session is loaded
     *
     * @param key   string identifying the field
     * @param value Object value
     */
    @SuppressWarnings({"unused"})
    public static void setSessionBool(@NonNull String key, boolean value) {
        if (!isValidSessionKey(key)) {
            return;
        }
        if (!Crisp.sessionLoaded) {
            boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
            Crisp.log(Logger.Level.INFO, TAG, "Session is not loaded yet, appending session data" + (isDebug ? " {\"" + key + "\": " + value + "}" : "") + "...");
            Crisp.sessionData.add(key, new JsonPrimitive(value));
            return;
        }
        CrispBus.getInstance().sendBooleanData(key, value);
    }

    /**
     * Set int to Crisp session data.<br>
     * If session data is set before session is loaded they will be queued and sent as soon as session is loaded
     *
     * @param key   string identifying the field
     * @param value Object value
     */
    @SuppressWarnings("unused")
    public static void setSessionInt(@NonNull String key, int value) {
        if (!isValidSessionKey(key)) {
            return;
        }
        if (!Crisp.sessionLoaded) {
            boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
            Crisp.log(Logger.Level.INFO, TAG, "Session is not loaded yet, appending session data" + (isDebug ? " {\"" + key + "\": " + value + "}" : "") + "...");
            Crisp.sessionData.add(key, new JsonPrimitive(value));
            return;
        }
        CrispBus.getInstance().sendIntegerData(key, value);
    }

    private static boolean isValidSessionKey(@NonNull String key) {
        // matches() already requires the whole key to fit the pattern. Rejected keys are logged at
        // ERROR and the value is dropped, never queued.
        boolean isValid = SESSION_KEY_PATTERN.matcher(key).matches();
        if (!isValid) {
            Crisp.log(Logger.Level.ERROR, TAG, "Trying to set session data with invalid \"" + key + "\" key, ignoring...\nSession data key must match the " + SESSION_KEY_PATTERN.pattern() + " pattern");
        }
        return isValid;
    }

    /**
     * Get the current SDK Version
     */
    @NonNull
    public static String getSDKVersion() {
        return "2.0.23";
    }

    /**
     * Marks the chatbox as closed and notifies callbacks.<br>
     */
    @SuppressWarnings("unused")
    public static void closeChatbox(@NonNull Context context) {
        Crisp.chatboxOpened = false;
        AudioPlayer.stop();
        notifyChatClosed();
    }

    /**
     * Marks the chatbox as opened, notifies callbacks and runs any cached helpdesk request.<br>
     */
    @SuppressWarnings("unused")
    public static void openChatbox(@NonNull Context context) {
        // The flag is set before replaying, so the helpdesk helpers below see an open chatbox and
        // do not cache again. A pending article takes precedence over a pending helpdesk search.
        Crisp.chatboxOpened = true;
        notifyChatOpened();
        if (Crisp.pendingHelpdeskArticle != null) {
            openArticleWhenReady(context, Crisp.pendingHelpdeskArticle);
        } else if (Crisp.pendingHelpdeskOpen) {
            searchHelpdesk(context);
        }
    }

    /**
     * Open Crisp helpdesk search.<br>
     */
    @SuppressWarnings("unused")
    public static void searchHelpdesk(@NonNull Context context) {
        SiteConfig siteConfig = SiteConfig.getInstance(context.getApplicationContext());
        SettingsEvent settingsEvent = siteConfig.getSettings();
        if (settingsEvent != null) {
            openHelpdeskWithSettings(settingsEvent);
            return;
        }
        // A pending article and a pending search exclude each other; the latest request wins.
        Crisp.pendingHelpdeskArticle = null;
        Crisp.pendingHelpdeskOpen = true;
        String websiteId = siteConfig.getWebsiteId();
        Crisp.log(Logger.Level.INFO, Crisp.TAG, (websiteId != null ?
                "Website settings are not loaded yet" : "No website is configured") + ", caching Open Helpdesk...");
    }

    /**
     * Called once website settings arrive. A pending article wins over a pending search, and each
     * still waits if the chatbox is closed.
     */
    public static void handleSettingsLoaded(SettingsEvent settingsEvent) {
        if (Crisp.pendingHelpdeskArticle != null) {
            openArticleWithSettings(settingsEvent, Crisp.pendingHelpdeskArticle);
            return;
        }
        if (Crisp.pendingHelpdeskOpen) {
            openHelpdeskWithSettings(settingsEvent);
        }
    }

    private static void openHelpdeskWithSettings(@NonNull SettingsEvent settingsEvent) {
        if (!Crisp.chatboxOpened) {
            Crisp.pendingHelpdeskArticle = null;
            Crisp.pendingHelpdeskOpen = true;
            Crisp.log(Logger.Level.INFO, TAG, "Chatbox is not opened yet, caching Open Helpdesk...");
            return;
        }
        if (settingsEvent.isHelpdeskEnabled()) {
            CrispBus.getInstance().notifyListenersHelpdeskRequested();
        } else {
            boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
            Crisp.log(Logger.Level.WARN, TAG, "Helpdesk link is disabled or Helpdesk is not configured for website"
                    + (isDebug ? " " + settingsEvent.getWebsite() : "")
                    + ", aborting...");
        }
        // The pending search is cleared after one attempt, even when the helpdesk is disabled.
        Crisp.pendingHelpdeskOpen = false;
    }

    @SuppressWarnings("unused")
    public static void openHelpdeskArticle(@NonNull Context context, @NonNull String articleId, @NonNull String locale) {
        openHelpdeskArticle(context, articleId, locale, null);
    }

    @SuppressWarnings("unused")
    public static void openHelpdeskArticle(@NonNull Context context, @NonNull String articleId, @NonNull String locale, @Nullable String query) {
        openHelpdeskArticle(context, articleId, locale, query, null);
    }

    @SuppressWarnings("unused")
    public static void openHelpdeskArticle(@NonNull Context context,
                                           @NonNull String articleId,
                                           @NonNull String locale,
                                           @Nullable String query,
                                           @Nullable String category) {
        // Opening an article cancels any pending search. The article stays pending until it is
        // sent with settings loaded and the chatbox open.
        Crisp.pendingHelpdeskOpen = false;
        Crisp.pendingHelpdeskArticle = new Helpdesk.HelpdeskArticle(articleId, locale, query, category);
        openArticleWhenReady(context, Crisp.pendingHelpdeskArticle);
    }

    private static void openArticleWhenReady(@NonNull Context context, @NonNull Helpdesk.HelpdeskArticle article) {
        SiteConfig siteConfig = SiteConfig.getInstance(context.getApplicationContext());
        SettingsEvent settingsEvent = siteConfig.getSettings();
        if (settingsEvent != null) {
            openArticleWithSettings(settingsEvent, article);
            return;
        }
        String websiteId = siteConfig.getWebsiteId();
        Crisp.log(Logger.Level.INFO, Crisp.TAG, (websiteId != null ?
                "Website settings are not loaded yet" : "No website is configured") + ", caching Open Helpdesk Article...");
    }

    private static void openArticleWithSettings(@NonNull SettingsEvent settingsEvent, @NonNull Helpdesk.HelpdeskArticle article) {
        // With the chatbox closed the article is left pending, and openChatbox replays it.
        if (!Crisp.chatboxOpened) {
            return;
        }
        if (settingsEvent.isHelpdeskEnabled()) {
            CrispBus.getInstance().openHelpdeskArticle(article);
        } else {
            boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
            Crisp.log(Logger.Level.WARN, TAG, "Helpdesk link is disabled or Helpdesk is not configured for website"
                    + (isDebug ? " " + settingsEvent.getWebsite() : "")
                    + ", aborting...");
        }
        Crisp.pendingHelpdeskArticle = null;
    }


    /**
     * The queue is emptied right after the hand-off, whatever the bus does with it.
     */
    private static void flushSessionEvents() {
        CrispBus.getInstance().sendSessionEvents(Crisp.pendingSessionEvents);
        Crisp.pendingSessionEvents.clear();
    }

    /**
     * Queued data is cleared only when the bus accepts it, so a failed send is retried on the next
     * session load.
     */
    private static void flushSessionData() {
        if (CrispBus.getInstance().sendSessionData(Crisp.sessionData)) {
            JsonObjects.clear(Crisp.sessionData);
        }
    }

    /**
     * Same as the events: the queued messages are cleared after the hand-off, in the order they
     * were added.
     */
    private static void flushContents() {
        CrispBus.getInstance().showLocalMessages(Crisp.pendingContents);
        Crisp.pendingContents.clear();
    }

    /**
     * Set the desired user avatar.<br>
     *
     * @param avatar The URL where the image is accessible
     * @return true if valid, else false
     */
    public static boolean setUserAvatar(@NonNull String avatar) {
        // An unparsable URL returns false and is not cached. true means the URL was valid, not
        // that it was delivered.
        URL avatarUrl = LabelFormatter.toUrl(avatar);
        if (avatarUrl == null) {
            return false;
        }
        boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (!Crisp.sessionLoaded) {
            Crisp.pendingUserAvatar = avatar;
            Crisp.log(Logger.Level.INFO, TAG, "Session is not loaded yet, caching user avatar" + (isDebug ? " " + avatar : "") + "...");
        } else if (CrispBus.getInstance().updateAvatar(avatarUrl)) {
            Crisp.pendingUserAvatar = null;
        } else {
            Crisp.log(Logger.Level.WARN, TAG, "Failed to set user avatar" + (isDebug ? " " + avatar : "") + ". We'll retry automatically on next session loading or try again later");
        }
        return true;
    }

    /**
     * Provide some company information to customer session details.<br>
     * If session data is set before session is loaded they will be queued and sent as soon as session is loaded
     *
     * @param company Data that can be recorded on the session
     */
    public static void setUserCompany(@NonNull Company company) {
        boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (!Crisp.sessionLoaded) {
            Crisp.pendingUserCompany = company;
            Crisp.log(Logger.Level.INFO, TAG, "Session is not loaded yet, caching user company" + (isDebug ? " " + company : "") + "...");
            return;
        }
        if (CrispBus.getInstance().updateCompany(company)) {
            Crisp.pendingUserCompany = null;
        } else {
            Crisp.log(Logger.Level.WARN, TAG, "Failed to set user company" + (isDebug ? " " + company : "") + ". We'll retry automatically on next session loading or try again later");
        }
    }

    /**
     * Set an email address for the current user. An email signature is also supported if it is
     * provided within the second parameter.<br>
     * If session data is set before session is loaded they will be queued and sent as soon as session is loaded.<br>
     *
     * @param email The email to be used
     * @param sig   Optional email signature string
     * @return true if the email was valid, else false
     */
    public static boolean setUserEmail(@NonNull String email, @Nullable String sig) {
        boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);

        if (!LabelFormatter.isEmailValid(email)) {
            Crisp.log(Logger.Level.WARN, Crisp.TAG, "User email " + (isDebug ? email + " " : "") + "does not match platform pattern " + Patterns.EMAIL_ADDRESS + ", aborting...");
            return false;
        }

        if (!Crisp.sessionLoaded) {
            Crisp.pendingUserEmail = email;
            // The signature is cached with the email, so the replay sends the same pair; a later
            // call replaces both.
            Crisp.pendingUserEmailSignature = sig;
            Crisp.log(Logger.Level.INFO, TAG, "Session is not loaded yet, caching user email" + (isDebug ? " " + email : "") + "...");
        } else if (CrispBus.getInstance().sendEmail(email, sig)) {
            Crisp.pendingUserEmail = null;
            Crisp.pendingUserEmailSignature = null;
        } else {
            Crisp.log(Logger.Level.WARN, TAG, "Failed to set user email" + (isDebug ? " " + email : "") + ". We'll retry automatically on next session loading or try again later");
        }
        return true;
    }

    /**
     * Set an email address for the current user.<br>
     * If session data is set before session is loaded they will be queued and sent as soon as session is loaded.<br>
     *
     * @param email The email to be used
     * @return true if string was valid, else false
     */
    @SuppressWarnings("unused")
    public static boolean setUserEmail(@NonNull String email) {
        return setUserEmail(email, null);
    }

    /**
     * Set a nickname for the current user.<br>
     * If session data is set before session is loaded they will be queued and sent as soon as session is loaded.<br>
     *
     * @param nickname The nickname to be used
     */
    @SuppressWarnings("WeakerAccess")
    public static void setUserNickname(@NonNull String nickname) {
        boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (!Crisp.sessionLoaded) {
            Crisp.pendingUserNickname = nickname;
            Crisp.log(Logger.Level.INFO, TAG, "Session is not loaded yet, caching user nickname" + (isDebug ? " " + nickname : "") + "...");
            return;
        }
        if (CrispBus.getInstance().updateUserName(nickname)) {
            Crisp.pendingUserNickname = null;
        } else {
            Crisp.log(Logger.Level.WARN, TAG, "Failed to set user nickname" + (isDebug ? " " + nickname : "") + ". We'll retry automatically on next session loading or try again later");
        }
    }

    /**
     * Set a phone number for the current user.<br>
     * If session data is set before session is loaded they will be queued and sent as soon as session is loaded.<br>
     *
     * @param phone The phone number to be used
     * @return true if String was valid, else false
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean setUserPhone(@NonNull String phone) {
        boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);

        // An invalid phone returns false without touching the cached value.
        if (!LabelFormatter.isPhoneValid(phone)) {
            Crisp.log(Logger.Level.WARN, Crisp.TAG, "User phone " + (isDebug ? phone + " " : "") + "does not match platform pattern " + Patterns.PHONE + ", aborting...");
            return false;
        }

        if (!Crisp.sessionLoaded) {
            Crisp.pendingUserPhone = phone;
            Crisp.log(Logger.Level.INFO, TAG, "Session is not loaded yet, caching user phone" + (isDebug ? " " + phone : "") + "...");
        } else if (CrispBus.getInstance().sendPhone(phone)) {
            Crisp.pendingUserPhone = null;
        } else {
            Crisp.log(Logger.Level.WARN, TAG, "Failed to set user phone" + (isDebug ? " " + phone : "") + ". We'll retry automatically on next session loading or try again later");
        }
        return true;
    }

    /**
     * Display a local message in the chat.<br>
     * If message is displayed before session is loaded they will be queued and sent as soon as session is loaded
     *
     * @param messageContent The message content
     */
    @SuppressWarnings("unused")
    public static void showMessage(@NonNull Content messageContent) {
        boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (!Crisp.sessionLoaded) {
            Crisp.pendingContents.add(messageContent);
            Crisp.log(Logger.Level.INFO, TAG, "Session is not loaded yet, caching local message" + (isDebug ? " " + messageContent : "") + "...");
            return;
        }
        CrispBus.getInstance().showLocalMessages(Collections.singletonList(messageContent));
    }

    /**
     * Send a push token if the session is already loaded.<br>
     *
     * @param context   Any Android context
     * @param pushToken Token that shall be used by notifications service
     */
    @SuppressWarnings("unused")
    public static void setPushToken(Context context, String pushToken) {
        // Before the session is loaded the token is dropped, not queued; setTokenID or configure
        // store one for later.
        if (Crisp.sessionLoaded) {
            CrispBus.getInstance().sendFcmToken(context, pushToken);
        }
    }

    /**
     * Set a token that shall be used by push service.<br>
     *
     * @param context Any Android context
     * @param token   Token that shall be used by notifications service
     */
    @SuppressWarnings("WeakerAccess")
    public static void setTokenID(Context context, String token) {
        SiteConfig siteConfig = SiteConfig.getInstance(context.getApplicationContext());
        // The token is stored only after configure and while no socket is connected.
        if (socketConnected || siteConfig.getWebsiteId() == null) {
            Crisp.log(Logger.Level.WARN, TAG, "Crisp.setTokenID called before Crisp.configure or while socket is already connected, ignoring...");
        } else {
            siteConfig.setPushToken(token);
        }
    }

    /**
     * Forward a received notification payload to the registered callbacks.<br>
     *
     * @param data Notification data from push service
     */
    @SuppressWarnings("unused")
    public static void receiveNotification(@NonNull Map<String, String> data) {
        notifyNotificationReceived(data);
    }

    public static void dispatchMessageSent(Message message) {
        notifyMessageSent(message);
    }

    public static void receiveMessage(@NonNull Message message) {
        notifyMessageReceived(message);
    }

    /**
     * Throwables are forwarded only when the level admits ERROR.
     */
    public static void log(String tag, Throwable throwable) {
        logError(tag, throwable);
    }

    public static void logError(String tag, Throwable throwable) {
        if (getLogLevel().isAtLeast(Logger.Level.ERROR)) {
            for (Logger logger : loggers) {
                logger.log(tag, throwable);
            }
        }
    }

    /**
     * The global level filters before any logger sees the message, so loggers never receive
     * messages below it.
     */
    public static void log(Logger.Level level, String tag, String message) {
        if (getLogLevel().isAtLeast(level)) {
            for (Logger logger : loggers) {
                logger.log(level, tag, message);
            }
        }
    }

    /**
     * Clears only queued calls. Connection and session flags, chatbox state, loggers and callbacks
     * are left as they are.
     */
    private static void clearSessionState() {
        Crisp.pendingUserAvatar = null;
        Crisp.pendingUserCompany = null;
        Crisp.pendingUserEmail = null;
        Crisp.pendingUserEmailSignature = null;
        Crisp.pendingUserNickname = null;
        Crisp.pendingUserPhone = null;
        JsonObjects.clear(Crisp.sessionData);
        Crisp.pendingSessionEvents.clear();
        Crisp.pendingSessionSegments.clear();
        pendingSegmentsReplace = false;
        Crisp.pendingContents.clear();
        Crisp.pendingHelpdeskOpen = false;
        Crisp.pendingHelpdeskArticle = null;
        Crisp.pendingBotScenario = null;
    }

    /**
     * Formats each segment in place through the ListIterator. A segment for which format throws
     * IllegalArgumentException is logged and removed, so a three-entry list with one such entry
     * comes out with two. The list must be mutable.
     */
    private static void sanitizeSegments(@NonNull List<String> segments) {
        ListIterator<String> segmentsIterator = segments.listIterator();
        while (segmentsIterator.hasNext()) {
            String segment = segmentsIterator.next();
            try {
                segmentsIterator.set(SegmentFormatter.format(segment));
            } catch (IllegalArgumentException e) {
                Crisp.logError(TAG, e);
                segmentsIterator.remove();
            }
        }
    }

    /**
     * [static] Returns {@link Context} of current application
     */
    @Nullable
    public static Context getAppContext() {
        return Crisp.appContext;
    }

    @Nullable
    public static Context getContext() {
        return getAppContext();
    }

    /**
     * Compares with equals, so an equal but distinct object counts as registered. Callers hold the
     * callbacks lock.
     */
    private static int indexOfCallback(@NonNull EventsCallback callback) {
        int i = 0;
        for (EventsCallback registeredCallback : callbacks) {
            if (callback.equals(registeredCallback)) {
                return i;
            }
            i += 1;
        }
        return -1;
    }

    private static void notifyCallbacks(@NonNull Method eventCallbackMethod) {
        notifyCallbacks(eventCallbackMethod, null);
    }

    /**
     * A null param selects the zero-argument invoke, so the one-argument notifiers must never pass
     * null. An exception thrown inside a callback arrives as InvocationTargetException; it is
     * logged at WARN and the loop moves on to the next callback.
     */
    private static void notifyCallbacks(@NonNull Method eventCallbackMethod, @Nullable Object param) {
        // The lock is held while user callbacks run. A callback that adds or removes a callback on
        // the same thread re-enters this lock; the loop walks a copy, so it changes only the list.
        synchronized (callbacks) {
            for (EventsCallback callback : new ArrayList<>(callbacks)) {
                try {
                    if (param != null) {
                        eventCallbackMethod.invoke(callback, param);
                    } else {
                        eventCallbackMethod.invoke(callback);
                    }
                } catch (IllegalAccessException | InvocationTargetException e) {
                    Crisp.log(Logger.Level.WARN, TAG, "Failed to call EventsCallback." + eventCallbackMethod.getName() + " on " + (param != null ? param.getClass().getSimpleName() : "null"));
                }
            }
        }
    }

    private static void notifySessionLoaded(@NonNull String sessionId) {
        try {
            // Looked up by name on each call. A missing method is logged at DEBUG and no callback
            // runs.
            Method method = EventsCallback.class.getMethod("onSessionLoaded", String.class);
            notifyCallbacks(method, sessionId);
        } catch (NoSuchMethodException e) {
            Crisp.log(Logger.Level.DEBUG, TAG, "EventsCallback.onSessionLoaded(String) method not found");
        }
    }

    private static void notifyChatOpened() {
        try {
            Method method = EventsCallback.class.getMethod("onChatOpened");
            notifyCallbacks(method);
        } catch (NoSuchMethodException e) {
            Crisp.log(Logger.Level.DEBUG, TAG, "EventsCallback.onChatOpened() method not found");
        }
    }

    private static void notifyChatClosed() {
        try {
            Method method = EventsCallback.class.getMethod("onChatClosed");
            notifyCallbacks(method);
        } catch (NoSuchMethodException e) {
            Crisp.log(Logger.Level.DEBUG, TAG, "EventsCallback.onChatClosed() method not found");
        }
    }

    private static void notifyMessageReceived(@NonNull Message message) {
        try {
            Method method = EventsCallback.class.getMethod("onMessageReceived", Message.class);
            notifyCallbacks(method, message);
        } catch (NoSuchMethodException e) {
            Crisp.log(Logger.Level.DEBUG, TAG, "EventsCallback.onMessageReceived(Message) method not found");
        }
    }

    private static void notifyMessageSent(@NonNull Message message) {
        try {
            Method method = EventsCallback.class.getMethod("onMessageSent", Message.class);
            notifyCallbacks(method, message);
        } catch (NoSuchMethodException e) {
            Crisp.log(Logger.Level.DEBUG, TAG, "EventsCallback.onMessageSent(Message) method not found");
        }
    }

    private static void notifyNotificationReceived(@NonNull Map<String, String> data) {
        try {
            Method method = EventsCallback.class.getMethod("onNotificationReceived", Map.class);
            notifyCallbacks(method, data);
        } catch (NoSuchMethodException e) {
            Crisp.log(Logger.Level.DEBUG, TAG, "EventsCallback.onNotificationReceived(Map) method not found");
        }
    }

}
