package dev.selviren.core;

/**
 * The framework's log, with {} placeholders filled by the arguments in order.
 */
public interface Logger {
    void log(LogLevel level, String message, Object... args);

    /**
     * Passes no arguments, so any {} in the message stays as text.
     */
    default void warn(String message) {
        log(LogLevel.WARN, message);
    }
}
