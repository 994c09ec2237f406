/*
 * Builds the outbound event that sets the visitor's nickname, written by Gson under "nickname";
 * the constructor sets the event name.
 */
package im.crisp.client.internal.payload;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.OutboundEvent;

/**
 * The visitor's nickname.
 */
public final class SetNickname extends OutboundEvent {

    public static final String EVENT_NAME = "session:set_nickname";

    @SerializedName("nickname")
    private final String nickname;

    public SetNickname(String nickname) {
        this.eventName = EVENT_NAME;
        this.nickname = nickname;
    }
}
