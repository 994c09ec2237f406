/*
 * Persists a chat client's per-website state as serialized Java objects in a DiskCache, and
 * mirrors it in memory fields that are loaded lazily or refreshed by reload(). Keys are a prefix
 * joined by '_' to a scope. The website and push token sit under bare keys; settings, token,
 * session and the notification switch sit under the lowercased website key; the message and
 * pending id lists and the permission status sit under the session id; and each message sits under
 * its own fingerprint. Most writers commit to the cache first and change the memory field only
 * after the commit succeeds. getInstance(Context) builds the single instance, which opens the
 * cache, migrates old unscoped entries and calls reload(); session-scoped reads and writes need a
 * loaded session. The memory message list stays sorted by timestamp and index-aligned with
 * messageIds, as the pending list is with pendingIds, and most public methods synchronize on the
 * instance.
 */
package im.crisp.client.internal.cache;

import editor.CacheEditor;

import android.content.Context;

import exceptions.CacheException;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.notification.CrispNotificationClient.PermissionStatus;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.content.FileMessage;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.data.UserInfo;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.utils.DateUtils;
import im.crisp.client.internal.utils.ClientInfo;
import im.crisp.client.internal.utils.SafeObjectInputStream;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeMap;

import diskcache.CacheSnapshot;
import diskcache.DiskCache;

import static im.crisp.client.external.Logger.Level.DEBUG;
import static im.crisp.client.external.Logger.Level.ERROR;
import static im.crisp.client.external.Logger.Level.INFO;
import static im.crisp.client.external.Logger.Level.WARN;

public final class SiteConfig {

    /**
     * Appended to the canonical path of the app's cache directory, so every entry lives in that
     * subdirectory of it.
     */
    private static final String CACHE_DIR = "/im.crisp.client/cache/data";
    private static final int MAX_UPLOAD_SIZE = 10 * 1024 * 1024; // 10MB
    private static final int VERSION = 2;

    /**
     * Joins a key prefix to its scope: website "MySite" gives the settings key "settings_mysite",
     * and fingerprint 42 gives the message key "message_42".
     */
    private static final char KEY_SEPARATOR = '_';
    private static final String UPLOAD_KEY = "upload";

    //region Static settings key prefix

    private static final String WEBSITE_KEY = "website";
    /**
     * The bare "settings" key is only read, by readStoredSettings during migration; current
     * settings are kept under this prefix plus the website key.
     */
    private static final String SETTINGS_KEY = "settings";

    // endregion

    //region Dynamic case-specific key prefix

    private static final String SESSION_KEY = "session";
    /**
     * Token and session entries are scoped by the lowercased website key; the bare session key is
     * only read, by readStoredSession.
     */
    private static final String TOKEN_KEY = "token";

    // endregion

    //region Push notifications settings keys

    private static final String NOTIFICATION_ENABLED_KEY = "notification_enabled";
    /**
     * Scoped by session id, so each session keeps its own permission status.
     */
    private static final String NOTIFICATION_STATUS_KEY = "notification_status";
    /**
     * Stored under this bare key, so one push token is shared by every website.
     */
    private static final String NOTIFICATION_TOKEN_KEY = "notification_token";

    // endregion

    //region Message-related keys

    private static final String MESSAGES_KEY = "messages";
    /**
     * Scoped by session id; holds the fingerprints of messages that were added while not
     * displayable.
     */
    private static final String MESSAGES_PENDING_KEY = "messages_pending";
    /**
     * Each message is stored on its own under its fingerprint, while the session lists hold only
     * the fingerprints that point at these entries.
     */
    private static final String MESSAGE_KEY = "message";

    // endregion

    //region Memory cached fields

    private SettingsEvent settings;
    /**
     * The website id exactly as given; setWebsite compares against it case-sensitively.
     */
    private String website;
    /**
     * The website id lowercased with Locale.ROOT and used as the scope of website keys, so "Site"
     * and "site" share the same entries.
     */
    private String websiteKey;
    /**
     * Null when nothing is stored for the website; reload() then empties all session-scoped lists
     * instead of reading them.
     */
    private SessionJoinedEvent session;
    /**
     * Sorted by timestamp, and entry i belongs to messageIds entry i; findMessage, replaceMessage
     * and deleteMessage all turn a fingerprint into an index in messageIds and use that index
     * here.
     */
    private ArrayList<ChatMessage> messages;
    private ArrayList<ChatMessage> pendingMessages;
    /**
     * Memory copy of the list stored under messages_<sessionId>; ids whose message file could not
     * be read are dropped from this copy but stay in the stored list.
     */
    private ArrayList<Long> messageIds;
    /**
     * Kept in the same order as pendingMessages, so resolveMessage can remove a single index from
     * both.
     */
    private ArrayList<Long> pendingIds;
    private String token;
    /**
     * Boxed so that null can mean not loaded or not stored; while it is null, each read goes back
     * to the cache.
     */
    private Boolean notificationEnabled;
    private String notificationToken;
    private PermissionStatus permissionStatus;
    /**
     * Id of the one upload tracked at a time; setUpload refuses another while it is set, and
     * clearUpload removes its entry.
     */
    private String uploadId = null;

    // endregion

    private static SiteConfig instance;

    /**
     * Opened in the constructor and left null if that threw.
     */
    private DiskCache cache;

    private SiteConfig(Context context) {
        File cacheDir = context.getCacheDir();

        try {
            // getCanonicalPath can throw IOException; it is caught below and logged, so the
            // instance is still built, with the cache unopened and nothing loaded.
            String cachePath = cacheDir.getCanonicalPath() + CACHE_DIR;
            this.cache = DiskCache.open(new File(cachePath));

            // If no website entry is stored but an old unscoped settings entry exists, the website
            // is migrated from it. The reload below then reads what was migrated, the session's
            // messages too, and leaves empty lists where the website could not be written.
            if (getWebsite() == null) {
                SettingsEvent oldSettings = readStoredSettings();

                if (oldSettings != null) {
                    initFromSettings(oldSettings);
                }
            }

            // setWebsite already ran reload() during migration, but that was before the settings
            // and the session were moved, so this second pass is what loads them.
            reload();
        } catch (IOException e) {
            Crisp.log("Crisp", e);
        }
    }

    /**
     * Order matters here. Website-scoped loads read websiteKey, and the session must be loaded
     * before loadPermissionStatus and loadMessageIds, which read its id. loadMessageIds in turn
     * loads the messages, the pending ids and the pending messages.
     */
    private void reload() {
        // Load notification settings
        loadNotificationEnabled(true);
        loadNotificationToken(true);

        // Load website-based settings
        loadSettings(true);
        loadToken(true);

        // Clear or load session if available
        SessionJoinedEvent session = loadSession(true);

        if (session != null) {
            loadPermissionStatus(true);
            loadMessageIds(true);
        } else {
            // Without a session nothing session-scoped can be read, so empty lists stand in;
            // hasMessageId, getMessages and similar readers then see empty lists instead of null.
            this.permissionStatus = null;
            this.messageIds = new ArrayList<>(0);
            this.messages = new ArrayList<>(0);
            this.pendingIds = new ArrayList<>(0);
            this.pendingMessages = new ArrayList<>(0);
        }

        // Forgets an upload tracked before the reload and removes its entry; when uploadId is
        // null, as on the first reload, this returns at once.
        clearUpload();
    }

    /**
     * Called only by resetSession, with a session loaded. Returns true at once, without touching
     * the cache, when both memory lists are empty.
     */
    private boolean clearSessionMessages() {
        if (this.messages.isEmpty() && this.pendingMessages.isEmpty()) {
            return true;
        }

        // Copied now because clearMessageIds and clearPendingMessages replace these lists with
        // empty ones.
        ArrayList<Long> fingerprintsToUnlink = new ArrayList<>(this.messageIds);
        ArrayList<Long> fingerprintsOfPending = new ArrayList<>(this.pendingIds);

        // The && skips the pending list when the message id list fails to clear. Message files are
        // removed only once both lists are gone from the cache, so no stored list is left pointing
        // at a removed file.
        boolean success = this.clearMessageIds() && this.clearPendingMessages();

        // Remove messages files from cache
        if (success) {
            this.messages = new ArrayList<>(0);

            for (long fingerprint : fingerprintsToUnlink) {
                this.deleteMessageFile(fingerprint);
            }

            this.pendingMessages = new ArrayList<>(0);

            for (long fingerprint : fingerprintsOfPending) {
                this.deleteMessageFile(fingerprint);
            }
        }

        return success;
    }

    /**
     * Judged from the memory field: with no status loaded it returns true and leaves the cache as
     * it is. Needs a session, whose id scopes the key.
     */
    private boolean clearPermissionStatus() {
        if (this.permissionStatus == null) return true;

        try {
            String sessionId = this.session.getSessionId();

            boolean success = this.cache.remove(NOTIFICATION_STATUS_KEY + KEY_SEPARATOR + sessionId);

            if (success) {
                this.permissionStatus = null;
                return true;
            } else {
                boolean isDebug = Crisp.getLogger().isAtLeast(DEBUG);

                Crisp.log(
                        ERROR,
                        "Crisp",
                        "An unknown error occurred while trying to clear notifications permissions of session "
                                + (isDebug ? sessionId + " " : "")
                                + "for website"
                                + (isDebug ? " " + this.websiteKey : "")
                );

                return false;
            }
        } catch (IOException e) {
            Crisp.log("Crisp", e);

            return false;
        }
    }

    /**
     * Same shape as clearPermissionStatus. An empty memory pendingIds counts as nothing to clear;
     * otherwise the session's stored list is removed, and memory is emptied only on success.
     */
    private boolean clearPendingMessages() {
        if (this.pendingIds.isEmpty()) return true;

        try {
            String sessionId = this.session.getSessionId();

            boolean success = this.cache.remove(MESSAGES_PENDING_KEY + KEY_SEPARATOR + sessionId);

            if (success) {
                this.pendingIds = new ArrayList<>(0);
                return true;
            } else {
                boolean isDebug = Crisp.getLogger().isAtLeast(DEBUG);

                Crisp.log(
                        ERROR,
                        "Crisp",
                        "An unknown error occurred while trying to clear pending messages of session "
                                + (isDebug ? sessionId + " " : "")
                                + "for website"
                                + (isDebug ? " " + this.websiteKey : "")
                );

                return false;
            }
        } catch (IOException e) {
            Crisp.log("Crisp", e);

            return false;
        }
    }

    /**
     * Writes the switch under notification_enabled_<websiteKey>. The memory field is left to
     * setNotificationEnabled, which sets it only when this returns true.
     */
    private boolean storeNotificationEnabled(boolean enabled) {
        boolean isDebug = Crisp.getLogger().isAtLeast(DEBUG);

        try {
            String key = NOTIFICATION_ENABLED_KEY + KEY_SEPARATOR + this.websiteKey;
            CacheEditor cacheEditor = this.cache.edit(key);

            // A null editor is treated as another edit of this key being in progress, and nothing
            // is written.
            if (cacheEditor == null) {
                Crisp.log(
                        ERROR,
                        "Crisp",
                        "Unable to " + (enabled ? "enable" : "disable") + " notifications"
                                + " for website" + (isDebug ? " " + this.websiteKey : "")
                                + ", another cache edit is in progress..."
                );

                return false;
            }

            ObjectOutputStream oos = new ObjectOutputStream(cacheEditor.newOutputStream());

            oos.writeObject(enabled);

            // Closing flushes the ObjectOutputStream's buffered bytes into the editor's stream, so
            // it has to come before commit; every writer below follows the same close-then-commit
            // order.
            oos.close();

            cacheEditor.commit();

            return true;
        } catch (IOException e) {
            Crisp.log("Crisp", e);

            return false;
        }
    }

    private ArrayList<Long> getPendingIds() {
        return loadPendingIds(false);
    }

    /**
     * Scans a copy of the message list and stops at the first message from the user; returns false
     * when the list is empty.
     */
    public synchronized boolean hasMessagesFromUser() {
        for (ChatMessage message : new ArrayList<>(this.messages)) {
            if (message.isFromUser()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Inserts a message at its timestamp position and marks streak boundaries. It then persists
     * the message file, the id list and, for a non-displayable message, the pending list, and only
     * after that updates memory. Returns false for a fingerprint that is already known or for any
     * failed write.
     */
    public synchronized boolean addMessage(ChatMessage message) {
        boolean isDebug = Crisp.getLogger().isAtLeast(DEBUG);

        long fingerprint = message.getFingerprint();

        // Checks if the message already exists to prevent overwriting it
        if (this.hasMessageId(fingerprint)) {
            Crisp.log(
                    ERROR,
                    "Crisp",
                    "Message " + (isDebug ? fingerprint + " " : "") + "already exits, abort adding..."
            );
            return false;
        }

        ArrayList<ChatMessage> updatedMessages = new ArrayList<>(this.messages);

        updatedMessages.add(message);
        // Sorting a copy finds the position without touching memory, and the stable sort keeps
        // equal timestamps in their earlier order. Example: timestamps 10, 20 and 30 plus a new
        // message at 25 sort to 10, 20, 25, 30, so idx is 2 and the message at 20 is the previous
        // one.
        Collections.sort(updatedMessages, SiteConfig::compareMessages);

        int idx = updatedMessages.indexOf(message);
        UserInfo from = message.getUser();
        boolean isDisplayable = message.isDisplayable();
        ChatMessage previousMessage = null;
        boolean insertedInStreak = false;

        // Streak grouping is skipped for this reserved fingerprint
        if (fingerprint != ChatMessage.TYPING_FINGERPRINT) {
            // Streaks compare user ids with Objects.equals, so two null ids count as the same
            // sender.
            String fromId = from.getUserId();

            if (idx > 0) {
                previousMessage = updatedMessages.get(idx - 1);
            }

            UserInfo fromPrevious = previousMessage != null ? previousMessage.getUser() : null;
            String fromPreviousId = fromPrevious != null ? fromPrevious.getUserId() : null;

            if (previousMessage != null && Objects.equals(fromId, fromPreviousId)) {
                previousMessage.setLastMessageStreak(false);

                // The previous message is no longer last in its streak, so it is re-saved at once.
                // insertedInStreak records whether that worked, and the previous message is
                // dispatched only after the new message has been stored as well.
                insertedInStreak = replaceMessage(previousMessage, false);
            } else {
                message.setFirstMessageStreak(true);
            }
        }

        // The writes go in this order: the file, then the id list with the fingerprint at idx,
        // then the pending list. A displayable message short-circuits the pending step, and a
        // failure at any step leaves memory untouched.
        if (saveMessage(message)
                && insertMessageId(fingerprint, idx)
                && (isDisplayable || addPendingId(fingerprint))
        ) {
            // Inserted at idx in both messageIds and messages, which keeps the two lists aligned.
            this.messageIds.add(idx, fingerprint);

            if (!isDisplayable) {
                this.pendingIds.add(fingerprint);
                // Pending entries are appended, matching the order in which addPendingId stored
                // them.
                this.pendingMessages.add(message);
            }

            this.messages.add(idx, message);

            if (insertedInStreak) {
                CrispBus.getInstance().dispatchMessage(previousMessage);
            }

            return true;
        }

        return false;
    }

    /**
     * Marks each known message read and re-saves it. A message from the user also gets the read
     * mark, which is then taken off every earlier user message, so only the newest read user
     * message shows it. Unknown fingerprints are skipped, and the result is false if any re-save
     * failed.
     */
    public synchronized boolean markMessagesRead(List<Long> fingerprints) {
        boolean allMarked = true;

        for (Long fingerprint : fingerprints) {
            ChatMessage message = this.findMessage(fingerprint);

            if (message != null) {
                boolean isDisplayReadMark = message.isFromUser();

                message.setRead(true);
                message.setDisplayReadMark(isDisplayReadMark);

                // A failed save counts against the result, but the remaining fingerprints are
                // still handled.
                if (!this.replaceMessage(message, false)) {
                    allMarked = false;

                    continue;
                }

                if (isDisplayReadMark) {
                    int idx = this.messageIds.indexOf(fingerprint);
                    // Takes the messages before this one. Example: if user messages at indexes 1
                    // and 4 both show the mark and index 6 is now read, the reversed walk reaches
                    // 4 and then 1, and both lose the mark.
                    ArrayList<ChatMessage> stopIdx = new ArrayList<>(this.messages.subList(0, idx));

                    Collections.reverse(stopIdx);

                    ArrayList<ChatMessage> updatedMessages = new ArrayList<>(0);

                    for (ChatMessage m : stopIdx) {
                        if (m.isFromUser() && m.isDisplayReadMark()) {
                            m.setDisplayReadMark(false);

                            updatedMessages.add(m);
                        }
                    }

                    for (ChatMessage m : updatedMessages) {
                        if (this.replaceMessage(m, false)) {
                            // Only messages whose change was persisted are dispatched; the message
                            // marked read in this pass is not dispatched here.
                            CrispBus.getInstance().dispatchMessage(m);
                        }
                    }
                }
            }
        }

        return allMarked;
    }

    /**
     * A null token removes the stored one; any other value is written under token_<websiteKey>.
     * The memory field changes only after the cache step succeeds, and the token appears in logs
     * only at debug level.
     */
    public synchronized boolean setToken(String token) {
        boolean isDebug = Crisp.getLogger().isAtLeast(DEBUG);

        try {
            if (token == null) {
                // The cache entry is removed only when a token is held in memory; with none held,
                // the reset just logs and returns true.
                if (this.token != null && !cache.remove(TOKEN_KEY + KEY_SEPARATOR + this.websiteKey)) {
                    Crisp.log(
                            ERROR,
                            "Crisp",
                            "An unknown error has occurred while trying to reset Crisp token for website"
                                    + (isDebug ? " " + this.websiteKey : "")
                    );

                    return false;
                }

                this.token = null;

                Crisp.log(
                        INFO,
                        "Crisp",
                        "Crisp token has been reset for website" + (isDebug ? " " + this.websiteKey : "")
                );

                return true;
            }

            String key = TOKEN_KEY + KEY_SEPARATOR + this.websiteKey;
            CacheEditor cacheEditor = this.cache.edit(key);

            if (cacheEditor == null) {
                Crisp.log(
                        ERROR,
                        "Crisp",
                        "Unable to set Crisp token " + (isDebug ? token + " " : "")
                                + "for website" + (isDebug ? " " + this.websiteKey : "")
                                + ", another cache edit is in progress..."
                );

                return false;
            }

            ObjectOutputStream oos = new ObjectOutputStream(cacheEditor.newOutputStream());

            oos.writeObject(token);

            oos.close();

            cacheEditor.commit();

            this.token = token;

            Crisp.log(
                    INFO,
                    "Crisp",
                    "Crisp token " + (isDebug ? token + " " : "")
                            + "has been set for website" + (isDebug ? " " + this.websiteKey : "")
            );

            return true;
        } catch (IOException e) {
            Crisp.log("Crisp", e);

            return false;
        }
    }

    /**
     * Removes the session and everything tied to it. Returns true at once when no session is held.
     */
    public synchronized boolean resetSession() {
        boolean isDebug = Crisp.getLogger().isAtLeast(DEBUG);

        if (this.session == null) {
            Crisp.log(
                    WARN,
                    "Crisp",
                    "Session has already been reset for website"
                            + (isDebug ? " " + this.websiteKey : "") + ", ignoring..."
            );

            return true;
        }

        try {
            // The steps run in order and stop at the first failure through &&, so steps already
            // done stay done after a later one fails. The session field is cleared only when all
            // four succeed, and a remove that throws is caught below.
            boolean success = this.clearSessionMessages();
            success = success && this.clearUpload();
            success = success && this.clearPermissionStatus();
            success = success && this.cache.remove(SESSION_KEY + KEY_SEPARATOR + this.websiteKey);

            if (success) {
                session = null;

                Crisp.log(
                        INFO,
                        "Crisp",
                        "Session reset for website" + (isDebug ? " " + this.websiteKey : "")
                );

                return true;
            } else {
                Crisp.log(
                        ERROR,
                        "Crisp",
                        "An unknown error occurred while trying to reset session for website"
                                + (isDebug ? " " + this.websiteKey : "")
                );

                return false;
            }
        } catch (IOException e) {
            Crisp.log("Crisp", e);

            return false;
        }
    }

    /**
     * Rebuilds from pendingIds, which must already be loaded, when nothing is held or on reload.
     * Ids whose message file is missing or unreadable are dropped from the memory id list so both
     * lists stay aligned; the stored list still keeps them.
     */
    public synchronized ArrayList<ChatMessage> loadPendingMessages(boolean reload) {
        if (this.pendingMessages == null || reload) {
            this.pendingMessages = new ArrayList<>(this.pendingIds.size());
            ListIterator<Long> it = this.pendingIds.listIterator();

            while (it.hasNext()) {
                long id = it.next();
                ChatMessage message = loadMessage(id);

                if (message != null) {
                    this.pendingMessages.add(message);
                } else {
                    it.remove();
                }
            }
        }

        return this.pendingMessages;
    }

    /**
     * Reads session_<websiteKey> when nothing is held or on reload. A missing entry is logged at
     * WARN, and any read failure is logged; both leave the session null.
     */
    public synchronized SessionJoinedEvent loadSession(boolean reload) {
        if (session == null || reload) {
            String key = SESSION_KEY + KEY_SEPARATOR + this.websiteKey;

            try {
                CacheSnapshot snapshot = this.cache.get(key);

                if (snapshot == null) {
                    boolean isDebug = Crisp.getLogger().isAtLeast(DEBUG);

                    Crisp.log(WARN, "Crisp", "Session not found for website" + (isDebug ? " " + this.websiteKey : ""));

                    session = null;
                } else {
                    // The entry's value is read from its first stream, as in every other reader
                    // here.
                    ObjectInputStream ois = new SafeObjectInputStream(snapshot.streams[0]);
                    this.session = (SessionJoinedEvent) ois.readObject();
                }
            } catch (IOException | ClassNotFoundException | CacheException e) {
                Crisp.log("Crisp", e);
                session = null;
            }
        }

        return session;
    }

    /**
     * Follows the same pattern as loadSession for settings_<websiteKey>, but with no warning when
     * nothing is stored.
     */
    public synchronized SettingsEvent loadSettings(boolean reload) {
        if (this.settings == null || reload) {
            String key = SETTINGS_KEY + KEY_SEPARATOR + this.websiteKey;

            try {
                CacheSnapshot snapshot = this.cache.get(key);

                if (snapshot == null) {
                    this.settings = null;
                } else {
                    ObjectInputStream ois = new SafeObjectInputStream(snapshot.streams[0]);
                    this.settings = (SettingsEvent) ois.readObject();
                }
            } catch (IOException | ClassNotFoundException | CacheException e) {
                Crisp.log("Crisp", e);
                this.settings = null;
            }
        }

        return this.settings;
    }

    /**
     * Without reload, the cache is read only while no token is held, so an absent token is looked
     * up again on each call.
     */
    public synchronized String loadToken(boolean reload) {
        if (this.token == null || reload) {
            try {
                String key = TOKEN_KEY + KEY_SEPARATOR + this.websiteKey;
                CacheSnapshot snapshot = this.cache.get(key);

                if (snapshot == null) {
                    token = null;
                } else {
                    ObjectInputStream ois = new ObjectInputStream(snapshot.streams[0]);
                    this.token = (String) ois.readObject();
                }
            } catch (IOException | ClassNotFoundException e) {
                Crisp.log("Crisp", e);

                token = null;
            }
        }

        return this.token;
    }

    /**
     * Returns the memory list itself; getMessagesByDate and getReadyFiles copy it before
     * iterating.
     */
    public synchronized ArrayList<ChatMessage> getMessages() {
        return loadMessages(false);
    }

    /**
     * Groups the timestamp-ordered messages into runs of the same day, each keyed by the timestamp
     * of its first message. Example: messages at Monday 09:00, Monday 15:00 and Tuesday 08:00 give
     * two entries, keyed Monday 09:00 and Tuesday 08:00. An empty list gives an empty map.
     */
    public TreeMap<Date, ArrayList<ChatMessage>> getMessagesByDate() {
        TreeMap<Date, ArrayList<ChatMessage>> arrayByDate = new TreeMap<>();
        ArrayList<ChatMessage> messages = new ArrayList<>(getMessages());
        Date current = null;
        ArrayList<ChatMessage> sorted = null;

        for (ChatMessage message : messages) {
            Date timestamp = message.getTimestamp();

            if (current == null) {
                // The first message opens the first group.
                sorted = new ArrayList<>(Collections.singletonList(message));
            } else if (DateUtils.isSameDay(current, timestamp)) {
                // Same day as the group's first message: current is left unchanged, so later
                // messages are still compared with that first timestamp.
                sorted.add(message);

                continue;
            } else {
                // A new day closes the running group under its first timestamp and opens another.
                arrayByDate.put(current, sorted);
                sorted = new ArrayList<>(Collections.singletonList(message));
            }

            current = timestamp;
        }

        // The last group is never closed inside the loop, so it is added here.
        if (current != null && !arrayByDate.containsKey(current)) {
            arrayByDate.put(current, sorted);
        }

        return arrayByDate;
    }

    public synchronized String getNotificationToken() {
        return loadNotificationToken(false);
    }

    public synchronized PermissionStatus getPermissionStatus() {
        return loadPermissionStatus(false);
    }

    public synchronized ArrayList<ChatMessage> getPendingMessages() {
        return loadPendingMessages(false);
    }

    /**
     * Reads upload_<uploadId> on every call and returns a freshly deserialized object, so changes
     * to it are kept only if it is saved again, as setUploadUrl does. A missing or unreadable
     * entry makes it forget uploadId and return null.
     */
    public synchronized BucketUrlUploadGenerateEvent getUpload() {
        if (uploadId == null) return null;

        try {
            String key = UPLOAD_KEY + KEY_SEPARATOR + uploadId;
            CacheSnapshot snapshot = this.cache.get(key);

            if (snapshot == null) {
                uploadId = null;

                return null;
            }
            ObjectInputStream ois = new SafeObjectInputStream(snapshot.streams[0]);
            return (BucketUrlUploadGenerateEvent) ois.readObject();
        } catch (IOException | ClassNotFoundException | CacheException e) {
            Crisp.log("Crisp", e);

            uploadId = null;

            return null;
        }
    }

    public synchronized SessionJoinedEvent getSession() {
        return loadSession(false);
    }

    /**
     * Reads the bare session key, not the website-scoped one; initFromSettings uses it to move an
     * old session under the website key.
     */
    public synchronized SessionJoinedEvent readStoredSession() {
        try {
            String key = SESSION_KEY;
            CacheSnapshot snapshot = this.cache.get(key);

            if (snapshot == null) {
                return null;
            }
            ObjectInputStream ois = new SafeObjectInputStream(snapshot.streams[0]);
            return (SessionJoinedEvent) ois.readObject();
        } catch (IOException | ClassNotFoundException | CacheException e) {
            Crisp.log("Crisp", e);

            return null;
        }
    }

    public synchronized SettingsEvent getSettings() {
        return loadSettings(false);
    }

    /**
     * Reads the bare settings key; the constructor calls it only when no website is stored.
     */
    public synchronized SettingsEvent readStoredSettings() {
        try {
            String key = SETTINGS_KEY;
            CacheSnapshot snapshot = this.cache.get(key);

            if (snapshot == null) {
                return null;
            }
            ObjectInputStream ois = new SafeObjectInputStream(snapshot.streams[0]);
            return (SettingsEvent) ois.readObject();
        } catch (IOException | ClassNotFoundException | CacheException e) {
            Crisp.log("Crisp", e);

            return null;
        }
    }

    public synchronized String getToken() {
        return loadToken(false);
    }

    public synchronized String getWebsiteId() {
        return getWebsite();
    }

    /**
     * Reads the bare website key while no website is held, and sets websiteKey along with it.
     * After a miss or a failure both stay null, and the next call reads again.
     */
    public synchronized String getWebsite() {
        if (this.website == null) {
            try {
                String key = WEBSITE_KEY;
                CacheSnapshot snapshot = this.cache.get(key);

                if (snapshot == null) {
                    this.website = null;
                    this.websiteKey = null;
                } else {
                    ObjectInputStream ois = new ObjectInputStream(snapshot.streams[0]);
                    String storedWebsite = (String) ois.readObject();

                    // The key is derived here, so every later website-scoped key uses the
                    // lowercased form.
                    this.websiteKey = storedWebsite.toLowerCase(Locale.ROOT);
                    this.website = storedWebsite;
                }
            } catch (IOException | ClassNotFoundException e) {
                Crisp.log("Crisp", e);
                this.website = null;
                this.websiteKey = null;
            }
        }

        return this.website;
    }

    public synchronized boolean hasUnsentMessages() {
        for (ChatMessage message : new ArrayList<>(this.messages)) {
            // The visitor's own messages are the non-displayable ones, kept pending until sent.
            // Transient messages are never counted as unsent.
            if (!message.isDisplayable() && !ClientInfo.isTransient(message)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first message, in timestamp order, that is not the CONTACT_FINGERPRINT entry and
     * whose content reports ready; returns null if there is none.
     */
    public synchronized ChatMessage findFirstDeliverable() {
        for (ChatMessage message : new ArrayList<>(this.messages)) {
            if (message.getFingerprint() != ChatMessage.CONTACT_FINGERPRINT
                    && message.getContent().isReady()) {
                return message;
            }
        }

        return null;
    }

    private boolean deleteMessageFile(long id) {
        try {
            return this.cache.remove(MESSAGE_KEY + KEY_SEPARATOR + id);
        } catch (IOException e) {
            Crisp.log("Crisp", e);

            return false;
        }
    }

    /**
     * Collects, in order, the messages whose origin type is LOCAL and that ClientInfo.isTransient
     * does not flag.
     */
    public synchronized List<ChatMessage> getLocalMessages() {
        ArrayList<ChatMessage> messages = new ArrayList<>(this.messages);
        ArrayList<ChatMessage> localMessages = new ArrayList<>(messages.size());

        for (ChatMessage m : messages) {
            if (m.getOrigin().getType() == ChatMessage.MessageOrigin.OriginType.LOCAL
                    && !ClientInfo.isTransient(m)) {
                localMessages.add(m);
            }
        }

        return localMessages;
    }

    /**
     * Null until getInstance(Context) has run once.
     */
    public static SiteConfig getCurrent() {
        return instance;
    }

    /**
     * Removes a fingerprint from a copy of pendingIds and stores the copy; updating the memory
     * lists is left to the caller. Returns false when the id is not pending or the save fails.
     */
    private boolean removePendingMessage(long id) {
        ArrayList<Long> updatedPendingIds = new ArrayList<>(this.pendingIds);
        // A long cannot narrow to int implicitly, so this calls remove(Object) on the boxed value
        // and removes by value, not by index.
        boolean isRemoved = updatedPendingIds.remove(id);

        if (isRemoved) {
            boolean saved = this.savePendingIds(updatedPendingIds);

            if (saved) {
                return true;
            }
        }

        return false;
    }

    public synchronized ChatMessage getMessage(long fingerprint) {
        return this.findMessage(fingerprint);
    }

    /**
     * Needs a session, whose id scopes messages_<sessionId>. A missing entry or a read failure
     * gives an empty list.
     */
    private ArrayList<Long> loadMessageIds(boolean reload) {
        if (this.messageIds == null || reload) {
            String key = MESSAGES_KEY + KEY_SEPARATOR + this.session.getSessionId();
            try {
                CacheSnapshot snapshot = this.cache.get(key);

                if (snapshot == null) {
                    this.messageIds = new ArrayList<>(0);
                } else {
                    ObjectInputStream ois = new ObjectInputStream(snapshot.streams[0]);
                    @SuppressWarnings("unchecked")
                    List<Long> messageIds = (List<Long>) ois.readObject();

                    this.messageIds = new ArrayList<>(messageIds);
                }
            } catch (IOException | ClassNotFoundException e) {
                Crisp.log("Crisp", e);
                this.messageIds = new ArrayList<>(0);
            }

            // Must follow the id read, because loadMessages builds the message list from
            // messageIds; loadPendingIds then loads the pending ids and their messages. Both run
            // only when the ids were just read.
            loadMessages(reload);
            loadPendingIds(reload);
        }

        return this.messageIds;
    }

    /**
     * Not synchronized itself; it works on a copy of the list from getMessages. Each message that
     * reports a ready file adds its content as a FileMessage, in message order.
     */
    public ArrayList<FileMessage> getReadyFiles() {
        ArrayList<ChatMessage> messages = new ArrayList<>(getMessages());
        ArrayList<FileMessage> readyFiles = new ArrayList<>(messages.size());

        for (ChatMessage m : messages) {
            if (m.hasReadyFile()) {
                readyFiles.add((FileMessage) m.getContent());
            }
        }

        return readyFiles;
    }

    /**
     * Uses the same copy-then-save pattern as removePendingMessage, here for the stored message id
     * list; memory is updated by deleteMessage.
     */
    private boolean removeMessageId(long id) {
        ArrayList<Long> updatedMessageIds = new ArrayList<>(this.messageIds);
        boolean isRemoved = updatedMessageIds.remove(id);

        if (isRemoved) {
            boolean saved = this.saveMessageIds(updatedMessageIds);

            if (saved) {
                return true;
            }
        }

        return false;
    }

    /**
     * Writes under the bare notification_token key, so the token is not tied to a website; a null
     * token is written as a null object.
     */
    private boolean writeNotificationToken(String notificationToken) {
        try {
            String key = NOTIFICATION_TOKEN_KEY;
            CacheEditor cacheEditor = this.cache.edit(key);

            if (cacheEditor == null) {
                return false;
            }

            ObjectOutputStream oos = new ObjectOutputStream(cacheEditor.newOutputStream());

            oos.writeObject(notificationToken);

            oos.close();

            cacheEditor.commit();

            return true;
        } catch (IOException e) {
            Crisp.log("Crisp", e);

            return false;
        }
    }

    /**
     * Writes only the bare website key; setWebsite updates the memory fields and reloads.
     */
    private boolean writeWebsite(String website) {
        try {
            String key = WEBSITE_KEY;
            CacheEditor cacheEditor = this.cache.edit(key);

            if (cacheEditor == null) {
                return false;
            }

            ObjectOutputStream oos = new ObjectOutputStream(cacheEditor.newOutputStream());

            oos.writeObject(website);

            oos.close();

            cacheEditor.commit();

            return true;
        } catch (IOException e) {
            Crisp.log("Crisp", e);

            return false;
        }
    }

    private ArrayList<Long> getMessageIds() {
        return loadMessageIds(false);
    }

    /**
     * Rebuilds from messageIds, which must already be loaded, when nothing is held or on reload.
     * Ids whose file is missing or unreadable are removed from the memory messageIds through the
     * iterator, which keeps both lists aligned.
     */
    public synchronized ArrayList<ChatMessage> loadMessages(boolean reload) {
        if (this.messages == null || reload) {
            this.messages = new ArrayList<>(this.messageIds.size());
            ListIterator<Long> it = this.messageIds.listIterator();

            while (it.hasNext()) {
                long id = it.next();
                ChatMessage message = loadMessage(id);

                if (message != null) {
                    this.messages.add(message);
                } else {
                    it.remove();
                }
            }
        }

        return this.messages;
    }

    public synchronized String loadNotificationToken(boolean reload) {
        if (this.notificationToken == null || reload) {
            try {
                String key = NOTIFICATION_TOKEN_KEY;
                CacheSnapshot snapshot = this.cache.get(key);

                if (snapshot == null) {
                    this.notificationToken = null;
                } else {
                    ObjectInputStream ois = new ObjectInputStream(snapshot.streams[0]);
                    this.notificationToken = (String) ois.readObject();
                }
            } catch (IOException | ClassNotFoundException e) {
                Crisp.log("Crisp", e);
                this.notificationToken = null;
            }
        }

        return this.notificationToken;
    }

    /**
     * Uses the fingerprint's index in messageIds to pick from messages, relying on the two lists
     * being aligned; returns null for an unknown fingerprint.
     */
    private ChatMessage findMessage(long id) {
        if (!hasMessageId(id)) return null;

        int idx = this.messageIds.indexOf(id);

        return this.messages.get(idx);
    }

    /**
     * Writes the token first, then updates memory and logs only on success; the token appears in
     * the log only at debug level.
     */
    public synchronized boolean setNotificationToken(String notificationToken) {
        boolean isSaved = this.writeNotificationToken(notificationToken);

        if (isSaved) {
            this.notificationToken = notificationToken;

            boolean isDebug = Crisp.getLogger().isAtLeast(DEBUG);

            Crisp.log(
                    INFO,
                    "Crisp",
                    "Notification token " + (isDebug ? notificationToken + " " : "")
                            + "saved"
            );

            return true;
        }

        return false;
    }

    public synchronized boolean setNotificationEnabled(boolean enabled) {
        boolean isSaved = this.storeNotificationEnabled(enabled);

        if (isSaved) {
            this.notificationEnabled = enabled;

            return true;
        } else {
            return false;
        }
    }

    /**
     * Needs a session, since savePermissionStatus scopes its key by the session id.
     */
    public synchronized boolean setPermissionStatus(PermissionStatus permissionStatus) {
        boolean isSaved = this.savePermissionStatus(permissionStatus);

        if (isSaved) {
            this.permissionStatus = permissionStatus;

            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes settings_<websiteKey>, so websiteKey must be set first; memory is replaced only after
     * the commit.
     */
    public synchronized boolean setSettings(SettingsEvent settings) {
        try {
            String key = SETTINGS_KEY + KEY_SEPARATOR + this.websiteKey;
            CacheEditor cacheEditor = this.cache.edit(key);

            if (cacheEditor == null) {
                return false;
            }

            ObjectOutputStream oos = new ObjectOutputStream(cacheEditor.newOutputStream());

            oos.writeObject(settings);

            oos.close();

            cacheEditor.commit();

            this.settings = settings;

            return true;
        } catch (IOException e) {
            Crisp.log("Crisp", e);

            return false;
        }
    }

    /**
     * Reads message_<fingerprint>. A missing entry or any read failure gives null, which the list
     * loaders treat as a message to drop.
     */
    private ChatMessage loadMessage(long id) {
        try {
            String key = MESSAGE_KEY + KEY_SEPARATOR + id;
            CacheSnapshot snapshot = this.cache.get(key);

            if (snapshot == null) {
                return null;
            }
            ObjectInputStream ois = new SafeObjectInputStream(snapshot.streams[0]);
            return (ChatMessage) ois.readObject();
        } catch (IOException | ClassNotFoundException | CacheException e) {
            Crisp.log("Crisp", e);

            return null;
        }
    }

    /**
     * Puts the website argument into the key as given, with no lowercasing, and returns null when
     * nothing is stored or reading fails. Not synchronized, and leaves memory untouched.
     */
    public SettingsEvent getSettingsFor(String website) {
        try {
            String key = SETTINGS_KEY + KEY_SEPARATOR + website;
            CacheSnapshot snapshot = this.cache.get(key);

            if (snapshot == null) {
                return null;
            }
            ObjectInputStream ois = new SafeObjectInputStream(snapshot.streams[0]);
            return (SettingsEvent) ois.readObject();
        } catch (IOException | ClassNotFoundException | CacheException e) {
            Crisp.log("Crisp", e);
        }

        return null;
    }

    /**
     * Ends delivery of a known message. With shouldResend true, the message is marked not failed
     * and removed from the stored and memory pending lists; with false, it is marked failed and
     * stays pending. Returns null for an unknown fingerprint or a failed save.
     */
    public synchronized ChatMessage resolveMessage(ChatMessage message, boolean shouldResend) {
        long fingerprint = message.getFingerprint();
        ChatMessage savedMessage = this.getMessage(fingerprint);

        if (savedMessage == null) return null;

        savedMessage.setDelivering(false);
        savedMessage.setDeliveryFailed(!shouldResend);

        // Re-saving the message comes first; the pending removal is only attempted, and only
        // needed, when shouldResend is true.
        if (this.replaceMessage(savedMessage, false) && (!shouldResend || this.removePendingMessage(fingerprint))) {
            if (shouldResend) {
                // pendingIds and pendingMessages share indexes, so one index removes the entry
                // from both.
                int idx = this.pendingIds.indexOf(fingerprint);

                if (idx > -1) {
                    this.pendingIds.remove(idx);
                    this.pendingMessages.remove(idx);
                }
            }

            return savedMessage;
        } else {
            return null;
        }
    }

    /**
     * Orders messages by timestamp alone.
     */
    public static int compareMessages(ChatMessage m1, ChatMessage m2) {
        return compareTimestamps(m1, m2);
    }

    private static int compareTimestamps(ChatMessage m1, ChatMessage m2) {
        // Returns the sign of the long difference instead of casting it to int. A gap of 2^31 ms
        // (about 24.9 days) or more would overflow an int and flip the order.
        long delta = m1.getTimestamp().getTime() - m2.getTimestamp().getTime();

        if (delta > 0L) {
            return 1;
        }

        if (delta < 0L) {
            return -1;
        }

        return 0;
    }

    /**
     * Removes a known message from the stored id list, then its file, then both memory lists at
     * one index; the pending lists are not touched. Returns true once the stored id list is
     * updated.
     */
    public synchronized boolean deleteMessage(long messageId) {
        boolean isDebug = Crisp.getLogger().isAtLeast(DEBUG);
        boolean hasMessage = hasMessageId(messageId);

        if (!hasMessage) {
            Crisp.log(
                    WARN,
                    "Crisp",
                    "Message" + (isDebug ? " " + messageId : "") + " not found, aborting deletion..."
            );

            return false;
        }

        // The stored list is updated first; if that fails, memory and the file stay as they were.
        boolean isRemoved = this.removeMessageId(messageId);

        if (isRemoved) {
            this.deleteMessageFile(messageId);

            // The index is looked up again after the save, so messageIds and messages lose the
            // same position.
            int idx = this.messageIds.indexOf(messageId);

            if (idx > -1) {
                this.messageIds.remove(idx);
                this.messages.remove(idx);
            }

            return true;
        } else {
            Crisp.log(WARN, "Crisp", "Failed to remove message" + (isDebug ? " " + messageId : ""));

            return false;
        }
    }

    /**
     * An empty memory list counts as nothing to clear; otherwise the stored list is removed, and
     * memory is emptied only on success.
     */
    private boolean clearMessageIds() {
        if (this.messageIds.isEmpty()) return true;

        try {
            String sessionId = this.session.getSessionId();

            boolean success = this.cache.remove(MESSAGES_KEY + KEY_SEPARATOR + sessionId);

            if (success) {
                this.messageIds = new ArrayList<>(0);
                return true;
            } else {
                boolean isDebug = Crisp.getLogger().isAtLeast(DEBUG);

                Crisp.log(
                        ERROR,
                        "Crisp",
                        "An unknown error occurred while trying to clear messages of session "
                                + (isDebug ? sessionId + " " : "")
                                + "for website"
                                + (isDebug ? " " + this.websiteKey : "")
                );

                return false;
            }
        } catch (IOException e) {
            Crisp.log("Crisp", e);

            return false;
        }
    }

    /**
     * Writes the given list under messages_pending_<sessionId>, replacing the stored one. Needs a
     * session, and memory is left to the caller.
     */
    private boolean savePendingIds(ArrayList<Long> pendingIds) {
        boolean isDebug = Crisp.getLogger().isAtLeast(DEBUG);
        String sessionId = this.session.getSessionId();

        try {
            String key = MESSAGES_PENDING_KEY + KEY_SEPARATOR + sessionId;
            CacheEditor cacheEditor = this.cache.edit(key);

            if (cacheEditor == null) {
                Crisp.log(
                        ERROR,
                        "Crisp",
                        "Unable to set pending messages for session " + (isDebug ? sessionId + " " : "")
                                + "for website" + (isDebug ? " " + this.websiteKey : "")
                                + ", another cache edit is in progress..."
                );

                return false;
            }

            ObjectOutputStream oos = new ObjectOutputStream(cacheEditor.newOutputStream());

            oos.writeObject(pendingIds);

            oos.close();

            cacheEditor.commit();

            return true;
        } catch (IOException e) {
            Crisp.log("Crisp", e);

            return false;
        }
    }

    /**
     * Stores a new website, derives websiteKey and reloads every website- and session-scoped field
     * for it. The argument must not be null, since equals is called on it, and the same id
     * (compared case-sensitively) returns false with no write.
     */
    public synchronized boolean setWebsite(String website) {
        boolean isDebug = Crisp.getLogger().isAtLeast(DEBUG);

        if (website.equals(this.website)) {
            Crisp.log(
                    WARN,
                    "Crisp",
                    "Crisp is already configured with website"
                            + (isDebug ? " " + website : "") + ", ignoring..."
            );

            return false;
        }

        boolean isSaved = this.writeWebsite(website);

        if (isSaved) {
            this.website = website;
            this.websiteKey = website.toLowerCase(Locale.ROOT);

            // Reloads after websiteKey changes, so the settings, token, session and messages all
            // come from the new website's entries.
            this.reload();

            Crisp.log(WARN, "Crisp", "Crisp is configured with website" + (isDebug ? " " + website : ""));

            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes message_<fingerprint>, replacing any stored entry for that fingerprint;
     * replaceMessage and updateMessage rely on this overwrite.
     */
    private boolean saveMessage(ChatMessage message) {
        boolean isDebug = Crisp.getLogger().isAtLeast(DEBUG);
        long fingerprint = message.getFingerprint();

        try {
            String key = MESSAGE_KEY + KEY_SEPARATOR + fingerprint;
            CacheEditor cacheEditor = this.cache.edit(key);

            if (cacheEditor == null) {
                Crisp.log(
                        ERROR,
                        "Crisp",
                        "Unable to set Crisp message"
                                + (isDebug ? " " + fingerprint : "")
                                + ", another cache edit is in progress..."
                );

                return false;
            }

            ObjectOutputStream oos = new ObjectOutputStream(cacheEditor.newOutputStream());

            oos.writeObject(message);

            oos.close();

            cacheEditor.commit();

            return true;
        } catch (IOException e) {
            Crisp.log("Crisp", e);

            return false;
        }
    }

    /**
     * Checks only the memory pending list.
     */
    public synchronized boolean isPending(long messageId) {
        return this.pendingIds.contains(messageId);
    }

    /**
     * Needs a session. Reads messages_pending_<sessionId>, using an empty list when the entry is
     * absent or unreadable, and then loads the matching messages.
     */
    private ArrayList<Long> loadPendingIds(boolean reload) {
        if (this.pendingIds == null || reload) {
            String key = MESSAGES_PENDING_KEY + KEY_SEPARATOR + this.session.getSessionId();

            try {
                CacheSnapshot snapshot = this.cache.get(key);

                if (snapshot == null) {
                    this.pendingIds = new ArrayList<>(0);
                } else {
                    ObjectInputStream ois = new ObjectInputStream(snapshot.streams[0]);
                    @SuppressWarnings("unchecked")
                    List<Long> pendingIds = (List<Long>) ois.readObject();

                    this.pendingIds = new ArrayList<>(pendingIds);
                }
            } catch (IOException | ClassNotFoundException e) {
                Crisp.log("Crisp", e);
                this.pendingIds = new ArrayList<>(0);
            }

            this.loadPendingMessages(reload);
        }

        return this.pendingIds;
    }

    /**
     * Only one upload is tracked: while uploadId is set, this returns false and writes nothing.
     * The id is taken from upload.getId() after the write succeeds.
     */
    public synchronized boolean setUpload(BucketUrlUploadGenerateEvent upload) {
        if (this.uploadId != null) return false;

        boolean isSaved = this.saveUpload(upload);

        if (isSaved) {
            this.uploadId = upload.getId();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Migrates from unscoped entries. It stores the website taken from the old settings, then the
     * settings under the new website key, and then moves any old unscoped session under that key
     * too.
     */
    private void initFromSettings(SettingsEvent oldSettings) {
        // setWebsite must come first, since setSettings builds its key from the websiteKey that
        // setWebsite sets; the && skips the settings when the website could not be written.
        boolean websiteMigrated = this.setWebsite(oldSettings.getWebsiteId()) && this.setSettings(oldSettings);

        if (websiteMigrated) {
            // The bare session entry is read and written again under session_<websiteKey>; the
            // bare entries themselves are not removed here.
            SessionJoinedEvent session = this.readStoredSession();

            if (session != null) {
                this.setSession(session);
            }
        }
    }

    /**
     * Returns false when nothing is stored for the website.
     */
    public synchronized boolean isNotificationEnabled() {
        return loadNotificationEnabled(false);
    }

    private synchronized boolean loadNotificationEnabled(boolean reload) {
        if (this.notificationEnabled == null || reload) {
            try {
                String key = NOTIFICATION_ENABLED_KEY + KEY_SEPARATOR + this.websiteKey;
                CacheSnapshot snapshot = this.cache.get(key);

                if (snapshot == null) {
                    this.notificationEnabled = null;
                } else {
                    ObjectInputStream ois = new ObjectInputStream(snapshot.streams[0]);
                    // The stored object is cast to Boolean and then unboxed.
                    boolean enabled = (Boolean) ois.readObject();

                    this.notificationEnabled = enabled;
                }
            } catch (IOException | ClassNotFoundException e) {
                Crisp.log("Crisp", e);
                this.notificationEnabled = null;
            }
        }

        // A null field, whether from a missing entry or a failed read, reads as false.
        return this.notificationEnabled != null && this.notificationEnabled;
    }

    /**
     * Needs a session, since the key is notification_status_<sessionId>.
     */
    private boolean savePermissionStatus(PermissionStatus permissionStatus) {
        try {
            String key = NOTIFICATION_STATUS_KEY + KEY_SEPARATOR + this.session.getSessionId();
            CacheEditor cacheEditor = this.cache.edit(key);

            if (cacheEditor == null) {
                return false;
            }

            ObjectOutputStream oos = new ObjectOutputStream(cacheEditor.newOutputStream());

            oos.writeObject(permissionStatus);

            oos.close();

            cacheEditor.commit();

            return true;
        } catch (IOException e) {
            Crisp.log("Crisp", e);

            return false;
        }
    }

    /**
     * Writes session_<websiteKey> and sets the memory session only after the commit; the message
     * lists are not reloaded here.
     */
    public synchronized boolean setSession(SessionJoinedEvent session) {
        boolean isDebug = Crisp.getLogger().isAtLeast(DEBUG);

        try {
            String key = SESSION_KEY + KEY_SEPARATOR + this.websiteKey;
            CacheEditor cacheEditor = this.cache.edit(key);

            if (cacheEditor == null) {
                Crisp.log(
                        ERROR,
                        "Crisp",
                        "Unable to set Crisp session "
                                + (isDebug ? session.getSessionId() + " " : "")
                                + "for website" + (isDebug ? " " + this.websiteKey : "")
                                + ", another cache edit is in progress..."
                );

                return false;
            }

            ObjectOutputStream oos = new ObjectOutputStream(cacheEditor.newOutputStream());

            oos.writeObject(session);

            oos.close();

            cacheEditor.commit();

            this.session = session;

            return true;
        } catch (IOException e) {
            Crisp.log("Crisp", e);

            return false;
        }
    }

    /**
     * Lowercases the argument the same way websiteKey is derived, so any casing finds the session
     * stored for that website; memory is untouched.
     */
    public synchronized SessionJoinedEvent getSessionFor(String website) {
        try {
            String key = SESSION_KEY + KEY_SEPARATOR + website.toLowerCase(Locale.ROOT);
            CacheSnapshot snapshot = this.cache.get(key);

            if (snapshot == null) {
                return null;
            }
            ObjectInputStream ois = new SafeObjectInputStream(snapshot.streams[0]);
            return (SessionJoinedEvent) ois.readObject();
        } catch (IOException | ClassNotFoundException | CacheException e) {
            Crisp.log("Crisp", e);

            return null;
        }
    }

    /**
     * Creates the instance on the first call; later calls return that instance and ignore their
     * context.
     */
    public static SiteConfig getInstance(Context context) {
        if (instance == null) {
            instance = new SiteConfig(context);
        }

        return instance;
    }

    /**
     * The instance made by the first getInstance(Context), or null before it.
     */
    public static SiteConfig getInstance() {
        return getCurrent();
    }

    /**
     * Without implicitResend this is just replaceMessage. With it, the message file is rewritten
     * and the fingerprint is added to the pending lists unless it is already pending. The result
     * reflects only the file write, and the memory messages entry is not replaced on this path.
     */
    public synchronized boolean updateMessage(ChatMessage message, boolean ignoreUnsaved, boolean implicitResend) {
        if (!implicitResend) return replaceMessage(message, ignoreUnsaved);

        long fingerprint = message.getFingerprint();

        if (ignoreUnsaved && !hasMessageId(fingerprint)) {
            return false;
        }

        boolean isSaved = this.saveMessage(message);

        if (isSaved) {
            // addPendingId refuses a fingerprint that is already pending, so memory gains it only
            // when the stored list did.
            if (this.addPendingId(fingerprint)) {
                this.pendingIds.add(fingerprint);
                this.pendingMessages.add(message);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Rewrites a message's file and swaps it into the memory list at its fingerprint's index. With
     * ignoreUnsaved true, an unknown fingerprint returns false before anything is written. With
     * false, the fingerprint must already be in messageIds, since index -1 would make set throw.
     */
    public synchronized boolean replaceMessage(ChatMessage newMessage, boolean ignoreUnsaved) {
        long fingerprint = newMessage.getFingerprint();

        if (ignoreUnsaved && !hasMessageId(fingerprint)) {
            return false;
        }

        boolean isSaved = saveMessage(newMessage);

        if (isSaved) {
            int idx = this.messageIds.indexOf(fingerprint);

            this.messages.set(idx, newMessage);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Keeps the order of the given fingerprints and skips unknown ones.
     */
    public synchronized List<ChatMessage> getMessagesByIds(List<Long> fingerprints) {
        ArrayList<ChatMessage> messages = new ArrayList<>(fingerprints.size());

        for (Long fingerprint : fingerprints) {
            ChatMessage message = findMessage(fingerprint);

            if (message != null) {
                messages.add(message);
            }
        }

        return messages;
    }

    /**
     * Inserts at position in a copy of messageIds and stores the copy; memory is updated by
     * addMessage.
     */
    private boolean insertMessageId(long fingerprint, int position) {
        ArrayList<Long> updatedMessageIds = new ArrayList<>(this.messageIds);

        updatedMessageIds.add(position, fingerprint);

        boolean isSaved = this.saveMessageIds(updatedMessageIds);

        if (isSaved) {
            return true;
        }

        return false;
    }

    /**
     * Replaces the stored list under messages_<sessionId>; needs a session.
     */
    private boolean saveMessageIds(ArrayList<Long> messageIds) {
        boolean isDebug = Crisp.getLogger().isAtLeast(DEBUG);

        try {
            String key = MESSAGES_KEY + KEY_SEPARATOR + this.session.getSessionId();
            CacheEditor cacheEditor = this.cache.edit(key);

            if (cacheEditor == null) {
                Crisp.log(
                        ERROR,
                        "Crisp",
                        "Unable to set Crisp messages "
                                + "for session " + (isDebug ? this.session.getSessionId() + " " : "")
                                + "for website" + (isDebug ? " " + this.websiteKey : "")
                                + ", another cache edit is in progress..."
                );

                return false;
            }

            ObjectOutputStream oos = new ObjectOutputStream(cacheEditor.newOutputStream());

            oos.writeObject(messageIds);

            oos.close();

            cacheEditor.commit();

            return true;
        } catch (IOException e) {
            Crisp.log("Crisp", e);

            return false;
        }
    }

    /**
     * Adds a fingerprint to a copy of pendingIds and stores the copy; a fingerprint that is
     * already pending is logged and refused. Updating memory is left to the caller.
     */
    private boolean addPendingId(long messageId) {
        boolean isDebug = Crisp.getLogger().isAtLeast(DEBUG);
        ArrayList<Long> updatedPendingIds = new ArrayList<>(this.pendingIds);

        if (updatedPendingIds.contains(messageId)) {
            Crisp.log(
                    ERROR,
                    "Crisp",
                    "Pending message " + (isDebug ? messageId + " " : "")
                            + "already exits, abort adding..."
            );

            return false;
        }

        updatedPendingIds.add(messageId);

        boolean isSaved = this.savePendingIds(updatedPendingIds);

        if (isSaved) {
            return true;
        }

        return false;
    }

    /**
     * Sets the file URL on the tracked upload only when the given upload has the same id, then
     * writes the changed object back under its key. Returns false if no upload is tracked or the
     * ids differ.
     */
    public synchronized boolean setUploadUrl(BucketUrlUploadGenerateEvent upload, URL url) {
        BucketUrlUploadGenerateEvent decodedUpload = getUpload();

        if (decodedUpload == null || !upload.getId().equals(decodedUpload.getId())) {
            return false;
        }

        decodedUpload.setFileUrl(url);

        return this.saveUpload(decodedUpload);
    }

    private synchronized PermissionStatus loadPermissionStatus(boolean reload) {
        // The status is kept per session, so with no session it is NONE.
        if ((this.permissionStatus == null || reload) && this.session != null) {
            try {
                String key = NOTIFICATION_STATUS_KEY + KEY_SEPARATOR + this.session.getSessionId();
                CacheSnapshot snapshot = this.cache.get(key);

                if (snapshot == null) {
                    this.permissionStatus = null;
                } else {
                    ObjectInputStream ois = new ObjectInputStream(snapshot.streams[0]);
                    this.permissionStatus = (PermissionStatus) ois.readObject();
                }
            } catch (IOException | ClassNotFoundException e) {
                this.permissionStatus = null;

                Crisp.log("Crisp", e);
            }
        }

        // A null status, whether from no session, no stored entry or a failed read, is returned as
        // NONE.
        return this.permissionStatus == null ? PermissionStatus.NONE : this.permissionStatus;
    }

    /**
     * Writes upload_<id>, replacing any stored entry with that id.
     */
    private boolean saveUpload(BucketUrlUploadGenerateEvent upload) {
        try {
            String key = UPLOAD_KEY + KEY_SEPARATOR + upload.getId();
            CacheEditor cacheEditor = this.cache.edit(key);

            if (cacheEditor == null) {
                return false;
            }

            ObjectOutputStream oos = new ObjectOutputStream(cacheEditor.newOutputStream());

            oos.writeObject(upload);

            oos.close();

            cacheEditor.commit();

            return true;
        } catch (IOException e) {
            Crisp.log("Crisp", e);

            return false;
        }
    }

    public synchronized boolean hasMessageId(long id) {
        return this.messageIds.contains(id);
    }

    /**
     * This and the one-line methods that follow delegate with their arguments unchanged.
     */
    public synchronized boolean hasMessage(long id) {
        return hasMessageId(id);
    }

    public synchronized boolean removeMessage(long messageId) {
        return deleteMessage(messageId);
    }

    public synchronized boolean saveSession(SessionJoinedEvent session) {
        return setSession(session);
    }

    public synchronized boolean markRead(List<Long> fingerprints) {
        return markMessagesRead(fingerprints);
    }

    public synchronized boolean updateMessage(ChatMessage message, boolean ignoreUnsaved) {
        return replaceMessage(message, ignoreUnsaved);
    }

    public synchronized boolean hasSentMessage() {
        return hasMessagesFromUser();
    }

    /**
     * acknowledged is passed as shouldResend: true clears the failed flag and drops the message
     * from the pending lists, while false marks it failed.
     */
    public synchronized ChatMessage resolvePending(ChatMessage message, boolean acknowledged) {
        return resolveMessage(message, acknowledged);
    }

    public synchronized List<ChatMessage> getMessagesByFingerprint(List<Long> fingerprints) {
        return getMessagesByIds(fingerprints);
    }

    public synchronized boolean setNotificationPermissionStatus(PermissionStatus permissionStatus) {
        return setPermissionStatus(permissionStatus);
    }

    /**
     * The push token of the device, kept across websites.
     */
    public synchronized boolean setPushToken(String pushToken) {
        // Goes through setNotificationToken, so the token sits under the bare key shared by all
        // websites.
        return setNotificationToken(pushToken);
    }

    public synchronized String getSessionId() {
        // Returns null when no session is stored for the current website.
        SessionJoinedEvent session = getSession();
        return session != null ? session.getSessionId() : null;
    }

    /**
     * The visitor has played or declined the game of the current session.
     */
    public synchronized boolean isGameDone() {
        SessionJoinedEvent session = getSession();
        return session != null && session.getStatus().isGameDone();
    }

    /**
     * The website's operators, empty until the settings are loaded.
     */
    public synchronized List<Operator> getOperators() {
        SettingsEvent settings = getSettings();
        // Falls back to an empty list when the settings or their operator list are null.
        return settings != null && settings.operators != null ? settings.operators : Collections.<Operator>emptyList();
    }

    /**
     * The session's requirements may change only once the website settings are known.
     */
    public synchronized boolean isUnlocked() {
        return getSettings() != null;
    }

    /**
     * Removes upload_<uploadId> and forgets the id only when the removal succeeds; with no upload
     * tracked, it returns true.
     */
    public synchronized boolean clearUpload() {
        if (this.uploadId == null) {
            return true;
        }

        try {
            String key = UPLOAD_KEY + KEY_SEPARATOR + this.uploadId;
            boolean success = this.cache.remove(key);

            if (success) {
                this.uploadId = null;

                return true;
            } else {
                Crisp.log(ERROR, "Crisp", "An unknown error occurred while trying to clear pending upload");

                return false;
            }
        } catch (IOException e) {
            Crisp.log("Crisp", e);

            return false;
        }
    }
}
