/*
 * Reads one boolean configuration parameter without a key prefix, giving false when it is missing.
 */
package dev.selviren.config;

import org.junit.jupiter.api.extension.ExtensionContext;

public final class ConfigHelper {
    private ConfigHelper() {
    }

    public static boolean getBoolean(ExtensionContext extensionContext, String key) {
        return new Config(extensionContext, "").getBoolean(key);
    }
}
