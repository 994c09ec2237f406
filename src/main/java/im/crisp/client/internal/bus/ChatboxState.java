package im.crisp.client.internal.bus;

/**
 * Whether the chat box has been shown since the SDK was configured.
 */
public final class ChatboxState {

    /**
     * Shared across the whole process. Stays false until setOpened(true) is called.
     */
    private static boolean opened;

    public static void setOpened(boolean isOpened) {
        opened = isOpened;
    }

    public static boolean isOpened() {
        return opened;
    }
}
