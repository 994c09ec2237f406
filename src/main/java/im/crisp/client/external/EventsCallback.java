package im.crisp.client.external;

import androidx.annotation.NonNull;

import im.crisp.client.external.data.message.Message;

import java.util.Map;

/**
 * Host callbacks. Crisp looks each method up by name, so the names and parameters must stay as
 * they are.
 */
public interface EventsCallback {

    /**
     * The parameters marked NonNull are never passed as null.
     */
    void onSessionLoaded(@NonNull String sessionId);

    void onChatOpened();

    void onChatClosed();

    void onMessageReceived(@NonNull Message message);

    void onMessageSent(@NonNull Message message);

    /**
     * The data of a push notification, as string keys and values.
     */
    void onNotificationReceived(@NonNull Map<String, String> data);
}
