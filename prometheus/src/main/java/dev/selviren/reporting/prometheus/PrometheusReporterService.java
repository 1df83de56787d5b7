/*
 * Supplies JUnit reporting with the Prometheus reporter cached for the test class, or a
 * NullReporter when there is no test class or reporting is disabled.
 */
package dev.selviren.reporting.prometheus;

import dev.selviren.reporting.NullReporter;
import dev.selviren.reporting.junit.JUnitReporterService;
import dev.selviren.reporting.spi.ReporterSPI;

import org.junit.jupiter.api.extension.ExtensionContext;

public class PrometheusReporterService implements JUnitReporterService {

    @Override
    public ReporterSPI getReporter(ExtensionContext extensionContext) {
        PrometheusReporter prometheusReporter = PrometheusReporter.resolve(extensionContext);
        if (prometheusReporter == null) {
            return new NullReporter();
        }
        return prometheusReporter;
    }
}
