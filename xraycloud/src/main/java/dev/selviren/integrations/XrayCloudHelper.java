package dev.selviren.integrations;

import dev.selviren.config.Config;

public final class XrayCloudHelper {
    public enum testStatus {
        PASSED, FAILED
    }

    private XrayCloudHelper() {
    }

    /**
     * A client for the reporter's "xray." keys; it contacts nothing until it is used.
     */
    public static XrayCloudClient getClient(Config config) {
        // Keys are read without the "xray." prefix; only url falls back to a default.
        return new XrayCloudClient(config.getOrDefault("url", "https://xray.cloud.getxray.app/"),
                config.get("client.id"), config.get("client.secret"), config.get("que.reporting.url"));
    }
}
