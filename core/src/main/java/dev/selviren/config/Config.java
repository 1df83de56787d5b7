package dev.selviren.config;

import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * The run's configuration seen under a key prefix. Values are JUnit configuration parameters, so
 * they come from -D system properties or the test project's junit-platform.properties.
 */
public class Config {
    private final ExtensionContext extensionContext;
    private final String prefix;

    public Config(ExtensionContext extensionContext, String prefix) {
        this.extensionContext = extensionContext;
        this.prefix = prefix;
    }

    public String get(String key) {
        // Null when the key is absent.
        return extensionContext.getConfigurationParameter(prefix + key).orElse(null);
    }

    public boolean containsKey(String key) {
        return get(key) != null;
    }

    public String getOrDefault(String key, String defaultValue) {
        return containsKey(key) ? get(key) : defaultValue;
    }

    public boolean getOrDefault(String key, boolean defaultValue) {
        // Any value other than "true", ignoring case, reads as false. For example, "yes" gives
        // false.
        return containsKey(key) ? Boolean.parseBoolean(get(key)) : defaultValue;
    }

    public boolean getBoolean(String key) {
        return getOrDefault(key, false);
    }
}
