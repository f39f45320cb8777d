/*
 * Defines the sink for SDK log output, with one method for leveled messages and one for errors
 * with their throwable, plus the level order used to filter them.
 */
package im.crisp.client.external;

import androidx.annotation.NonNull;

/**
 * Receives the SDK logs
 * @see Crisp#addLogger(Logger)
 */
public interface Logger {

    /**
     * Logs a message
     * @param level {@link Level} of the message
     * @param tag Tag of the message
     * @param msg Message to log
     */
    void log(@NonNull Level level, @NonNull String tag, @NonNull String msg);

    /**
     * Logs an error
     * @param msg Message to log, can be empty
     * @param throwable Exception having occurred
     */
    void log(@NonNull String msg, @NonNull Throwable throwable);

    /**
     * Log levels, from the most verbose to the least
     */
    enum Level {
        /**
         * Declaration order is the order isAtLeast compares: DEBUG has ordinal 0, INFO 1, WARN 2
         * and ERROR 3.
         */
        DEBUG, INFO, WARN, ERROR;

        /**
         * Tells whether this level lets messages of the given level through.
         * At WARN, WARN and ERROR messages pass, while INFO and DEBUG do not.
         * @param level {@link Level} of a message
         * @return {@code true} when this level is as verbose as {@code level} or more
         */
        public boolean isAtLeast(@NonNull final Level level) {
            // At DEBUG, 0 is at most every ordinal, so every message passes; at ERROR, only ERROR
            // messages do.
            return ordinal() <= level.ordinal();
        }
    }
}
