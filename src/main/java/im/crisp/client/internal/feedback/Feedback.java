package im.crisp.client.internal.feedback;

/**
 * The user's feedback on the conversation, handed to the chat's listeners.
 */
public final class Feedback {
}
