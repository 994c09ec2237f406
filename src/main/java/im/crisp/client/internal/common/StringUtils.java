package im.crisp.client.internal.common;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;

public final class StringUtils {

    /**
     * Appends the message and suffix to the builder and logs the whole line.
     */
    public static void appendAndLog(StringBuilder builder, String message, String suffix, Logger.Level level, String tag) {
        // The builder keeps what was appended, so each call logs everything written to it before,
        // plus this message.
        builder.append(message).append(suffix);
        Crisp.log(level, tag, builder.toString());
    }
}
