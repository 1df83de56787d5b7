/*
 * Log levels; each name must equal an SLF4J Level constant.
 */
package dev.selviren.core;

public enum LogLevel {
    DEBUG, INFO, WARN, ERROR
}
