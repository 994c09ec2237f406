/*
 * Builds the outbound event for the session:set_user_name name; the constructor sets the event
 * name and the single field.
 */
package im.crisp.client.internal.payload;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.OutboundEvent;

/**
 * The visitor's name, kept on the session.
 */
public final class SetUserName extends OutboundEvent {

    public static final String EVENT_NAME = "session:set_user_name";

    /**
     * The JSON key is "nickname" even though the event is named for the user name.
     */
    @SerializedName("nickname")
    private final String nickname;

    public SetUserName(String nickname) {
        this.eventName = EVENT_NAME;
        this.nickname = nickname;
    }
}
