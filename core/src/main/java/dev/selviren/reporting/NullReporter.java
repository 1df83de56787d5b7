package dev.selviren.reporting;

import dev.selviren.reporting.spi.ReporterSPI;

/**
 * A reporter that does nothing.
 */
public class NullReporter implements ReporterSPI {
}
