/*
 * Holds a typing state with its excerpt; createDefault gives the stop state with no excerpt,
 * meaning nobody is typing.
 */
package im.crisp.client.internal.j;

import com.google.gson.annotations.SerializedName;

/**
 * Whether an operator is composing a message.
 */
public final class Compose {

    @SerializedName("type")
    private String type;

    @SerializedName("excerpt")
    private String excerpt;

    public static Compose createDefault() {
        Compose compose = new Compose();
        compose.type = "stop";
        return compose;
    }
}
