/*
 * Builds the outbound event that sets the visitor's avatar; Gson's built-in URL handling writes
 * the URL as its string form under "avatar".
 */
package im.crisp.client.internal.payload;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.OutboundEvent;

import java.net.URL;

/**
 * The visitor's avatar.
 */
public final class SetAvatar extends OutboundEvent {

    public static final String EVENT_NAME = "session:set_avatar";

    @SerializedName("avatar")
    private final URL avatar;

    public SetAvatar(URL avatar) {
        this.eventName = EVENT_NAME;
        this.avatar = avatar;
    }
}
