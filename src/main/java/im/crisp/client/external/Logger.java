package im.crisp.client.external;

import androidx.annotation.NonNull;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Receives the SDK's log events. Messages below the level set with {@link Crisp#setLogLevel} never
 * reach a logger.
 */
public interface Logger {

    void log(@NonNull Level level, @NonNull String tag, @NonNull String message);

    void log(@NonNull String tag, @NonNull Throwable throwable);

    /**
     * Levels from the most verbose to the least verbose.
     */
    enum Level {
        DEBUG,
        INFO,
        WARN,
        ERROR;

        /**
         * Whether messages of the given level pass this level: WARN lets WARN and ERROR through,
         * not INFO or DEBUG.
         */
        public boolean isAtLeast(@NonNull Level level) {
            // Depends on the declaration order. Adding or moving a constant changes which levels
            // pass. For example, DEBUG passes any level, because ordinal 0 is at most any other
            // ordinal.
            return ordinal() <= level.ordinal();
        }

        /**
         * HTTP bodies are logged at DEBUG, request lines at INFO, nothing above.
         */
        @NonNull
        public HttpLoggingInterceptor.Level toHttpLevel() {
            switch (this) {
                case DEBUG:
                    // BODY logs the headers and bodies too. BASIC logs only the request and
                    // response lines.
                    return HttpLoggingInterceptor.Level.BODY;
                case INFO:
                    return HttpLoggingInterceptor.Level.BASIC;
                default:
                    return HttpLoggingInterceptor.Level.NONE;
            }
        }
    }
}
