/*
 * Sleeps without a checked exception; when interrupted it returns early and sets the thread's
 * interrupt flag again.
 */
package dev.selviren.core.util;

public final class TestUtils {
    private TestUtils() {
    }

    public static void threadSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
