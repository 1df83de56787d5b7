/*
 * Runs small nested test classes through the JUnit Platform Launcher with extension autodetection
 * on, then reads the JSON in target/allure-results to check what reached the report. Each test
 * calls run with a nested class and optional configuration pairs. It then uses result to pick that
 * class's newest result file, and attachments to map attachment names to file contents. The SQL
 * test needs an in-memory H2 database that outlives its connections, and the REST test passes the
 * local server's port to Calling through a static field.
 */
package dev.selviren.reporting.allure;

import com.codeborne.selenide.logevents.SelenideLogger;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import dev.selviren.remote.sql.SqlClient;
import dev.selviren.reporting.spi.ReporterSPI;

import io.restassured.RestAssured;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;
import static org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder.request;

/**
 * Runs small test classes as a test project would, with Core autodetected. The Launcher is used
 * rather than EngineTestKit, since only the Launcher calls allure-jupiter's listener, which writes
 * the results.
 */
class AllureReporterTest {
    /**
     * The directory that both result and attachments read from, relative to the working directory.
     */
    private static final Path RESULTS = Path.of("target/allure-results");
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
     * the table created in the test is still there when Querying connects.
     */
    private static final String DB = "jdbc:h2:mem:allure;DB_CLOSE_DELAY=-1";
    /**
     * Static because the Launcher creates the Calling instance itself; it must be set before
     * Calling runs.
     */
    static int port;

    @Test
    void attachmentFromReporterParameterIsInResults() throws Exception {
        run(Attaching.class);
        // Both the name and the content come straight from the reporter.attach call in Attaching.
        assertEquals("hello", attachments(result(Attaching.class)).get("greeting"));
    }

    @Test
    void sqlSelectAndUpdateAreAttached() throws Exception {
        try (Connection connection = DriverManager.getConnection(DB)) {
            // Two rows with ids 1 and 2, so the select with id > 0 returns both and the update of
            // id 2 affects one.
            connection.createStatement().execute("CREATE TABLE person(id INT, name VARCHAR(20));"
                    + "INSERT INTO person VALUES (1, 'Ada'), (2, 'Linus')");
        }
        // sql.url becomes a configuration parameter, which Core reads under the "sql." prefix to
        // build the SqlClient.
        run(Querying.class, "sql.url", DB);
        Map<String, String> attachments = attachments(result(Querying.class));
        // Attachment names carry a "[pn5]" prefix, and the rendered query is HTML-escaped, so ">"
        // appears as "&gt;".
        String select = attachments.get("[pn5] SQL Select");
        assertTrue(select.contains("SELECT name FROM person WHERE id &gt; ?") && select.contains("Ada") && select.contains("Linus"), select);
        String update = attachments.get("[pn5] SQL Update");
        // The update attachment shows the affected-row count 1 inside a pre element.
        assertTrue(update.contains("UPDATE person SET name = ? WHERE id = ?") && update.contains("<pre>1</pre>"), update);
    }

    @Test
    void restAssuredCallIsAttached() throws Exception {
        // Port 0 lets the system choose a free port, which is read back after start.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ping", exchange -> {
            // The content length 4 matches the four bytes of "pong".
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("pong".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        port = server.getAddress().getPort();
        try {
            run(Calling.class);
        } finally {
            // Stopped in finally so that a failed run does not leave the server bound.
            server.stop(0);
        }
        Map<String, String> attachments = attachments(result(Calling.class));
        // The Request attachment holds the URL, but the body "pong" may sit under any attachment
        // name, hence the search over all values.
        assertTrue(attachments.get("Request").contains("/ping"), attachments.toString());
        assertTrue(attachments.values().stream().anyMatch(content -> content.contains("pong")), attachments.toString());
    }

    @Test
    void selenideStepIsAllureStep() throws Exception {
        run(Stepping.class);
        // The first Allure step of the result must carry the Selenide step's name.
        String step = result(Stepping.class).path("steps").path(0).path("name").asText();
        assertTrue(step.contains("open the shop"), step);
    }

    static class Attaching {
        @Test
        void test(ReporterSPI reporter) {
            // A null step attaches the file to the whole test case.
            reporter.attach("greeting", "txt", "text/plain", new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)), null);
        }
    }

    static class Querying {
        @Test
        void test(SqlClient sql) {
            // Both rows match id > 0; changing the data created above changes these counts.
            assertEquals(2, sql.select("SELECT name FROM person WHERE id > ?", 0).rowsAsListOfJsonNodes().size());
            assertEquals(1, sql.update("UPDATE person SET name = ? WHERE id = ?", "Grace", 2).rowsAffected());
        }
    }

    static class Calling {
        @Test
        void test() {
            RestAssured.get("http://127.0.0.1:" + port + "/ping").then().statusCode(200);
        }
    }

    static class Stepping {
        @Test
        void test() {
            // The body is empty because only the step event itself is checked.
            SelenideLogger.step("open the shop", () -> {
            });
        }
    }

    private static void run(Class<?> testClass, String... config) {
        // Autodetection loads Core through the service registry, as a test project would.
        Map<String, String> parameters = new HashMap<>(Map.of("junit.jupiter.extensions.autodetection.enabled", "true"));
        // Config is read as key, value pairs; an odd-length array would fail on its last index.
        for (int i = 0; i < config.length; i += 2) {
            parameters.put(config[i], config[i + 1]);
        }
        SummaryGeneratingListener listener = new SummaryGeneratingListener();
        LauncherFactory.create().execute(request().selectors(selectClass(testClass)).configurationParameters(parameters).build(), listener);
        // Fails the outer test when the nested one failed, listing its failures.
        assertEquals(0, listener.getSummary().getTotalFailureCount(), () -> listener.getSummary().getFailures().toString());
    }

    /**
     * The latest Allure result of the class's test.
     */
    private static JsonNode result(Class<?> testClass) throws Exception {
        List<JsonNode> results = new ArrayList<>();
        // Only files ending in -result.json are results; the attachment files in the same
        // directory are skipped.
        for (File file : RESULTS.toFile().listFiles((dir, name) -> name.endsWith("-result.json"))) {
            JsonNode result = new ObjectMapper().readTree(file);
            // The trailing "." stops a class whose name merely starts with the same text from
            // matching.
            if (result.path("fullName").asText().startsWith(testClass.getName() + ".")) {
                results.add(result);
            }
        }
        // Earlier runs leave older results in the directory, so the result with the largest stop
        // timestamp is taken; if there are none, orElseThrow throws NoSuchElementException.
        return results.stream().max(Comparator.comparingLong(result -> result.path("stop").asLong())).orElseThrow();
    }

    /**
     * Attachment names to contents, of the result and its steps.
     */
    private static Map<String, String> attachments(JsonNode result) throws Exception {
        Map<String, String> attachments = new HashMap<>();
        // findValues collects every "attachments" array at any depth, so step attachments are
        // included along with the test's own.
        for (JsonNode attachment : result.findValues("attachments")) {
            for (JsonNode each : attachment) {
                // "source" is a file name inside the results directory; a later attachment with
                // the same name overwrites an earlier one.
                attachments.put(each.path("name").asText(), Files.readString(RESULTS.resolve(each.path("source").asText())));
            }
        }
        return attachments;
    }
}
