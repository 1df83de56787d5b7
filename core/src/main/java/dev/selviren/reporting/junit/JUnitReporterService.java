package dev.selviren.reporting.junit;

import dev.selviren.reporting.spi.ReporterSPI;

import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Makes a reporter for each test; listed in META-INF/services, and asked by Core before each test.
 */
public interface JUnitReporterService {
    /**
     * Called once per test. The result goes into that test's reporter list as returned.
     */
    ReporterSPI getReporter(ExtensionContext extensionContext);
}
