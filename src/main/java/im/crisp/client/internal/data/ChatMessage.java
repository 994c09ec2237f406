package im.crisp.client.internal.data;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.User;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.cache.SiteConfig;
import im.crisp.client.internal.c.LinkPreviewPayload;
import im.crisp.client.internal.content.AnimationMessage;
import im.crisp.client.internal.content.AudioMessage;
import im.crisp.client.internal.content.CarouselMessage;
import im.crisp.client.internal.content.FieldMessage;
import im.crisp.client.internal.content.FileMessage;
import im.crisp.client.internal.content.MessageAction;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.content.PickerMessage;
import im.crisp.client.internal.content.TextMessage;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.serialization.GsonProvider;
import im.crisp.client.internal.utils.ClientInfo;
import im.crisp.client.internal.helpers.Localization;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Readable data class to hold and handle a chat message.
 */
public final class ChatMessage implements Serializable {

    static final long serialVersionUID = 1L;

    // Keys for serialization
    public static final String CONTENT_KEY = "content";
    public static final String FINGERPRINT_KEY = "fingerprint";
    public static final String FROM_KEY = "from";
    public static final String IS_ME_KEY = "is_me";
    public static final String ORIGIN_KEY = "origin";
    public static final String PREVIEW_KEY = "preview";
    public static final String TIMESTAMP_KEY = "timestamp";
    public static final String TYPE_KEY = "type";
    public static final String READ_KEY = "read";
    public static final String USER_KEY = "user";
    public static final String REMOVED_KEY = "removed";
    public static final String AUTOMATED_KEY = "automated";

    public static final String SEND_TIMESTAMP_KEY = "sendTimestamp";
    public static final String DELIVERING_KEY = "delivering";
    public static final String DELIVERY_FAILED_KEY = "deliveryFailed";
    public static final String FIRST_MESSAGE_STREAK_KEY = "isFirstMessageStreak";
    public static final String LAST_MESSAGE_STREAK_KEY = "isLastMessageStreak";

    public static final String DISPLAY_READ_MARK_KEY = "displayReadMark";

    public static final Type PREVIEW_LIST_TYPE = new TypeToken<List<LinkPreviewPayload>>() {}.getType();

    /**
     * Local messages use fixed negative fingerprints so they can be found and replaced by
     * equality, as equals compares fingerprints.
     */
    public static final long TYPING_FINGERPRINT = -10003L;

    private static final long PLACEHOLDER_FINGERPRINT = -10001L;

    private static final long GAME_FINGERPRINT = -10004L;

    private static final long FEEDBACK_FINGERPRINT = -10005L;

    public static final long CONTACT_FINGERPRINT = -10002L;

    private static final long NOTICE_FINGERPRINT = -10006L;

    private static final long NOTIFICATION_PERMISSION_FINGERPRINT = -10007L;

    /**
     * Represents the origin of a message.
     */
    public static final class MessageOrigin {

        /**
         * Represents the different types of origin a message can have.
         */
        public enum OriginType {

            @SerializedName("network")
            NETWORK("network"),

            @SerializedName("chat")
            CHAT("chat"),

            @SerializedName("diff")
            DIFF("diff"),

            @SerializedName("email")
            EMAIL("email"),

            @SerializedName("history")
            HISTORY("history"),

            @SerializedName("local")
            LOCAL("local"),

            @SerializedName("update")
            UPDATE("update"),

            @SerializedName("urn")
            URN("urn");

            private final String value;

            OriginType(String value) {
                this.value = value;
            }

            /**
             * Converts the internal representation of {@link OriginType} into an string suitable for
             * serialization.
             *
             * @param type An item of {@link OriginType}
             * @return The corresponding string representation
             */
            public static String toWireValue(OriginType type) {
                return type.value;
            }

            /**
             * Get the string value associated to this.
             *
             * @return String value
             */
            public final String getValue() {
                return value;
            }

        }

        private OriginType type;

        private final String value;

        /**
         * Initializes an {@link MessageOrigin} with a specific {@link OriginType}.
         *
         * @param origin Origin type
         */
        public MessageOrigin(OriginType origin) {
            // URN is never stored from this constructor; it falls back to CHAT with a warning.
            if (origin == OriginType.URN) {
                type = OriginType.CHAT;
                value = OriginType.toWireValue(type);
                Crisp.log(Logger.Level.WARN, "Crisp",
                        "Expected one of chat or email origin, received " + origin + " instead, defaulting to "
                                + type);
            } else {
                type = origin;
                value = OriginType.toWireValue(type);
            }
        }

        /**
         * Builds a {@link MessageOrigin} by parsing the receiving string from a JSON object and
         * converting it into one of the {@link OriginType} representations.
         *
         * @param origin Origin as a string
         */
        public MessageOrigin(String origin) {
            // Any value starting with "urn:" is kept verbatim as the wire value, typed URN.
            if (origin.startsWith("urn:")) {
                type = OriginType.URN;
            } else {
                for (OriginType originValue : OriginType.values()) {
                    // URN is skipped here because its wire value "urn" alone is not a valid
                    // origin.
                    if (originValue != OriginType.URN && origin.equals(OriginType.toWireValue(originValue))) {
                        type = originValue;
                        break;
                    }
                }
            }
            // Unknown strings become CHAT, and the stored value is "chat", not the input.
            if (type == null) {
                type = OriginType.CHAT;
                final String expectedOrigin = OriginType.toWireValue(type);
                value = expectedOrigin;
                Crisp.log(Logger.Level.WARN, "Crisp",
                        "Expected one of chat, email or urn:* origin, received " + origin
                                + " instead, defaulting to " + expectedOrigin);
            } else {
                value = origin;
            }
        }

        /**
         * Returns the {@link OriginType} representation of the message origin.
         *
         * @return Origin type
         */
        public OriginType getType() {
            return this.type;
        }

        /**
         * Returns the string representation of the message origin.
         *
         * @return String value
         */
        public String getValue() {
            return this.value;
        }

    }

    /**
     * Represents the possible types of a {@link ChatMessage}.
     */
    public enum MessageType {

        /**
         * Representation of {@link TextMessage}.
         */
        @SerializedName("text")
        TEXT("text"),

        /**
         * Representation of {@link FileMessage}.
         */
        @SerializedName("file")
        FILE("file"),

        /**
         * Representation of {@link AnimationMessage}.
         */
        @SerializedName("animation")
        ANIMATION("animation"),

        /** Representation of {@link AudioMessage}. */
        @SerializedName("audio")
        AUDIO("audio"),

        /**
         * Representation of {@link PickerMessage}.
         */
        @SerializedName("picker")
        PICKER("picker"),

        /**
         * Representation of {@link FieldMessage}.
         */
        @SerializedName("field")
        FIELD("field"),

        /**
         * Representation of {@link CarouselMessage}.
         */
        @SerializedName("carousel")
        CAROUSEL("carousel");

        /**
         * The two maps must stay inverse; a content class missing here gives a null type.
         */
        public static final Map<Class, MessageType> CLASS_TO_TYPE = new HashMap<>();
        public static final Map<MessageType, Class> TYPE_TO_CLASS = new HashMap<>();

        static {
            CLASS_TO_TYPE.put(TextMessage.class, TEXT);
            CLASS_TO_TYPE.put(FileMessage.class, FILE);
            CLASS_TO_TYPE.put(AnimationMessage.class, ANIMATION);
            CLASS_TO_TYPE.put(AudioMessage.class, AUDIO);
            CLASS_TO_TYPE.put(PickerMessage.class, PICKER);
            CLASS_TO_TYPE.put(FieldMessage.class, FIELD);
            CLASS_TO_TYPE.put(CarouselMessage.class, CAROUSEL);

            TYPE_TO_CLASS.put(TEXT, TextMessage.class);
            TYPE_TO_CLASS.put(FILE, FileMessage.class);
            TYPE_TO_CLASS.put(ANIMATION, AnimationMessage.class);
            TYPE_TO_CLASS.put(AUDIO, AudioMessage.class);
            TYPE_TO_CLASS.put(PICKER, PickerMessage.class);
            TYPE_TO_CLASS.put(FIELD, FieldMessage.class);
            TYPE_TO_CLASS.put(CAROUSEL, CarouselMessage.class);
        }

        private final String key;

        MessageType(String key) {
            this.key = key;
        }

        /**
         * Get the string value associated to this.
         *
         * @return String value
         */
        public final String getKey() {
            return key;
        }

    }

    /**
     * Represents who sent a message.
     */
    public enum MessageAuthor {

        /**
         * The user sent the chat message.
         */
        @SerializedName("user")
        USER,

        /**
         * An operator sent the chat message.
         */
        @SerializedName("operator")
        OPERATOR;

        /**
         * Returns the External enum representation of From
         */
        public static Message.From toMessageFrom(MessageAuthor from) {
            return from.toExternal();
        }

        /**
         * Converts an item of {@link MessageAuthor} to the external representation {@link
         * Message.From}.
         *
         * @return An item of {@link Message.From} or {@code null} if the match failed.
         */
        private Message.From toExternal() {
            // The default branch cannot be reached with the current two constants; if hit, it logs
            // and returns null.
            try {
                switch (this) {
                    case OPERATOR: {
                        return Message.From.OPERATOR;
                    }
                    case USER: {
                        return Message.From.USER;
                    }
                    default: {
                        throw new EnumConstantNotPresentException(
                                MessageAuthor.class, this.name());
                    }
                }
            } catch (EnumConstantNotPresentException e) {
                Crisp.log(
                        Logger.Level.ERROR,
                        "Crisp",
                        "Expected one of user or operator in From. Received "
                                + e.constantName()
                                + " instead.");
            }
            return null;
        }

    }

    // These fields are included in the JSON payload of the message
    @SerializedName(PREVIEW_KEY)
    private List<LinkPreviewPayload> preview;

    @SerializedName(CONTENT_KEY)
    private MessageContent content;

    @SerializedName(FINGERPRINT_KEY)
    private long fingerprint;

    @SerializedName(FROM_KEY)
    private MessageAuthor from;

    @SerializedName(IS_ME_KEY)
    private boolean isMe;

    @SerializedName(ORIGIN_KEY)
    private MessageOrigin origin;

    @SerializedName(TIMESTAMP_KEY)
    private Date timestamp;

    @SerializedName(TYPE_KEY)
    private MessageType type;

    @SerializedName(READ_KEY)
    private boolean read;

    @SerializedName(USER_KEY)
    private UserInfo user;

    @SerializedName(REMOVED_KEY)
    private boolean removed;

    @SerializedName(AUTOMATED_KEY)
    private boolean automated;

    /**
     * Fields from here on are transient for Java serialization but still carry a JSON key, so they
     * do travel through the JSON used by readObject and writeObject.
     */
    @SerializedName(SEND_TIMESTAMP_KEY)
    private transient Date sendTimestamp;

    @SerializedName(DELIVERING_KEY)
    private transient boolean delivering;

    @SerializedName(DELIVERY_FAILED_KEY)
    private transient boolean deliveryFailed;

    @SerializedName(FIRST_MESSAGE_STREAK_KEY)
    private transient boolean firstMessageStreak;

    /**
     * Defaults to true so a new message counts as the end of its streak until grouping says
     * otherwise.
     */
    @SerializedName(LAST_MESSAGE_STREAK_KEY)
    private transient boolean lastMessageStreak = true;

    @SerializedName(DISPLAY_READ_MARK_KEY)
    private transient boolean displayReadMark = false;

    /**
     * Default constructor.
     *
     * @param content     Remote or local content
     * @param fingerprint Message represented as long fingerprint
     * @param from        Who sent the message
     * @param isMe        Whether the local user is the owner of the message
     * @param origin      Where does the message come from
     * @param preview     An overview of what the message is about
     * @param timestamp   The timestamp when the message was sent
     * @param type        Type of the message
     * @param read        Whether the message has been read
     * @param user        If known, additional information related to the author of the message
     */
    public ChatMessage(
            MessageContent content,
            long fingerprint,
            MessageAuthor from,
            boolean isMe,
            MessageOrigin origin,
            List<LinkPreviewPayload> preview,
            Date timestamp,
            MessageType type,
            boolean read,
            UserInfo user) {
        this(
                content,
                fingerprint,
                from,
                isMe,
                origin,
                preview,
                timestamp,
                type,
                read,
                user,
                false,
                false);
    }

    /**
     * Default constructor.
     *
     * @param content     Remote or local content
     * @param fingerprint Message represented as long fingerprint
     * @param from        Who sent the message
     * @param isMe        Whether the local user is the owner of the message
     * @param origin      Where does the message come from
     * @param preview     An overview of what the message is about
     * @param timestamp   The timestamp when the message was sent
     * @param type        Type of the message
     * @param read        Whether the message has been read
     * @param user        If known, additional information related to the author of the message
     * @param removed     Whether the message is removed
     * @param automated   Whether the message is automated
     */
    public ChatMessage(
            MessageContent content,
            long fingerprint,
            MessageAuthor from,
            boolean isMe,
            MessageOrigin origin,
            List<LinkPreviewPayload> preview,
            Date timestamp,
            MessageType type,
            boolean read,
            UserInfo user,
            boolean removed,
            boolean automated) {
        this.content = content;
        this.fingerprint = fingerprint;
        this.from = from;
        this.isMe = isMe;
        this.origin = origin;
        this.preview = preview;
        this.timestamp = timestamp;
        // Send time starts equal to the message time.
        this.sendTimestamp = timestamp;
        this.type = type;
        this.read = read;
        // A null user is replaced by a default, so later code can call methods on user without a
        // check.
        this.user = user != null ? user : UserInfo.createDefault();
        this.removed = removed;
        this.automated = automated;
    }

    private ChatMessage(
            SessionJoinedEvent sessionJoinedEvent,
            MessageOrigin origin,
            MessageContent content,
            boolean fromOperator,
            Operator operator) {
        this.origin = origin;
        this.content = content;
        this.type = MessageType.CLASS_TO_TYPE.get(content.getClass());
        this.timestamp = new Date();
        this.sendTimestamp = timestamp;
        // The fingerprint is derived from the timestamp
        this.fingerprint = ClientInfo.fingerprintOf(timestamp);
        this.from = fromOperator ? MessageAuthor.OPERATOR : MessageAuthor.USER;
        this.isMe = !fromOperator;
        this.preview = null;
        this.read = false;
        // The message starts in flight; it fails only once its wait for delivery runs out.
        this.delivering = true;
        this.deliveryFailed = false;
        // For user messages the author comes from the current session.
        this.user =
                fromOperator
                        ? operator != null ? UserInfo.fromOperator(operator) : UserInfo.createDefault()
                        : new UserInfo(
                        sessionJoinedEvent.getSessionId(),
                        sessionJoinedEvent.getNickname(),
                        sessionJoinedEvent.getAvatar());
    }

    private void readObject(ObjectInputStream in) throws IOException {
        // Uses the message-specific JSON helper; the Operator class uses the general one.
        final ChatMessage self = GsonProvider.getCompactGson().fromJson(in.readUTF(), ChatMessage.class);
        content = self.content;
        fingerprint = self.fingerprint;
        from = self.from;
        isMe = self.isMe;
        // Older payloads without an origin are restored as CHAT.
        origin = self.origin != null ? self.origin : new MessageOrigin(MessageOrigin.OriginType.CHAT);
        preview = self.preview;
        timestamp = self.timestamp;
        type = self.type;
        read = self.read;
        user = self.user;
        automated = self.automated;
        removed = self.removed;
        sendTimestamp = self.sendTimestamp;
        delivering = self.delivering;
        deliveryFailed = self.deliveryFailed;
        firstMessageStreak = self.firstMessageStreak;
        lastMessageStreak = self.lastMessageStreak;
        displayReadMark = self.displayReadMark;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeUTF(GsonProvider.getCompactGson().toJson(this));
    }

    /**
     * Creates a chat message instance from a given content, sent by the user.
     *
     * @param content The message content
     * @return ChatMessage representation
     */
    public static ChatMessage createChatMessage(MessageContent content) {
        return createChatMessage(content, false);
    }

    /**
     * Creates a chat message instance from a given content.
     *
     * @param content      The message content
     * @param fromOperator Whether the message is sent by an operator
     * @return ChatMessage representation
     */
    public static ChatMessage createChatMessage(MessageContent content, boolean fromOperator) {
        return createChatMessage(content, fromOperator, null);
    }

    /**
     * Creates a chat message instance from a given content.
     *
     * @param content      The message content
     * @param fromOperator Whether the message is sent by an operator
     * @param operator     The sending operator, if known
     * @return ChatMessage representation
     */
    public static ChatMessage createChatMessage(MessageContent content, boolean fromOperator, Operator operator) {
        final SessionJoinedEvent sessionJoinedEvent =
                SiteConfig.getInstance().getSession();
        // Returns null without an active session, so callers must check the result.
        if (sessionJoinedEvent != null) {
            return new ChatMessage(sessionJoinedEvent, new MessageOrigin(MessageOrigin.OriginType.CHAT), content, fromOperator, operator);
        } else {
            return null;
        }
    }

    /**
     * An operator message with no known operator; automated tells whether a bot sent it.
     */
    public static ChatMessage createAutomatedMessage(MessageContent content, boolean automated) {
        ChatMessage message = createChatMessage(content, true);
        if (message != null) {
            message.automated = automated;
        }
        return message;
    }

    /**
     * A message the user sends by answering through the chat's controls.
     */
    public static ChatMessage fromAction(MessageAction action) {
        return createChatMessage(action.getContent());
    }

    /**
     * Copies of the messages, made through their serialized form so no state is shared.
     */
    public static List<ChatMessage> copyList(List<ChatMessage> messages) {
        final List<ChatMessage> copies = new ArrayList<>(messages.size());
        for (final ChatMessage message : messages) {
            copies.add(message != null ? GsonProvider.getCompactGson().fromJson(GsonProvider.getCompactGson().toJson(message), ChatMessage.class) : null);
        }
        return copies;
    }

    /**
     * Creates a local chat message instance with typing content.
     *
     * @return Information about the message
     */
    public static ChatMessage createTypingMessage() {
        // Uses a fixed date and fingerprint so only one typing message ever matches.
        return createLocalMessage(
                new TextMessage("typing…"),
                ClientInfo.TYPING_DATE,
                TYPING_FINGERPRINT
        );
    }

    /**
     * Creates a local chat message instance with message placeholder content.
     *
     * @return Information about the message
     */
    public static ChatMessage createPlaceholderMessage() {
        final Context appContext = Crisp.getContext();
        if (appContext == null) {
            return null;
        }
        final ChatMessage message = createLocalMessage(
                new TextMessage(Localization.Strings.placeholderMessage(appContext)),
                ClientInfo.PLACEHOLDER_DATE,
                PLACEHOLDER_FINGERPRINT
        );
        // Marked as both first and last so it renders as a standalone group.
        message.firstMessageStreak = true;
        message.lastMessageStreak = true;
        return message;
    }

    /**
     * Creates a local chat message instance with message placeholder content to request a contact method.
     *
     * @return Information about the message
     */
    public static ChatMessage createContactRequestMessage(boolean forceContact) {
        final SiteConfig siteConfig = SiteConfig.getInstance();
        final SettingsEvent settingsEvent = siteConfig.getSettings();
        final SessionJoinedEvent sessionJoinedEvent = siteConfig.getSession();
        // Without forceContact a contact request appears only when the session asks for one.
        if (settingsEvent == null || !settingsEvent.settings.isContactRequired() || sessionJoinedEvent == null || (!forceContact && !sessionJoinedEvent.requiresContactInfo())) {
            return null;
        }
        UserContact.Type channel;
        if (forceContact) {
            // Email is preferred when the contact settings allow it, otherwise phone.
            if (settingsEvent.settings.getScopes().contains(UserContact.Type.EMAIL)) {
                channel = UserContact.Type.EMAIL;
            } else {
                channel = UserContact.Type.PHONE;
            }
            // Forcing writes the chosen channel back into the session's contact request.
            sessionJoinedEvent.getSessionData().setContactChannel(channel);
        } else {
            channel = sessionJoinedEvent.getSessionData().getContactChannel();
        }
        final PickerMessage pickerContent = PickerMessage.createContactPicker(channel);
        if (pickerContent == null) {
            return null;
        }
        return createLocalMessage(
                pickerContent,
                new Date(),
                CONTACT_FINGERPRINT
        );
    }

    /**
     * Creates a local chat message instance with message placeholder content to request a contact
     * method.
     *
     * @return Information about the message
     */
    public static ChatMessage createContactMessage() {
        return createContactRequestMessage(false);
    }

    public static ChatMessage createContactRequest() {
        return createContactMessage();
    }

    /**
     * Creates a local chat message instance with status picker content.
     *
     * @return Information about the message
     */
    public static ChatMessage createFeedbackMessage() {
        final Context appContext = Crisp.getContext();
        if (appContext == null) {
            return null;
        }
        return createLocalMessage(
                PickerMessage.createRatingPicker(appContext),
                new Date(),
                FEEDBACK_FINGERPRINT
        );
    }

    public static ChatMessage createFeedbackRequest() {
        return createFeedbackMessage();
    }

    /**
     * Creates a local chat message instance with message placeholder content to ask the user to
     * enable notification permission.
     *
     * @return Information about the message
     */
    public static ChatMessage createPermissionMessage() {
        final Context appContext = Crisp.getContext();
        // No prompt when notifications are unavailable or already permitted.
        if (appContext == null || !CrispNotificationClient.isFirebaseConfigured() || CrispNotificationClient.canPostNotifications(appContext)) {
            return null;
        }
        final SiteConfig siteConfig = SiteConfig.getInstance(appContext);
        final boolean isEnabled = siteConfig.isNotificationEnabled();
        final boolean hasReplied = siteConfig.getPermissionStatus() == CrispNotificationClient.PermissionStatus.REPLIED;
        // Shown only while the prompt is enabled and the user has not yet replied.
        if (!isEnabled || hasReplied) {
            return null;
        }
        return createLocalMessage(
                PickerMessage.createNotificationPicker(appContext),
                new Date(),
                NOTIFICATION_PERMISSION_FINGERPRINT
        );
    }

    /**
     * Creates a local chat message instance with notice text content.
     *
     * @return Information about the message
     */
    public static ChatMessage createNoticeMessage() {
        final Context appContext = Crisp.getContext();
        if (appContext == null) {
            return null;
        }
        return createLocalMessage(
                new TextMessage(Localization.Strings.noticeMessage(appContext)),
                new Date(),
                NOTICE_FINGERPRINT
        );
    }

    /**
     * Creates a local chat message instance with picker content.
     *
     * @return Information about the message
     */
    public static ChatMessage createPickerMessage() {
        final Context appContext = Crisp.getContext();
        if (appContext == null) {
            return null;
        }
        return createLocalMessage(
                PickerMessage.createGamePicker(appContext),
                new Date(),
                GAME_FINGERPRINT
        );
    }

    /**
     * Converts a list of messages to generate a new list without any {@code null} instance.
     *
     * @return A new list of non-null values
     */
    public static List<ChatMessage> filterNonNull(List<ChatMessage> messages) {
        // A null list throws; null items are dropped and order is kept.
        final List<ChatMessage> filteredMessages = new ArrayList<>(messages.size());
        for (final ChatMessage message : messages) {
            if (message != null) {
                filteredMessages.add(message);
            }
        }
        return filteredMessages;
    }

    /**
     * Creates a local chat message instance.
     *
     * @return Information about the message
     */
    private static ChatMessage createLocalMessage(MessageContent content, Date date, long fingerprint) {
        return createLocalMessage(content, date, fingerprint, null);
    }

    /**
     * Creates a local chat message instance.
     *
     * @return Information about the message
     */
    private static ChatMessage createLocalMessage(MessageContent content, Date date, long fingerprint, UserInfo userInfo) {
        // Local messages are always authored by the operator, not the user, marked read, and have
        // LOCAL origin.
        return new ChatMessage(
                content,
                fingerprint,
                MessageAuthor.OPERATOR,
                false,
                new MessageOrigin(MessageOrigin.OriginType.LOCAL),
                null,
                date,
                MessageType.CLASS_TO_TYPE.get(content.getClass()),
                true,
                userInfo
        );
    }

    /**
     * Creates a local chat message instance with user information, fingerprinted from its date.
     *
     * @param userInfo Information about the author of the message
     * @return Local information about the message
     */
    private static ChatMessage createLocalMessage(MessageContent content, Date date, UserInfo userInfo) {
        return createLocalMessage(content, date, ClientInfo.fingerprintOf(date), userInfo);
    }

    /**
     * Attempts to create a locally displayable message from an external one.
     *
     * @param content  External content of the message
     * @param userInfo Information about the author of the message
     * @return Local information about the message
     */
    public static ChatMessage createFromContent(Content content, UserInfo userInfo) {
        try {
            final MessageContent messageContent = MessageContent.fromExternal(content);
            if (messageContent == null) {
                // Unconvertible content is logged and turned into a null result rather than
                // thrown.
                throw new IllegalArgumentException("Unable to convert "
                        + content.getClass().getSimpleName() + ". Ignoring...");
            }
            return createLocalMessage(messageContent, new Date(), userInfo);
        } catch (IllegalArgumentException e) {
            Crisp.log("Crisp", e);
        }
        return null;
    }

    /**
     * Checks if the current instance is unread and should be reachable via the related action.
     *
     * @return Whether the message should be visibly unread
     */
    public boolean isUnreadVisible() {
        return !ClientInfo.isExcludedFromUnread(this) && isDisplayable() && !read;
    }

    /**
     * Exports the readable message as an external data class.
     *
     * @return External representation or {@code null} if the conversion failed
     */
    public Message toMessage() {
        final SiteConfig siteConfig = SiteConfig.getInstance();
        final SettingsEvent settingsEvent = siteConfig.getSettings();
        final SessionJoinedEvent sessionJoinedEvent = siteConfig.getSession();

        // All conversions run before the null check, so a null content or user throws rather than
        // returning null.
        final Message.From from = MessageAuthor.toMessageFrom(this.from);
        final Message.Origin origin =
                Message.Origin.fromString(getOrigin().getValue());
        final Content messageContent = this.content.toExternal();
        final User messageUser = this.user.toExternal();
        final List previews =
                this.preview != null
                        ? LinkPreviewPayload.toPreviews(this.preview)
                        : null;

        if (settingsEvent == null
                || sessionJoinedEvent == null
                || from == null
                || messageContent == null
                || messageUser == null) {
            return null;
        }

        Message message = null;
        try {
            message =
                    new Message.Builder(
                            settingsEvent.getWebsiteId(),
                            sessionJoinedEvent.getSessionId(),
                            fingerprint,
                            from,
                            origin,
                            messageContent,
                            timestamp.getTime(),
                            messageUser)
                            .setRead(this.read)
                            .setPreview(previews)
                            .build();
        } catch (IllegalArgumentException e) {
            Crisp.log("Crisp", e);
        }

        return message;
    }

    public Message toExternal() {
        return toMessage();
    }

    @Override
    public boolean equals(Object another) {
        // Equality is by fingerprint alone; hashCode is not overridden to match.
        return super.equals(another)
                || (another instanceof ChatMessage
                && ((ChatMessage) another).getFingerprint() == fingerprint);
    }

    public MessageContent getContent() {
        return this.content;
    }

    public long getFingerprint() {
        return this.fingerprint;
    }

    public MessageAuthor getFrom() {
        return this.from;
    }

    public MessageOrigin getOrigin() {
        // Returns a fresh CHAT origin each time origin is null, without storing it.
        return origin != null ? origin : new MessageOrigin(MessageOrigin.OriginType.CHAT);
    }

    public LinkPreviewPayload getFirstPreview() {
        if (preview == null || preview.isEmpty()) {
            return null;
        }
        return preview.get(0);
    }

    public List<LinkPreviewPayload> getPreview() {
        return preview;
    }

    public Date getSendTimestamp() {
        return sendTimestamp;
    }

    public Date getTimestamp() {
        return this.timestamp;
    }

    public MessageType getType() {
        return this.type;
    }

    public UserInfo getUser() {
        return this.user;
    }

    public boolean isAutomated() {
        return this.automated;
    }

    public boolean isDelivering() {
        return this.delivering;
    }

    public boolean isDeliveryFailed() {
        return deliveryFailed;
    }

    public boolean isFirstMessageStreak() {
        return firstMessageStreak;
    }

    /**
     * Returns whether the message is from the user.
     *
     * @return Ownership information
     */
    public boolean isFromUser() {
        // True if either flag marks the user, even when the two disagree.
        return this.isMe || this.from == MessageAuthor.USER;
    }

    /**
     * Whether the message will be shown in the message list.
     *
     * @return display information
     */
    public boolean isDisplayable() {
        // Needs a known author id or a website-type author; user messages show only if from is
        // OPERATOR.
        return (!isMe || from == MessageAuthor.OPERATOR)
                && (user.getUserId() != null || UserInfo.UserType.WEBSITE.equals(user.getType()));
    }

    /**
     * Whether a content is ready to be downloaded.
     *
     * @return The capability to be downloaded
     */
    public boolean hasReadyFile() {
        return type == MessageType.FILE
                && content != null
                && ((FileMessage) content).isReady();
    }

    public boolean isLastMessageStreak() {
        return this.lastMessageStreak;
    }

    public boolean isMe() {
        return this.isMe;
    }

    public boolean isRead() {
        return read;
    }

    public void setDelivering(boolean delivering) {
        this.delivering = delivering;
    }

    /**
     * A message sent again waits for its acknowledgement anew.
     */
    public void setPending(boolean pending) {
        setDelivering(pending);
    }

    public void setDelivered(boolean delivered) {
        setDeliveryFailed(!delivered);
    }

    public void setUnread(boolean unread) {
        setRead(!unread);
    }

    public void setDisplayReadMark(boolean visible) {
        this.displayReadMark = visible;
    }

    public boolean isDisplayReadMark() {
        return displayReadMark;
    }

    public void setFirstMessageStreak(boolean firstMessageStreak) {
        this.firstMessageStreak = firstMessageStreak;
    }

    public void setLastMessageStreak(boolean lastMessageStreak) {
        this.lastMessageStreak = lastMessageStreak;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setDeliveryFailed(boolean isDeliveryFailed) {
        this.deliveryFailed = isDeliveryFailed;
    }

    public void setContent(MessageContent content) {
        final MessageContent oldContent = this.content;
        this.content = content;
        // The new content absorbs state from the old one; a null argument throws here after the
        // field is already replaced.
        content.merge(oldContent);
        // Any content change marks the origin as UPDATE.
        this.origin = new MessageOrigin(MessageOrigin.OriginType.UPDATE);
    }

    public void setSendTimestamp(Date date) {
        sendTimestamp = date;
    }

    public void setTimestamp(Date date) {
        setSendTimestamp(date);
    }

    public boolean matchesFingerprint(long fingerprint) {
        return fingerprint == this.fingerprint;
    }

    public void mergeFrom(ChatMessage chatMessage) {
        updateFrom(chatMessage);
    }

    /**
     * Copies only local delivery and layout state; identity and timestamp are kept.
     */
    public void updateFrom(ChatMessage chatMessage) {
        if (chatMessage == null) {
            return;
        }
        sendTimestamp = chatMessage.sendTimestamp;
        delivering = chatMessage.delivering;

        deliveryFailed = chatMessage.deliveryFailed;
        firstMessageStreak = chatMessage.firstMessageStreak;
        lastMessageStreak = chatMessage.lastMessageStreak;
        displayReadMark = chatMessage.displayReadMark;
        content.merge(chatMessage.content);
    }

}
