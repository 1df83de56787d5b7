/*
 * Builds a new JiraClient, each with its own JAX-RS client, on every call, from the jira.-prefixed
 * settings seen by the extension context.
 */
package dev.selviren.integrations;

import dev.selviren.config.Config;

import org.junit.jupiter.api.extension.ExtensionContext;

public final class JiraExtensionHelper {
    private JiraExtensionHelper() {
    }

    /**
     * A client for the keys jira.url, jira.username and jira.password.
     */
    public static JiraClient getClient(ExtensionContext extensionContext) {
        Config config = new Config(extensionContext, "jira.");
        return new JiraClient(config.get("url"), config.get("username"), config.get("password"));
    }
}
