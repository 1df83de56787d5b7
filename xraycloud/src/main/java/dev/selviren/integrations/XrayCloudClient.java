/*
 * Every call but sendReportToQue goes through graphql. On first use it fetches a token and keeps
 * it in the token field, then posts the operation name, query text and variables, returns the data
 * node and throws PumpoException when the answer has errors. One key lookup asks getTests and
 * getTestExecutions together, so it serves either kind of key. addTestsToTestExecIfNotExist sends
 * AddTests only for the tests the execution does not yet list. sendReportToQue posts straight to
 * the queue URL and uses no token.
 */
package dev.selviren.integrations;

import com.fasterxml.jackson.databind.JsonNode;

import dev.selviren.PumpoException;
import dev.selviren.Utils;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.glassfish.jersey.jackson.JacksonFeature;

/**
 * A client of Xray Cloud's API v2: it authenticates with the client id and secret for a token,
 * then asks GraphQL. Results can go to a queue at the queue reporting URL instead.
 */
public class XrayCloudClient {
    private final Client client = ClientBuilder.newClient().register(JacksonFeature.class);
    private final String url;
    private final String clientId;
    private final String clientSecret;
    private final String queReportingUrl;
    /**
     * Null until the first graphql call, then reused by every later call.
     */
    private String token;

    public XrayCloudClient(String url, String clientId, String clientSecret, String queReportingUrl) {
        this.url = url;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.queReportingUrl = queReportingUrl;
    }

    /**
     * The issue id of a test or test execution key.
     */
    public String transformIssueKeyToIssueId(String key) {
        JsonNode data = graphql("IssueId", "query IssueId($jql: String!) { "
                + "getTests(jql: $jql, limit: 1) { results { issueId } } "
                + "getTestExecutions(jql: $jql, limit: 1) { results { issueId } } }", Map.of("jql", "key = " + key));
        // data holds one entry per query field, and the first entry with a result wins, in the
        // answer's order.
        for (JsonNode found : data) {
            if (found.path("results").size() > 0) {
                return found.path("results").get(0).path("issueId").asText();
            }
        }
        throw new PumpoException(Utils.mFormat("Xray knows no test or test execution {}", key));
    }

    public void addTestsToTestExecIfNotExist(List<String> testIssueIds, String testExecKey) {
        String testExecIssueId = transformIssueKeyToIssueId(testExecKey);
        // The listing is capped at 100 tests, so tests past the first 100 count as missing and are
        // sent to AddTests.
        JsonNode tests = graphql("TestExecutionTests", "query TestExecutionTests($issueId: String!) { "
                + "getTestExecution(issueId: $issueId) { tests(limit: 100) { results { issueId } } } }", Map.of("issueId", testExecIssueId));
        // Copied because remove changes the list. remove(Object) drops one occurrence, so a
        // duplicate id stays missing once; ids [A, B] against a listing of [B] leave [A] to add.
        List<String> missing = new ArrayList<>(testIssueIds);
        tests.path("getTestExecution").path("tests").path("results").forEach(test -> missing.remove(test.path("issueId").asText()));
        // No mutation is sent at all when every test is already in the execution.
        if (!missing.isEmpty()) {
            graphql("AddTests", "mutation AddTests($issueId: String!, $testIssueIds: [String]!) { "
                    + "addTestsToTestExecution(issueId: $issueId, testIssueIds: $testIssueIds) { addedTests warning } }",
                    Map.of("issueId", testExecIssueId, "testIssueIds", missing));
        }
    }

    public String getTestRunIdForTest(String testIssueId, String testExecIssueId) {
        return graphql("TestRun", "query TestRun($testIssueId: String!, $testExecIssueId: String!) { "
                + "getTestRun(testIssueId: $testIssueId, testExecIssueId: $testExecIssueId) { id } }",
                Map.of("testIssueId", testIssueId, "testExecIssueId", testExecIssueId)).path("getTestRun").path("id").asText();
    }

    public void updateTestRunStatus(String testRunId, Enum<XrayCloudHelper.testStatus> status) {
        // The enum constant's name is sent unchanged as the status string.
        graphql("UpdateTestRunStatus", "mutation UpdateTestRunStatus($id: String!, $status: String!) { "
                + "updateTestRunStatus(id: $id, status: $status) }", Map.of("id", testRunId, "status", status.name()));
    }

    /**
     * Posts the result to the queue, which reports it to Xray later.
     */
    public void sendReportToQue(String testKey, String testExecKey, Enum<XrayCloudHelper.testStatus> status) {
        // The response is closed unread, and post does not throw on an error status, so a failing
        // queue raises nothing here.
        client.target(queReportingUrl).request()
                .post(Entity.json(Map.of("testKey", testKey, "testExecKey", testExecKey, "status", status.name())))
                .close();
    }

    private JsonNode graphql(String operationName, String query, Map<String, Object> variables) {
        if (token == null) {
            // The authenticate answer is a JSON string, and asText takes it without the quotes.
            token = client.target(url).path("api/v2/authenticate").request()
                    .post(Entity.json(Map.of("client_id", clientId, "client_secret", clientSecret)), JsonNode.class).asText();
        }
        JsonNode response = client.target(url).path("api/v2/graphql").request()
                .header("Authorization", "Bearer " + token)
                .post(Entity.json(Map.of("operationName", operationName, "query", query, "variables", variables)), JsonNode.class);
        // A GraphQL answer can come with status 200 and an errors member, so the body is checked
        // rather than the status alone.
        if (response.has("errors")) {
            throw new PumpoException(Utils.mFormat("Xray answered {} with {}", operationName, response.get("errors")));
        }
        return response.path("data");
    }
}
