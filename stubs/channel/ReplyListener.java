package channel;

/** The same BasicMessageChannel.Reply, under the name the code gives the answer to a message it sends. */
public interface ReplyListener extends Reply {
}
