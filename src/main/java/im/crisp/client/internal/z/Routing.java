package im.crisp.client.internal.z;

public final class Routing {

    /**
     * Which sample conversation the chat shows.
     */
    public enum Mode {
        DEFAULT,
        PICKER,
        CAROUSEL
    }
}
