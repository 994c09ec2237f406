package channel;

/** Stand-in for the Flutter embedding's BasicMessageChannel.MessageHandler. */
public interface MessageHandler {

    void onMessage(Object message, Reply reply);
}
