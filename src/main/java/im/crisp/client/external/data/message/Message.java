/*
 * Models one chat message, built through Builder and turned to JSON by toJSON with the shared Gson
 * instance. Builder derives the message Type from the runtime class of the content through Type's
 * class map and rejects classes missing from it, so every built message has a type matching its
 * content. Origin turns a string or an Origin.Type into an origin value, falling back to chat with
 * a warning log on input it does not accept. All message fields are final and set once from the
 * builder; isMe reports whether the sender is the user.
 */
package im.crisp.client.external.data.message;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.external.data.message.content.AnimationContent;
import im.crisp.client.external.data.message.content.AudioContent;
import im.crisp.client.external.data.message.content.CarouselContent;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.data.message.content.FieldContent;
import im.crisp.client.external.data.message.content.FileContent;
import im.crisp.client.external.data.message.content.PickerContent;
import im.crisp.client.external.data.message.content.TextContent;
import im.crisp.client.internal.serialization.GsonProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Message {

    public static enum Type {
        @SerializedName("text")
        TEXT,
        @SerializedName("file")
        FILE,
        @SerializedName("animation")
        ANIMATION,
        @SerializedName("audio")
        AUDIO,
        @SerializedName("picker")
        PICKER,
        @SerializedName("field")
        FIELD,
        @SerializedName("carousel")
        CAROUSEL;

        // Maps each content class to its message type.
        private static final Map<Class<? extends Content>, Type> TO_TYPE = new HashMap<>();

        static {
            // Builder looks keys up by exact class, so a subclass of one of these content classes
            // finds no entry and is rejected.
            TO_TYPE.put(TextContent.class, TEXT);
            TO_TYPE.put(FileContent.class, FILE);
            TO_TYPE.put(AnimationContent.class, ANIMATION);
            TO_TYPE.put(AudioContent.class, AUDIO);
            TO_TYPE.put(PickerContent.class, PICKER);
            TO_TYPE.put(FieldContent.class, FIELD);
            TO_TYPE.put(CarouselContent.class, CAROUSEL);
        }

        /**
         * Returns the map itself, not a copy, so a change made through it changes which content
         * classes Builder accepts.
         */
        public static Map<Class<? extends Content>, Type> getTypeMap() {
            return TO_TYPE;
        }
    }

    /**
     * Only USER makes isMe return true.
     */
    public static enum From {
        @SerializedName("user")
        USER,
        @SerializedName("operator")
        OPERATOR
    }

    public static final class Origin {

        /**
         * Each constant carries the same string as its serialized name; Origin compares incoming
         * values against these strings.
         */
        public static enum Type {
            @SerializedName("chat")
            CHAT("chat"),
            @SerializedName("email")
            EMAIL("email"),
            @SerializedName("urn")
            URN("urn"),
            @SerializedName("diff")
            DIFF("diff"),
            @SerializedName("history")
            HISTORY("history"),
            @SerializedName("local")
            LOCAL("local"),
            @SerializedName("network")
            NETWORK("network"),
            @SerializedName("update")
            UPDATE("update");

            private final String value;
            Type(final String value) {
                this.value = value;
            }
            private String getValue() {
                return value;
            }
        }

        /**
         * Origin value; urn:* origins keep their full value, unknown origins fall back to chat.
         */
        private final String value;
        private Type type;

        /**
         * value must not be null, since startsWith is called on it first. Examples: "urn:abc"
         * gives URN and keeps "urn:abc"; "email" gives EMAIL; a bare "urn" or "sms" matches
         * nothing and becomes chat with a warning.
         */
        private Origin(final String value) {
            if (!value.startsWith("urn:")) {
                for (final Type type : Type.values()) {
                    // URN is skipped here so a bare "urn" without a suffix is not accepted as an
                    // origin.
                    if (type != Type.URN && value.equals(type.getValue())) {
                        this.type = type;
                        break;
                    }
                }
            } else {
                this.type = Type.URN;
            }

            if (this.type == null) {
                this.type = Type.CHAT;
                this.value = this.type.getValue();
                Crisp.log(Logger.Level.WARN, "Crisp", "Expected one of " + Type.CHAT.getValue() + ", " + Type.EMAIL.getValue() + " or " + Type.URN.getValue() + ":* origin, received " + value + " instead, defaulting to " + this.value);
            } else {
                this.value = value;
            }
        }

        /**
         * URN becomes CHAT with a warning, since a type alone has no urn:* suffix; any other type
         * takes its own string, e.g. EMAIL gives "email".
         */
        private Origin(final Type type) {
            if (type == Type.URN) {
                this.type = Type.CHAT;
                this.value = this.type.getValue();
                Crisp.log(Logger.Level.WARN, "Crisp", "Expected one of " + Type.CHAT.getValue() + " or " + Type.EMAIL.getValue() + ", received " + type + " instead, defaulting to " + this.type);
            } else {
                this.type = type;
                this.value = this.type.getValue();
            }
        }

        public static Origin fromString(final String value) {
            return new Origin(value);
        }

        public static Origin fromType(final Type type) {
            return new Origin(type);
        }

        public String getValue() {
            return value;
        }

    }

    public static final class Builder {

        private final String websiteId;
        private final String sessionId;
        private final long fingerprint;
        private final From from;
        private final Origin origin;
        private final Content content;
        private final Type type;
        private final long timestamp;
        private final User user;
        /**
         * preview stays null and read stays false unless their setters are called before build.
         */
        private List<Preview> preview;
        private boolean read;

        public Builder(String websiteId, String sessionId, long fingerprint, From from, Origin origin, Content content, long timestamp, User user) {
            // content must not be null, since getClass is called on it; an unmapped class throws
            // IllegalArgumentException before any field is set.
            this.type = Type.getTypeMap().get(content.getClass());
            if (this.type == null) {
                throw new IllegalArgumentException("Unsupported content " + content.getClass().getSimpleName() + " class");
            }
            this.websiteId = websiteId;
            this.sessionId = sessionId;
            this.fingerprint = fingerprint;
            this.from = from;
            this.origin = origin;
            this.content = content;
            this.timestamp = timestamp;
            this.user = user;
        }

        public Builder setPreview(List<Preview> preview) {
            this.preview = preview;
            return this;
        }

        public Builder setRead(boolean read) {
            this.read = read;
            return this;
        }

        /**
         * build checks nothing beyond the constructor's type lookup; other fields may be null.
         */
        public Message build() {
            return new Message(this);
        }

    }

    @SerializedName("website_id")
    private final String websiteId;

    @SerializedName("session_id")
    private final String sessionId;

    @SerializedName("fingerprint")
    private final long fingerprint;

    @SerializedName("from")
    private final From from;

    @SerializedName("origin")
    private final Origin origin;

    @SerializedName("content")
    private final Content content;

    @SerializedName("type")
    private final Type type;

    @SerializedName("timestamp")
    private final long timestamp;

    @SerializedName("user")
    private final User user;

    @SerializedName("preview")
    private final List<Preview> preview;

    @SerializedName("read")
    private final boolean read;

    private Message(Builder builder) {
        websiteId = builder.websiteId;
        sessionId = builder.sessionId;
        fingerprint = builder.fingerprint;
        type = builder.type;
        from = builder.from;
        origin = builder.origin;
        content = builder.content;
        preview = builder.preview;
        read = builder.read;
        timestamp = builder.timestamp;
        user = builder.user;
    }

    public String getWebsiteId() {
        return websiteId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getFingerprint() {
        return fingerprint;
    }

    public From getFrom() {
        return from;
    }

    public Origin getOrigin() {
        return origin;
    }

    public Content getContent() {
        return content;
    }

    public Type getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public User getUser() {
        return user;
    }

    public List<Preview> getPreview() {
        return preview;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * True only when from is USER; OPERATOR and a null sender both give false.
     */
    public boolean isMe() {
        return from == From.USER;
    }

    /**
     * How content, origin and the enums appear in the JSON depends on the Gson setup returned by
     * GsonProvider.
     */
    public String toJSON() {
        return GsonProvider.getDefaultGson().toJson(this);
    }

}
