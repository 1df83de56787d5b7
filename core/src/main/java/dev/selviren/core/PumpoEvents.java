/*
 * Writes the framework's log calls to one SLF4J logger; each LogLevel maps by name to SLF4J's
 * Level, and SLF4J fills the {} placeholders.
 */
package dev.selviren.core;

import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * The framework's events, logged through SLF4J.
 */
public class PumpoEvents implements Logger {
    private static final org.slf4j.Logger LOG = LoggerFactory.getLogger(PumpoEvents.class);

    @Override
    public void log(LogLevel level, String message, Object... args) {
        LOG.atLevel(Level.valueOf(level.name())).log(message, args);
    }
}
