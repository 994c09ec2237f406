/*
 * Builds three shared Gson instances once, in a static initializer, from one GsonBuilder that
 * carries the project's custom type adapters and adapter factories. They differ only in field
 * exclusion and naming. defaultGson skips static and transient fields, and compactGson skips only
 * static fields, so transient fields are written and read. namingGson skips static and transient
 * fields and uses snake_case names. Callers pick an instance through the getters.
 */
package im.crisp.client.internal.serialization;

import android.net.Uri;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import im.crisp.client.external.data.message.Message;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.SessionStatus;
import im.crisp.client.internal.data.UserInfo;
import im.crisp.client.internal.content.MessageAction;
import im.crisp.client.internal.messages.MessageState;
import im.crisp.client.internal.inbound.MessageUpdatedEvent;

import java.lang.reflect.Modifier;
import java.util.Date;

public final class GsonProvider {

    private static final GsonBuilder builder;
    private static final Gson defaultGson;
    private static final Gson compactGson;
    private static final Gson namingGson;

    static {
        builder = new GsonBuilder()
                .registerTypeAdapter(ChatMessage.class, new ChatMessageAdapter())
                .registerTypeAdapter(Date.class, new DateAdapter())
                .registerTypeAdapter(SessionStatus.Options.GameState.class, new GameAdapter())
                .registerTypeAdapter(SessionStatus.Options.FeedbackState.class, new FeedbackAdapter())
                .registerTypeAdapter(SessionStatus.Options.IdentityState.class, new IdentityAdapter())
                .registerTypeAdapter(MessageAction.class, new MessageActionAdapter())
                .registerTypeAdapter(MessageState.class, new MessageStateAdapter())
                .registerTypeAdapter(MessageUpdatedEvent.class, new MessageUpdatedAdapter())
                .registerTypeAdapter(ChatMessage.MessageOrigin.class, new ChatMessageOriginAdapter())
                .registerTypeAdapter(Message.Origin.class, new MessageOriginAdapter())
                .registerTypeAdapter(UserInfo.class, new UserAdapter())
                .registerTypeAdapter(Uri.class, new UriAdapter())
                .registerTypeAdapterFactory(new OutboundMessageAdapter())
                .registerTypeAdapterFactory(new ChatMessageContentAdapter())
                .registerTypeAdapterFactory(new SettingsEventAdapter());

        // The builder is shared, so each later call changes settings on top of the earlier ones.
        // Each create takes a snapshot, so an instance built earlier keeps its own settings.
        defaultGson = builder
                .excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT)
                .create();

        // excludeFieldsWithModifiers replaces the earlier modifier set rather than adding to it,
        // so only STATIC is excluded here.
        compactGson = builder
                .excludeFieldsWithModifiers(Modifier.STATIC)
                .create();

        // The naming policy is set last, so only this instance uses it. A field named
        // sendTimestamp is written and read as send_timestamp.
        namingGson = builder
                .excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT)
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
    }

    public static Gson getDefaultGson() {
        return defaultGson;
    }

    public static Gson getNamingGson() {
        return namingGson;
    }

    public static Gson getCompactGson() {
        return compactGson;
    }

}
