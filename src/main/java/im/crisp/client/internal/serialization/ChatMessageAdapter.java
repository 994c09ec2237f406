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

/**
 * Extends the base message parsing with the fields its log message calls transient: send
 * timestamp, delivery state, streak flags and read mark.
 */
public final class ChatMessageAdapter extends BaseMessageAdapter<ChatMessage> {

    public ChatMessageAdapter() {
        tag = "ChatMessage";
    }

    @Override
    @Nullable
    public ChatMessage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        ChatMessage r = super.deserialize(json, typeOfT, context);

        // A null base result is returned as is. The extra fields are only applied to a parsed
        // message.
        if (r != null) {

            try {
                JsonObject map = json.getAsJsonObject();
                Map<String, JsonElement> keys = map.asMap();

                // An absent or JSON null sendTimestamp becomes null here and then falls back to
                // the message timestamp.
                JsonElement sendTimestampElement = keys.containsKey("sendTimestamp") ? map.get("sendTimestamp") : null;
                Date sendTimestamp = sendTimestampElement == null || sendTimestampElement instanceof JsonNull
                        ? null
                        : (Date) context.deserialize(sendTimestampElement.getAsJsonPrimitive(), Date.class);
                // A missing flag counts as false.
                boolean isDelivering = keys.containsKey("delivering") && map.getAsJsonPrimitive("delivering").getAsBoolean();
                boolean isDeliveryFailed = keys.containsKey("deliveryFailed") && map.getAsJsonPrimitive("deliveryFailed").getAsBoolean();
                boolean isFirstMessageStreak = keys.containsKey("isFirstMessageStreak") && map.getAsJsonPrimitive("isFirstMessageStreak").getAsBoolean();
                boolean isLastMessageStreak = keys.containsKey("isLastMessageStreak") && map.getAsJsonPrimitive("isLastMessageStreak").getAsBoolean();
                boolean isDisplayReadMark = keys.containsKey("displayReadMark") && map.getAsJsonPrimitive("displayReadMark").getAsBoolean();

                // Every value is parsed before any setter runs, so a parse error leaves r exactly
                // as the base adapter built it.
                r.setSendTimestamp(sendTimestamp != null ? sendTimestamp : r.getTimestamp());
                r.setDelivering(isDelivering);
                r.setDeliveryFailed(isDeliveryFailed);
                r.setFirstMessageStreak(isFirstMessageStreak);
                r.setLastMessageStreak(isLastMessageStreak);
                r.setDisplayReadMark(isDisplayReadMark);

            } catch (IllegalStateException | JsonParseException e) {
                // A parse error in these fields is logged at WARN and the message is still
                // returned.
                StringUtils.appendAndLog(new StringBuilder().append(tag).append(": ").append(json).append("\n"),
                        e.getLocalizedMessage() != null
                                ? e.getLocalizedMessage()
                                : "Error while parsing transient fields of message",
                        " ignoring...", Logger.Level.WARN, "Crisp");
            }

        }

        return r;
    }

    @Override
    public ChatMessage create(
            MessageContent content,
            long origin,
            ChatMessage.MessageAuthor from,
            boolean read,
            ChatMessage.MessageOrigin timestamp,
            List<LinkPreviewPayload> date,
            Date type,
            ChatMessage.MessageType mid,
            boolean automated,
            UserInfo edited,
            boolean webInfo,
            boolean sendTimestamp
    ) {
        return new ChatMessage(
                content,
                origin,
                from,
                read,
                timestamp,
                date,
                type,
                mid,
                automated,
                edited,
                webInfo,
                sendTimestamp
        );
    }

}
