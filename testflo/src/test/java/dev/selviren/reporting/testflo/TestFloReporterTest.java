/*
 * Runs small nested test classes through the JUnit Platform test kit, with extensions autodetected
 * and pointed at a fresh JiraStub on a free port, then checks what the stub's in-memory issues
 * hold. run takes extra configuration parameters as name-value pairs, on top of the Jira URL and
 * fixed credentials. Before each test the iteration manager's static instance is reset by
 * reflection, so starting an iteration happens again. Stub state carries over between two runs
 * inside one test, but not between tests.
 */
package dev.selviren.reporting.testflo;

import com.fasterxml.jackson.databind.JsonNode;

import dev.selviren.reporting.ReportTo;
import dev.selviren.reporting.spi.ReporterSPI;
import dev.selviren.stubs.JiraStub;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.platform.testkit.engine.EngineExecutionResults;
import org.junit.platform.testkit.engine.EngineTestKit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;
import static org.junit.platform.testkit.engine.EventConditions.finishedWithFailure;
import static org.junit.platform.testkit.engine.TestExecutionResultConditions.instanceOf;
import static org.junit.platform.testkit.engine.TestExecutionResultConditions.message;

class TestFloReporterTest {
    private JiraStub jira;

    @BeforeEach
    void startJira() throws Exception {
        jira = new JiraStub();
        jira.start(0);
        // Each test's runs ask for a new iteration as if in a new JVM.
        Field instance = TestFloIterationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @AfterEach
    void stopJira() {
        jira.stop();
    }

    @Test
    void testCaseGetsResultStepCommentAndAttachment() {
        // Passing marks step 0 passed, comments on it and attaches form.txt, so stepsRows[0] of
        // the steps field the stub reads must hold both the status and the comment.
        run(Passing.class, "testflo.enabled", "true").testEvents().assertStatistics(stats -> stats.succeeded(1));
        JsonNode fields = jira.issue("DEMO-1").path("fields");
        assertEquals("Pass", fields.path("status").path("name").asText());
        JsonNode step = fields.path("customfield_10100").path("stepsRows").path(0);
        assertEquals("Pass", step.path("status").asText());
        assertEquals("form shown", step.path("comments").path(0).asText());
        assertEquals("pn5::attachment::form.txt", fields.path("attachment").path(0).path("filename").asText());
        assertEquals("login form", fields.path("attachment").path(0).path("content").asText());

        // On the same stub, the failing run must leave DEMO-1 at Fail and with no attachments, so
        // the prefixed attachment from the first run has to be deleted.
        run(Failing.class, "testflo.enabled", "true").testEvents().assertStatistics(stats -> stats.failed(1));
        assertEquals("Fail", fields.path("status").path("name").asText());
        assertEquals(0, fields.path("attachment").size());
    }

    @Test
    void templateReportsToPlansCaseInOneNewIteration() {
        // Both methods report to DEMO-2 under plan DEMO-3, yet the result must land on DEMO-4
        // while DEMO-2 stays To do.
        run(FromTemplate.class, "testflo.enabled", "true", "testflo.testplan.key", "DEMO-3",
                "testflo.iteration.autostart", "true", "testflo.timeZoneCity", "Tokyo")
                .testEvents().assertStatistics(stats -> stats.succeeded(2));
        assertEquals("Pass", jira.issue("DEMO-4").path("fields").path("status").path("name").asText());
        assertEquals("To do", jira.issue("DEMO-2").path("fields").path("status").path("name").asText());
        JsonNode iterations = jira.issue("DEMO-3").path("fields").path("iterations");
        // Two test methods must lead to one iteration, not one each.
        assertEquals(1, iterations.size());
        // The iteration is named by a yyyy-MM-dd HH:mm time that must lie within an hour of now in
        // Asia/Tokyo; a name made in UTC would be nine hours off and fail.
        LocalDateTime named = LocalDateTime.parse(iterations.path(0).asText(), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        assertTrue(Duration.between(named, LocalDateTime.now(ZoneId.of("Asia/Tokyo"))).abs().toHours() < 1, named::toString);

        // The manager is not reset between these runs. Without a plan key, both tests must fail
        // with an IllegalStateException about the missing Test Plan.
        run(FromTemplate.class, "testflo.enabled", "true").testEvents().assertStatistics(stats -> stats.failed(2))
                .assertThatEvents().haveAtLeastOne(finishedWithFailure(instanceOf(IllegalStateException.class),
                        message(text -> text.contains("without providing a Test Plan"))));
    }

    @Test
    void iterationStartsOnJiraThatSetsNoXsrfCookie() {
        jira.xsrfToken = null;
        run(FromTemplate.class, "testflo.enabled", "true", "testflo.testplan.key", "DEMO-3", "testflo.iteration.autostart", "true")
                .testEvents().assertStatistics(stats -> stats.succeeded(2));
        assertEquals(1, jira.issue("DEMO-3").path("fields").path("iterations").size());
    }

    @Test
    void nothingIsSentWhenTestFloIsNotEnabled() {
        run(Passing.class).testEvents().assertStatistics(stats -> stats.succeeded(1));
        // The stub records every request, even a refused one, so an empty list means no call was
        // made at all.
        assertEquals(List.of(), jira.requests);
    }

    static class Passing {
        @Test
        @ReportTo("DEMO-1")
        void test(ReporterSPI reporter) {
            reporter.markStepAsPassed(0);
            reporter.addComment("form shown", 0);
            reporter.attach("form", "txt", "text/plain", new ByteArrayInputStream("login form".getBytes(StandardCharsets.UTF_8)), 0);
        }
    }

    static class Failing {
        @Test
        @ReportTo("DEMO-1")
        void test() {
            fail("on purpose");
        }
    }

    static class FromTemplate {
        @Test
        @ReportTo("DEMO-2")
        void first() {
        }

        @Test
        @ReportTo("DEMO-2")
        void second() {
        }
    }

    private EngineExecutionResults run(Class<?> testClass, String... config) {
        // Copied into a HashMap because Map.of is immutable and the loop adds to it.
        Map<String, String> parameters = new HashMap<>(Map.of("junit.jupiter.extensions.autodetection.enabled", "true",
                "jira.url", jira.url(), "jira.username", "tester", "jira.password", "secret"));
        // Reads the pairs two at a time; a later pair replaces a default of the same name, and an
        // odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < config.length; i += 2) {
            parameters.put(config[i], config[i + 1]);
        }
        return EngineTestKit.engine("junit-jupiter").selectors(selectClass(testClass)).configurationParameters(parameters).execute();
    }
}
