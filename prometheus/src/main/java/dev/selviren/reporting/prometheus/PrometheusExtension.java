/*
 * Resolves the test class's PrometheusReporter at each callback. It brackets the class with suite
 * start and completion, and each test with a test case start and a passed or failed completion.
 */
package dev.selviren.reporting.prometheus;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Drives the PrometheusReporter of each test class: the suite around all of its tests, a test
 * case around each. Does nothing where reporting is disabled.
 */
public class PrometheusExtension implements BeforeAllCallback, BeforeEachCallback, AfterEachCallback, AfterAllCallback {
    @Override
    public void beforeAll(ExtensionContext extensionContext) {
        // A null reporter means reporting is off for this context, and then every callback does
        // nothing.
        PrometheusReporter reporter = PrometheusReporter.resolve(extensionContext);
        if (reporter != null) {
            reporter.startTestSuite();
        }
    }

    @Override
    public void beforeEach(ExtensionContext extensionContext) {
        PrometheusReporter reporter = PrometheusReporter.resolve(extensionContext);
        if (reporter != null) {
            // The display name identifies the test case, so afterEach passes the same name when
            // completing it.
            reporter.startTestcase(extensionContext.getDisplayName());
        }
    }

    @Override
    public void afterEach(ExtensionContext extensionContext) {
        PrometheusReporter reporter = PrometheusReporter.resolve(extensionContext);
        // An execution exception marks the test case failed; otherwise it completes normally.
        if (reporter != null && extensionContext.getExecutionException().isPresent()) {
            reporter.completeTestcaseFailed(extensionContext.getDisplayName());
        } else if (reporter != null) {
            reporter.completeTestcase(extensionContext.getDisplayName());
        }
    }

    @Override
    public void afterAll(ExtensionContext extensionContext) {
        PrometheusReporter reporter = PrometheusReporter.resolve(extensionContext);
        if (reporter != null) {
            reporter.completeTestSuite();
        }
    }
}
