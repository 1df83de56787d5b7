package dev.selviren.reporting.spi;

import java.io.InputStream;

/**
 * What the framework tells a reporter around each test. Steps are 0-based; a null step means the
 * whole test case. Every method does nothing unless a reporter overrides it.
 */
public interface ReporterSPI {
    /**
     * Null means the reporter has no test case key.
     */
    default String getTestcaseKey() {
        return null;
    }

    /**
     * Core ignores the returned value.
     */
    default boolean markTestAsStarted() {
        return true;
    }

    default void markStepsAsPending() {
    }

    default void markTestAsPassed() {
    }

    default void markTestAsFailed() {
    }

    default void markStepAsStarted(int step) {
    }

    default void markStepAsSkipped(int step) {
    }

    default void markStepAsPassed(int step) {
    }

    default void markStepAsFailed(int step) {
    }

    default void addComment(String comment, Integer step) {
    }

    default void addThrowable(Throwable throwable, Integer step) {
    }

    default void attach(String name, String fileExtension, String type, InputStream stream, Integer step) {
    }
}
