/*
 * Serves an in-memory copy of jira.json over HTTP by matching each "METHOD /path" against a fixed
 * list of routes and editing the loaded JSON tree in place, so a test can read the outcome back
 * through issue(). Each issue is indexed under both its key and its id, and both point to the same
 * node, so a change made through one shows through the other. Every request must carry the Basic
 * credentials held in jira.json, or it gets 401. Unless xsrfToken is null, the POST to
 * NextIteration.jspa must return, as atl_token, the cookie that the GET set.
 */
package dev.selviren.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a Jira server with the TestFLO plugin, not the real one: in memory, its issues,
 * fields, workflow and user loaded from jira.json. It serves only the calls that JiraClient and
 * the TestFLO reporter make. Start it with: java dev.selviren.stubs.JiraStub PORT
 */
public class JiraStub extends Stub {
    private final JsonNode data;
    private final Map<String, ObjectNode> issues = new HashMap<>();
    /**
     * The atlassian.xsrf.token cookie's value; null as on a Jira with XSRF protection off, which
     * sets no cookie and checks no token.
     */
    public String xsrfToken = UUID.randomUUID().toString();
    private int nextAttachmentId = 1;

    public JiraStub() throws IOException {
        data = load("jira.json");
        for (JsonNode issue : data.path("issues")) {
            issues.put(issue.path("key").asText(), (ObjectNode) issue);
            issues.put(issue.path("id").asText(), (ObjectNode) issue);
        }
    }

    public static void main(String[] args) throws IOException {
        new JiraStub().start(Integer.parseInt(args[0]));
    }

    /**
     * The issue of that key or id, as Jira's REST API shows it.
     */
    public ObjectNode issue(String keyOrId) {
        return issues.get(keyOrId);
    }

    @Override
    protected void serve(HttpExchange exchange, String request, byte[] body) throws IOException {
        String credentials = data.path("username").asText() + ":" + data.path("password").asText();
        if (!("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
                .equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            respond(exchange, 401, "Unauthorized");
            return;
        }
        String[] m;
        if (request.equals("GET /rest/api/2/field")) {
            respond(exchange, 200, data.path("fields"));
        } else if ((m = match(request, "GET /rest/api/2/issue/([^/]+)")) != null) {
            respond(exchange, issue(m[1]) == null ? 404 : 200, issue(m[1]) == null ? "Issue Does Not Exist" : issue(m[1]));
        } else if ((m = match(request, "(GET|POST) /rest/api/2/issue/([^/]+)/transitions")) != null) {
            transition(exchange, m[1], issue(m[2]), body);
        } else if ((m = match(request, "DELETE /rest/api/2/attachment/([^/]+)")) != null) {
            for (JsonNode issue : data.path("issues")) {
                ArrayNode attachments = (ArrayNode) issue.path("fields").path("attachment");
                for (int i = attachments.size() - 1; i >= 0; i--) {
                    if (attachments.get(i).path("id").asText().equals(m[1])) {
                        attachments.remove(i);
                        change("%s: attachment %s deleted", issue.path("key").asText(), m[1]);
                    }
                }
            }
            // Answers 204 even when no attachment has that id, where Jira answers 404.
            respond(exchange, 204, null);
        } else if ((m = match(request, "GET /rest/tms/1.0/testplan/test-case-ids/([^/]+)")) != null) {
            respond(exchange, 200, issue(m[1]).path("fields").path("testCases"));
        } else if (request.equals("PUT /rest/tms/1.0/steps/statuses")) {
            JsonNode update = MAPPER.readTree(body);
            ObjectNode issue = issue(update.path("issueId").asText());
            JsonNode steps = issue.path("fields").path(stepsField()).path("stepsRows");
            for (JsonNode row : update.path("rows")) {
                if (row.path("rowIndex").asInt() >= steps.size()) {
                    respond(exchange, 400, String.format("Row with index %d does not exists, max index is %d",
                            row.path("rowIndex").asInt(), steps.size() - 1));
                    return;
                }
            }
            for (JsonNode row : update.path("rows")) {
                ((ObjectNode) steps.get(row.path("rowIndex").asInt())).put("status", row.path("status").asText());
                change("%s: step %d %s", issue.path("key").asText(), row.path("rowIndex").asInt(), row.path("status").asText());
            }
            respond(exchange, 200, update);
        } else if (request.equals("PUT /rest/tms/1.0/steps/comment")) {
            JsonNode comment = MAPPER.readTree(body);
            ObjectNode issue = issue(comment.path("issueId").asText());
            ((ObjectNode) issue.path("fields").path(stepsField()).path("stepsRows").get(comment.path("rowIndex").asInt()))
                    .withArrayProperty("comments").add(comment.path("comment").asText());
            change("%s: step %d comment %s", issue.path("key").asText(), comment.path("rowIndex").asInt(), comment.path("comment").asText());
            respond(exchange, 200, comment);
        } else if (request.equals("POST /rest/tms/1.0/api/steps/attachment")) {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            ObjectNode issue = issue(query.get("issueId"));
            String part = new String(body, StandardCharsets.ISO_8859_1);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(part);
            filename.find();
            String content = part.substring(part.indexOf("\r\n\r\n") + 4, part.lastIndexOf("\r\n--"));
            ((ObjectNode) issue.get("fields")).withArrayProperty("attachment").addObject()
                    .put("id", String.valueOf(nextAttachmentId++))
                    .put("filename", filename.group(1))
                    .put("rowIndex", query.get("rowIndex"))
                    .put("content", new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            change("%s: step %s attachment %s", issue.path("key").asText(), query.get("rowIndex"), filename.group(1));
            respond(exchange, 200, issue.path("fields").path("attachment"));
        } else if (request.equals("GET /secure/NextIteration.jspa")) {
            if (xsrfToken != null) {
                exchange.getResponseHeaders().add("Set-Cookie", "atlassian.xsrf.token=" + xsrfToken + "; Path=/");
            }
            respond(exchange, 200, "<html>Next iteration</html>");
        } else if (request.equals("POST /secure/NextIteration.jspa")) {
            nextIteration(exchange, form(new String(body, StandardCharsets.UTF_8)));
        } else if ((m = match(request, "GET /browse/([^/]+)")) != null) {
            // An iteration is made at once, so the page never shows "Creating next iteration".
            respond(exchange, 200, "<html><h1>" + m[1] + "</h1>" + issue(m[1]).path("fields").path("status").path("name").asText() + "</html>");
        } else {
            respond(exchange, 404, "Not found: " + request);
        }
    }

    private void transition(HttpExchange exchange, String method, ObjectNode issue, byte[] body) throws IOException {
        JsonNode available = data.path("workflow").path(issue.path("fields").path("status").path("name").asText());
        if (method.equals("GET")) {
            respond(exchange, 200, Map.of("transitions", available));
            return;
        }
        String id = MAPPER.readTree(body).path("transition").path("id").asText();
        for (JsonNode transition : available) {
            if (transition.path("id").asText().equals(id)) {
                setStatus(issue, transition.path("to").asText(), transition.path("name").asText());
                respond(exchange, 204, null);
                return;
            }
        }
        respond(exchange, 400, "Transition " + id + " is not available");
    }

    /**
     * Starts a new iteration of the plan: its test cases and their steps go back to To do.
     */
    private void nextIteration(HttpExchange exchange, Map<String, String> form) throws IOException {
        if (xsrfToken != null && !xsrfToken.equals(form.get("atl_token"))) {
            respond(exchange, 403, "XSRF check failed");
            return;
        }
        ObjectNode plan = issue(form.get("testPlanId"));
        ((ObjectNode) plan.get("fields")).withArrayProperty("iterations").add(form.get("iterationName"));
        change("%s: new iteration %s", plan.path("key").asText(), form.get("iterationName"));
        for (JsonNode id : plan.path("fields").path("testCases")) {
            ObjectNode testCase = issue(id.asText());
            setStatus(testCase, "To do", "new iteration");
            testCase.path("fields").path(stepsField()).path("stepsRows").forEach(step -> ((ObjectNode) step).put("status", "To do"));
        }
        respond(exchange, 200, "<html>Iteration started</html>");
    }

    private void setStatus(ObjectNode issue, String status, String why) {
        ((ObjectNode) issue.path("fields").path("status")).put("name", status);
        change("%s: %s, now %s", issue.path("key").asText(), why, status);
    }

    private String stepsField() {
        return data.path("fields").get(0).path("id").asText();
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> form = new HashMap<>();
        for (String pair : encoded.split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                    nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }
}
