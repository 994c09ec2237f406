package text;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;

/**
 * Builds a log line from its parts and logs it through the SDK's logger.
 */
public final class StringUtils {

    public static void appendAndLog(StringBuilder builder, String label, String suffix, Logger.Level level, String tag) {
        // A null label is skipped. A null suffix is written as "null", and the builder keeps the
        // appended text.
        if (label != null) builder.append(label);
        builder.append(suffix);
        Crisp.log(level, tag, builder.toString());
    }
}
