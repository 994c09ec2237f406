/*
 * Deserializes a ChatMessage in two passes: the base adapter builds the message, then this class
 * reads a send timestamp and five delivery and display flags from the same JSON object and applies
 * them through setters. The second pass never fails the whole read. A parse error there is logged
 * as a warning, and the message is returned as the base adapter built it. create builds a
 * ChatMessage from the values it is given.
 */
package im.crisp.client.internal.serialization;

import androidx.annotation.Nullable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import im.crisp.client.external.Logger;
import im.crisp.client.internal.common.StringUtils;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.UserInfo;
import im.crisp.client.internal.c.LinkPreviewPayload;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;
import java.util.Map;

public final class ChatMessageAdapter extends BaseMessageAdapter<ChatMessage> {

    public ChatMessageAdapter() {
        // The tag starts the warning that is logged when the extra fields cannot be parsed.
        tag = "ChatMessage";
    }

    @Override
    @Nullable
    public ChatMessage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        ChatMessage message = super.deserialize(json, typeOfT, context);

        // A null from the base adapter is returned as is, and no extra fields are read.
        if (message != null) {

            try {
                JsonObject map = json.getAsJsonObject();
                Map<String, JsonElement> keys = map.asMap();

                // A missing key and an explicit JSON null both give a null sendTimestamp, which is
                // then replaced by the message's own timestamp.
                JsonElement sendTimestampElement = keys.containsKey("sendTimestamp") ? map.get("sendTimestamp") : null;
                Date sendTimestamp = sendTimestampElement == null || sendTimestampElement instanceof JsonNull
                        ? null
                        : context.deserialize(sendTimestampElement.getAsJsonPrimitive(), Date.class);
                // Each flag is false when its key is absent. For example, an object holding only
                // "delivering": true yields delivering true and the other four flags false.
                boolean isDelivering = keys.containsKey("delivering") && map.getAsJsonPrimitive("delivering").getAsBoolean();
                boolean isDeliveryFailed = keys.containsKey("deliveryFailed") && map.getAsJsonPrimitive("deliveryFailed").getAsBoolean();
                boolean isFirstMessageStreak = keys.containsKey("isFirstMessageStreak") && map.getAsJsonPrimitive("isFirstMessageStreak").getAsBoolean();
                boolean isLastMessageStreak = keys.containsKey("isLastMessageStreak") && map.getAsJsonPrimitive("isLastMessageStreak").getAsBoolean();
                boolean isDisplayReadMark = keys.containsKey("displayReadMark") && map.getAsJsonPrimitive("displayReadMark").getAsBoolean();

                // Every value is parsed before any setter runs, so a parse error leaves the message
                // exactly as the base adapter built it.
                message.setSendTimestamp(sendTimestamp != null ? sendTimestamp : message.getTimestamp());
                message.setDelivering(isDelivering);
                message.setDeliveryFailed(isDeliveryFailed);
                message.setFirstMessageStreak(isFirstMessageStreak);
                message.setLastMessageStreak(isLastMessageStreak);
                message.setDisplayReadMark(isDisplayReadMark);

            } catch (IllegalStateException | JsonParseException e) {
                // The logged line holds the tag, the raw JSON and the exception message, or a
                // fixed text when the exception has no message.
                StringUtils.appendAndLog(new StringBuilder().append(tag).append(": ").append(json).append("\n"),
                        e.getLocalizedMessage() != null
                                ? e.getLocalizedMessage()
                                : "Error while parsing transient fields of message",
                        " ignoring...", Logger.Level.WARN, "Crisp");
            }

        }

        return message;
    }

    @Override
    public ChatMessage create(
            MessageContent content,
            long fingerprint,
            ChatMessage.MessageAuthor from,
            boolean isMe,
            ChatMessage.MessageOrigin origin,
            List<LinkPreviewPayload> preview,
            Date timestamp,
            ChatMessage.MessageType type,
            boolean read,
            UserInfo userInfo,
            boolean removed,
            boolean automated
    ) {
        // Arguments are passed to the constructor in the same order they are received.
        return new ChatMessage(
                content,
                fingerprint,
                from,
                isMe,
                origin,
                preview,
                timestamp,
                type,
                read,
                userInfo,
                removed,
                automated
        );
    }

}
