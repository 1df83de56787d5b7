package dev.selviren.integrations;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.Response;

import java.util.Map;

import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

/**
 * A client of Jira's REST API v2, authenticated with basic auth.
 */
public class JiraClient {
    /**
     * Must stay equal to the prefix TestFloReporter.attach puts into file names, since
     * removePumpoAttachments picks the attachments to delete by it.
     */
    private static final String ATTACHMENT_PREFIX = "pn5::attachment::";
    private final Client client;
    private final String url;

    public JiraClient(String url, String username, String password) {
        this.url = url;
        client = ClientBuilder.newClient()
                .register(HttpAuthenticationFeature.basic(username, password))
                .register(JacksonFeature.class)
                .register(MultiPartFeature.class);
    }

    /**
     * A target at the Jira base URL.
     */
    public WebTarget target() {
        return client.target(url);
    }

    /**
     * The id of the field whose schema's custom type is the one given, or null.
     */
    public String getCustomFieldId(String schemaType) {
        // Reads the whole field list on each call and returns the first match.
        for (JsonNode field : target().path("rest/api/2/field").request().get(JsonNode.class)) {
            if (schemaType.equals(field.path("schema").path("custom").asText())) {
                return field.path("id").asText();
            }
        }
        return null;
    }

    /**
     * The issue mapped onto the type, or null when it is not found.
     */
    public <T> T fetchJiraTicketByKey(String key, Class<T> type) {
        try (Response response = target().path("rest/api/2/issue/{key}").resolveTemplate("key", key).request().get()) {
            // Only 404 becomes null; any other status, including other errors, goes to readEntity
            // as if it held the issue.
            return response.getStatus() == 404 ? null : response.readEntity(type);
        }
    }

    public <T> T fetchJiraTicketById(Integer id, Class<T> type) {
        // The id goes into the same issue path, which Jira accepts with either an id or a key.
        return fetchJiraTicketByKey(String.valueOf(id), type);
    }

    /**
     * Unlike fetchJiraTicketByKey, a status outside 2xx is not mapped to null: get(type) throws a
     * WebApplicationException.
     */
    public <T> T fetchJiraTicketsByPath(String path, Class<T> type) {
        return target().path(path).request().get(type);
    }

    /**
     * Applies the comma-separated transitions in order, each found by name among the issue's
     * available ones.
     *
     * @return false when one is not available or fails
     */
    public boolean transitionIssue(String key, String transitions) {
        WebTarget issueTransitions = target().path("rest/api/2/issue/{key}/transitions").resolveTemplate("key", key);
        for (String name : transitions.split(",")) {
            String id = null;
            // The list is fetched again for every name, because each applied transition changes
            // which ones the issue offers. If two share a name, the last one wins.
            for (JsonNode transition : issueTransitions.request().get(JsonNode.class).path("transitions")) {
                if (transition.path("name").asText().equals(name.trim())) {
                    id = transition.path("id").asText();
                }
            }
            if (id == null) {
                // Transitions already applied stay applied when a later one is missing or fails.
                return false;
            }
            try (Response response = issueTransitions.request().post(Entity.json(Map.of("transition", Map.of("id", id))))) {
                if (response.getStatus() / 100 != 2) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Deletes the issue's attachments that the reporters added.
     */
    public void removePumpoAttachments(String key) {
        JsonNode issue = fetchJiraTicketByKey(key, JsonNode.class);
        for (JsonNode attachment : issue.path("fields").path("attachment")) {
            if (attachment.path("filename").asText().startsWith(ATTACHMENT_PREFIX)) {
                target().path("rest/api/2/attachment/{id}").resolveTemplate("id", attachment.path("id").asText())
                        .request().delete().close();
            }
        }
    }

    /**
     * The issue's page as a user sees it.
     */
    public String getIssueAsUser(String key) {
        return target().path("browse/{key}").resolveTemplate("key", key).request().get(String.class);
    }
}
