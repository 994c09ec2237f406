/*
 * Turns a message JSON object into a T with Gson: deserialize reads the shared message fields,
 * fills defaults for the optional ones, and then builds typed content chosen by the message type.
 * Subclasses supply create, which receives every parsed value and decides what object is returned.
 * Input that cannot be read, whose type has no content class, or whose content is rejected yields
 * null plus an error log line, so callers must handle null instead of an exception.
 */
package im.crisp.client.internal.serialization;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.content.TextMessage;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.UserInfo;
import im.crisp.client.internal.c.LinkPreviewPayload;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

/** @noinspection SameParameterValue */
abstract class BaseMessageAdapter<T> implements JsonDeserializer<T> {

    /**
     * Prefix for the log lines written by deserialize; this class never assigns it, so it prints
     * as null until something sets it.
     */
    protected String tag;

    public BaseMessageAdapter() {}

    @Override
    public T deserialize(
            final JsonElement json,
            final Type typeOfT,
            final JsonDeserializationContext context)
            throws JsonParseException {
        try {
            final JsonObject dataMap = json.getAsJsonObject();

            final long fingerprint = dataMap.getAsJsonPrimitive("fingerprint").getAsLong();

            final ChatMessage.MessageAuthor from =
                    context.deserialize(dataMap.getAsJsonPrimitive("from"), ChatMessage.MessageAuthor.class);
            // The has check short-circuits, so an absent is_me defaults to false; read, removed
            // and automated below follow the same rule.
            final boolean isMe =
                    dataMap.has("is_me") && dataMap.getAsJsonPrimitive("is_me").getAsBoolean();
            final ChatMessage.MessageOrigin origin;
            // An absent or JSON-null origin becomes a CHAT origin, so create never receives a null
            // origin.
            if (dataMap.has("origin") && !dataMap.get("origin").isJsonNull()) {
                origin = context.deserialize(dataMap.getAsJsonPrimitive("origin"), ChatMessage.MessageOrigin.class);
            } else {
                origin = new ChatMessage.MessageOrigin(ChatMessage.MessageOrigin.OriginType.CHAT);
            }
            List<LinkPreviewPayload> preview;
            // Preview stays null, not an empty list, when the field is missing or JSON null.
            if (dataMap.has("preview") && !dataMap.get("preview").isJsonNull()) {
                preview =
                        context.deserialize(
                                dataMap.getAsJsonArray("preview"),
                                ChatMessage.PREVIEW_LIST_TYPE);
            } else {
                preview =  null;
            }
            final boolean read = dataMap.has("read") && dataMap.getAsJsonPrimitive("read").getAsBoolean();
            final Date timestamp = context.deserialize(dataMap.getAsJsonPrimitive("timestamp"), Date.class);

            final UserInfo user =
                    context.deserialize(dataMap.getAsJsonObject("user"), UserInfo.class);

            final boolean removed = dataMap.has("removed") && dataMap.getAsJsonPrimitive("removed").getAsBoolean();
            final boolean automated = dataMap.has("automated") && dataMap.getAsJsonPrimitive("automated").getAsBoolean();

            final ChatMessage.MessageType type = context.deserialize(dataMap.getAsJsonPrimitive("type"), ChatMessage.MessageType.class);
            // The parsed type picks the content class; a type with no entry in TYPE_TO_CLASS ends
            // parsing with a log line and null.
            final Class<?> contentClass = ChatMessage.MessageType.TYPE_TO_CLASS.get(type);
            if(contentClass == null) {
                Crisp.log(Logger.Level.ERROR, "Crisp", tag + ": type field - expected one of [text, file, animation, audio, picker, field, carousel] found " + type + ", ignoring...");
                return null;
            }

            final JsonElement contentData = dataMap.get("content");
            final MessageContent content;
            // TEXT is special-cased because its content is a bare string rather than an object;
            // any other shape, for example {"text":"hi"}, leaves content null and the message is
            // dropped without a log line.
            if(type == ChatMessage.MessageType.TEXT) {
                // Text content is only accepted as a plain string
                if(contentData.isJsonPrimitive() && contentData.getAsJsonPrimitive().isString()) {
                    final String text = contentData.getAsString();
                    content = new TextMessage(text);
                } else {
                    content = null;
                }
            } else {
                // Non-text types need an object here; a primitive makes getAsJsonObject throw
                // IllegalStateException, which the catch below handles.
                content = context.deserialize(contentData.getAsJsonObject(), contentClass);
            }
            if(content == null) {
                return null;
            }

            return create(content, fingerprint, from, isMe, origin, preview, timestamp, type, read, user, removed, automated);
        } catch (ClassCastException | IllegalArgumentException | IllegalStateException | JsonParseException e) {
            String error = e.getLocalizedMessage();
            Crisp.log(Logger.Level.ERROR, "Crisp", tag + ": " + json + "\n" + (error == null ? "Error while parsing message" : error) + " ignoring...");
            return null;
        }
    }

    /**
     * Builds the result from the parsed values; deserialize calls it only with non-null content
     * and origin, while preview, and whatever the context returned for from, timestamp and user,
     * may be null.
     */
    public abstract T create(
            final MessageContent content,
            final long fingerprint,
            final ChatMessage.MessageAuthor from,
            final boolean isMe,
            final ChatMessage.MessageOrigin origin,
            final List<LinkPreviewPayload> preview,
            final Date timestamp,
            final ChatMessage.MessageType type,
            final boolean read,
            final UserInfo userInfo,
            final boolean removed,
            final boolean automated);


}
