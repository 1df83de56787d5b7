/*
 * Example test that takes a proxy reporter and an SqlClient from Core, checks for a user row,
 * calls a REST endpoint with basic auth, and reports step 0 with a comment and an attachment.
 */
package dev.selviren.example;

import dev.selviren.remote.sql.SqlClient;
import dev.selviren.reporting.ReportTo;
import dev.selviren.reporting.spi.ReporterSPI;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static io.restassured.RestAssured.given;
import static org.hamcrest.Matchers.equalTo;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A test as a user of the framework writes it; junit-platform.properties turns the reporters on.
 */
class LoginTest {
    @Test
    @ReportTo("DEMO-1")
    void userLogsIn(ReporterSPI reporter, SqlClient sql) {
        reporter.markStepAsStarted(0);
        // The query supplies its own inline rows, so it needs no table, only a database reachable
        // through sql.url.
        assertEquals(1, sql.select("SELECT * FROM (VALUES ('tester', 'secret')) AS users(name, password) WHERE name = ?", "tester")
                .rowsAsListOfJsonNodes().size());
        // Expects a server on local port 18081 that answers with the issue's JSON.
        given().auth().preemptive().basic("tester", "secret")
                .get("http://127.0.0.1:18081/rest/api/2/issue/DEMO-1")
                .then().statusCode(200).body("key", equalTo("DEMO-1"));
        reporter.addComment("login form found", 0);
        reporter.attach("form", "txt", "text/plain", new ByteArrayInputStream("user: tester".getBytes(StandardCharsets.UTF_8)), 0);
        reporter.markStepAsPassed(0);
    }
}
