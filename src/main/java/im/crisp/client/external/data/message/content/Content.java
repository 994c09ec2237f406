package im.crisp.client.external.data.message.content;

/**
 * Base of the external message contents. The concrete class gives the message type (see
 * {@link im.crisp.client.external.data.message.Message.Type#getTypeMap()}).
 */
public abstract class Content {
}
