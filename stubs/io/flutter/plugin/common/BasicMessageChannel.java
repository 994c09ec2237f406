package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter embedding's BasicMessageChannel: only its MessageHandler and Reply,
 * which the web-view plug-in uses on the engine messenger.
 */
public final class BasicMessageChannel {

    private BasicMessageChannel() {
    }

    /** The handler of the messages on a channel. */
    public interface MessageHandler {

        void onMessage(Object message, Reply reply);
    }

    /** The answer to one message. */
    public interface Reply {

        void reply(Object reply);
    }
}
