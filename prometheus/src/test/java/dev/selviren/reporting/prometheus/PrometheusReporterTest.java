/*
 * Runs nested test classes through EngineTestKit with autodetection and Prometheus settings.
 * Against a real local Pushgateway process, it checks that suite and test case metrics arrive with
 * their labels. It also checks that malformed labels are dropped and that disabled reporting gives
 * a NullReporter. The first test needs the prometheus-pushgateway executable on the path.
 */
package dev.selviren.reporting.prometheus;

import dev.selviren.reporting.NullReporter;
import dev.selviren.reporting.spi.ReporterSPI;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.platform.testkit.engine.EngineTestKit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

class PrometheusReporterTest {
    /**
     * Every configuration key in these tests sits under the reporter's own prefix.
     */
    private static final String PREFIX = PrometheusReporter.CONFIG_PREFIX;

    @Test
    void suiteAndTestCaseMetricsReachTheGateway() throws Exception {
        int port;
        // Asks the system for a free port and closes the socket at once, so the gateway can bind
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // An empty persistence file turns persistence off, so each run starts with no metrics.
        Process gateway = new ProcessBuilder("prometheus-pushgateway", "--web.listen-address=127.0.0.1:" + port, "--persistence.file=")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            String url = "http://127.0.0.1:" + port;
            get(url + "/-/ready");
            // Key, value pairs: reporting on, the gateway as endpoint, job "ci", per-test
            // tracking, and one extra label, team=qa.
            String[] config = {PREFIX + "enabled", "true", PREFIX + "endpoint", url, PREFIX + "job", "ci",
                    PREFIX + "testcases.track", "true", PREFIX + "labels", "team=qa"};
            // One test passes and one fails on purpose, so this suite must show one failure.
            run(TwoTests.class, config).testEvents().assertStatistics(stats -> stats.succeeded(1).failed(1));
            run(OneTest.class, config).testEvents().assertStatistics(stats -> stats.succeeded(1));
            String metrics = get(url + "/metrics");
            // TwoTests ran two tests, hence the value 2; the extra team label also appears on
            // suite metrics.
            assertMetric(metrics, "suite_execution_total{", "job=\"ci\"", "suite_name=\"PrometheusReporterTest$TwoTests\"", "team=\"qa\"", "} 2");
            assertMetric(metrics, "suite_execution_total{", "job=\"ci\"", "suite_name=\"PrometheusReporterTest$OneTest\"", "} 1");
            assertMetric(metrics, "suite_execution_failed{", "suite_name=\"PrometheusReporterTest$TwoTests\"", "team=\"qa\"", "} 1");
            // Test case names are the display names, "passes()" and "fails()".
            assertMetric(metrics, "test_execution_total{", "result=\"passed\"", "test_case_name=\"passes()\"", "team=\"qa\"");
            assertMetric(metrics, "test_execution_total{", "result=\"failed\"", "test_case_name=\"fails()\"", "team=\"qa\"");
        } finally {
            // Stops the gateway even when an assertion fails.
            gateway.destroy();
        }
    }

    @Test
    void invalidLabelsAreDroppedAndDisabledReportingGivesNullReporter() {
        // Of "env=ci,bad,a=b=c, =x", only env=ci is expected to remain; the entry without "=", the
        // one with two, and the blank key are all dropped.
        run(Labelled.class, PREFIX + "enabled", "true", PREFIX + "labels", "env=ci,bad,a=b=c, =x");
        // The built-in keys suite_name, suite_url and branch come first, followed by the
        // configured labels.
        assertArrayEquals(new String[]{"suite_name", "suite_url", "branch", "env"}, ((PrometheusReporter) Labelled.reporter).classLabelKeys);
        // Unconfigured leaves enabled unset, so the service returns a NullReporter, written into
        // the same static field that Labelled used.
        run(Unconfigured.class);
        assertInstanceOf(NullReporter.class, Labelled.reporter);
    }

    static class TwoTests {
        @Test
        void passes() {
        }

        @Test
        void fails() {
            fail("on purpose");
        }
    }

    static class OneTest {
        @Test
        void passes() {
        }
    }

    static class Labelled {
        /**
         * Static so that the outer test can read the reporter after the run.
         */
        static ReporterSPI reporter;

        /**
         * Builds a reporter from the nested test's context, as the service does in a real run.
         */
        @RegisterExtension
        static BeforeEachCallback capture = context -> reporter = new PrometheusReporterService().getReporter(context);

        @Test
        void test() {
        }
    }

    /**
     * Inherits the test and the capture extension, and runs without any Prometheus configuration.
     */
    static class Unconfigured extends Labelled {
    }

    private static org.junit.platform.testkit.engine.EngineExecutionResults run(Class<?> testClass, String... config) {
        Map<String, String> parameters = new HashMap<>(Map.of("junit.jupiter.extensions.autodetection.enabled", "true"));
        // Pairs are read as key, value; a key given here overrides the default of the same name.
        for (int i = 0; i < config.length; i += 2) {
            parameters.put(config[i], config[i + 1]);
        }
        // Returns the recorded events so that callers can assert the pass and fail counts.
        return EngineTestKit.engine("junit-jupiter").selectors(selectClass(testClass)).configurationParameters(parameters).execute();
    }

    private static void assertMetric(String metrics, String... parts) {
        // A metric is found when a single line of the exposition text contains every part, in any
        // order, so the gateway's label order does not matter.
        assertTrue(metrics.lines().anyMatch(line -> {
            for (String part : parts) {
                if (!line.contains(part)) {
                    return false;
                }
            }
            return true;
        }), () -> String.join(" ", parts) + " not in\n" + metrics);
    }

    /**
     * The page's text, asked again while the gateway is starting.
     */
    private static String get(String url) throws Exception {
        // Attempts 0 to 300 are tried, with a 100 ms pause after each failure, about 30 seconds in
        // all; the failure on attempt 300 is rethrown.
        for (int attempt = 0; ; attempt++) {
            try (InputStream in = new URL(url).openStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                if (attempt == 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }
}
