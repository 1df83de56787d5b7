/*
 * Runs a nested class of two annotated tests, one passing and one failing, through the Jupiter
 * engine test kit against a local Xray stub, then checks what the stub received. Each test gets a
 * fresh stub, started before it and stopped after it. Key and value pairs given to run are laid
 * over default Xray settings.
 */
package dev.selviren.reporting.xraycloud;

import dev.selviren.reporting.ReportTo;
import dev.selviren.stubs.XrayStub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.platform.testkit.engine.EngineTestKit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

class XrayCloudReporterTest {
    private XrayStub xray;

    @BeforeEach
    void startXray() throws Exception {
        xray = new XrayStub();
        xray.start(0);
    }

    @AfterEach
    void stopXray() {
        xray.stop();
    }

    @Test
    void directModeRecordsEachTestOnceWithItsStatus() {
        // The same execution is reported twice, and each test must still appear in it only once.
        run("xray.test.exec.key", "DEMO-10");
        run("xray.test.exec.key", "DEMO-10");
        // toMap fails on a test that is in the execution twice
        assertEquals(Map.of("10001", "PASSED", "10005", "FAILED"), xray.runs.get("10010").stream()
                .collect(Collectors.toMap(run -> run.path("testIssueId").asText(), run -> run.path("status").asText())));
    }

    @Test
    void queueModePostsToQueueWithoutGraphQl() {
        run("xray.test.exec.key", "DEMO-10", "xray.que.reporting.url", xray.url() + "queue");
        assertEquals(Set.of("DEMO-1 DEMO-10 PASSED", "DEMO-5 DEMO-10 FAILED"), xray.queue.stream()
                .map(report -> report.path("testKey").asText() + " " + report.path("testExecKey").asText() + " " + report.path("status").asText())
                .collect(Collectors.toSet()));
        // Exactly one POST per test and no other request, so queue mode makes no GraphQL call.
        assertEquals(List.of("POST /queue", "POST /queue"), xray.requests);
    }

    @Test
    void nothingIsSentWithoutExecutionKey() {
        run();
        // Without an execution key, the stub sees no request at all.
        assertEquals(List.of(), xray.requests);
    }

    static class TwoTests {
        @Test
        @ReportTo(value = "DEMO-1", cloud = true)
        void passes() {
        }

        @Test
        @ReportTo(value = "DEMO-5", cloud = true)
        void fails() {
            // This deliberate failure is what produces the FAILED status in the reports.
            fail("on purpose");
        }
    }

    private void run(String... config) {
        // Autodetection lets Jupiter load extensions registered through the service loader.
        Map<String, String> parameters = new HashMap<>(Map.of("junit.jupiter.extensions.autodetection.enabled", "true",
                "xray.url", xray.url(), "xray.client.id", "demo-client", "xray.client.secret", "demo-secret"));
        // The arguments are read as key and value pairs, so an odd count throws at config[i + 1].
        for (int i = 0; i < config.length; i += 2) {
            parameters.put(config[i], config[i + 1]);
        }
        EngineTestKit.engine("junit-jupiter").selectors(selectClass(TwoTests.class)).configurationParameters(parameters).execute()
                .testEvents().assertStatistics(stats -> stats.succeeded(1).failed(1));
    }
}
