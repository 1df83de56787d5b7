/*
 * Keeps the test runs of each execution issue id in runs. Each list starts empty, only AddTests
 * adds to it and only UpdateTestRunStatus changes it, so TestExecutionTests and TestRun see what
 * earlier calls added. GraphQL calls need the token that authenticate returns, while /queue and
 * authenticate need none. Every request body is parsed as JSON before routing.
 */
package dev.selviren.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Xray Cloud and its reporting queue, not the real ones: in memory, its API keys,
 * tests and test executions loaded from xray.json. It answers the authenticate call, the GraphQL
 * operations XrayCloudClient sends (read by operation name and variables), and keeps what is posted
 * to /queue. Start it with: java dev.selviren.stubs.XrayStub PORT
 */
public class XrayStub extends Stub {
    private final JsonNode data;
    private final String token = UUID.randomUUID().toString();
    /**
     * The test runs of each test execution's issue id: id, testIssueId and status.
     */
    public final Map<String, List<ObjectNode>> runs = new HashMap<>();
    /**
     * What was posted to the queue, in order.
     */
    public final List<JsonNode> queue = new CopyOnWriteArrayList<>();

    public XrayStub() throws IOException {
        data = load("xray.json");
        data.path("executions").forEach(id -> runs.put(id.asText(), new ArrayList<>()));
    }

    public static void main(String[] args) throws IOException {
        new XrayStub().start(Integer.parseInt(args[0]));
    }

    @Override
    protected void serve(HttpExchange exchange, String request, byte[] body) throws IOException {
        JsonNode json = MAPPER.readTree(body);
        if (request.equals("POST /api/v2/authenticate")) {
            boolean known = data.path("clients").path(json.path("client_id").asText()).asText().equals(json.path("client_secret").asText());
            respond(exchange, known ? 200 : 401, known ? MAPPER.valueToTree(token) : "Invalid client credentials");
        } else if (request.equals("POST /queue")) {
            queue.add(json);
            change("queue: %s", json);
            respond(exchange, 202, null);
        } else if (!request.equals("POST /api/v2/graphql")) {
            respond(exchange, 404, "Not found: " + request);
        } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            respond(exchange, 401, "Unauthorized");
        } else {
            respond(exchange, 200, Map.of("data", graphql(json.path("operationName").asText(), json.path("variables"))));
        }
    }

    private ObjectNode graphql(String operation, JsonNode variables) {
        ObjectNode answer = MAPPER.createObjectNode();
        switch (operation) {
            case "IssueId" -> {
                // Only a JQL of the form key = X is understood here, whereas Xray evaluates any
                // JQL.
                String key = variables.path("jql").asText().replace("key = ", "");
                for (Map.Entry<String, String> kind : Map.of("tests", "getTests", "executions", "getTestExecutions").entrySet()) {
                    ArrayNode results = answer.putObject(kind.getValue()).putArray("results");
                    if (data.path(kind.getKey()).has(key)) {
                        results.addObject().put("issueId", data.path(kind.getKey()).path(key).asText());
                    }
                }
            }
            case "TestExecutionTests" -> {
                ArrayNode results = answer.putObject("getTestExecution").putObject("tests").putArray("results");
                runs.get(variables.path("issueId").asText()).forEach(run -> results.addObject().put("issueId", run.path("testIssueId").asText()));
            }
            case "AddTests" -> {
                List<ObjectNode> execution = runs.get(variables.path("issueId").asText());
                for (JsonNode testIssueId : variables.path("testIssueIds")) {
                    execution.add(MAPPER.createObjectNode().put("id", UUID.randomUUID().toString())
                            .put("testIssueId", testIssueId.asText()).put("status", "TO DO"));
                    change("execution %s: test %s added", variables.path("issueId").asText(), testIssueId.asText());
                }
                answer.putObject("addTestsToTestExecution").set("addedTests", variables.path("testIssueIds"));
            }
            case "TestRun" -> runs.get(variables.path("testExecIssueId").asText()).stream()
                    .filter(run -> run.path("testIssueId").asText().equals(variables.path("testIssueId").asText()))
                    .forEach(run -> answer.putObject("getTestRun").put("id", run.path("id").asText()));
            case "UpdateTestRunStatus" -> runs.values().stream().flatMap(List::stream)
                    .filter(run -> run.path("id").asText().equals(variables.path("id").asText()))
                    .forEach(run -> {
                        run.put("status", variables.path("status").asText());
                        change("test run of %s: %s", run.path("testIssueId").asText(), variables.path("status").asText());
                    });
            default -> throw new IllegalArgumentException("Unknown operation " + operation);
        }
        return answer;
    }
}
