package channel;

/** Stand-in for the Flutter embedding's BasicMessageChannel.Reply: the answer to one message. */
public interface Reply {

    void reply(Object reply);
}
