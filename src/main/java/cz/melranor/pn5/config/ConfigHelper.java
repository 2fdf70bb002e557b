/*
 * Lets JUnit Jupiter extensions share a single Config per test run and adds lookups for required
 * keys and prefixed subtrees.
 */
package cz.melranor.pn5.config;

import org.junit.jupiter.api.extension.ExtensionContext;

public final class ConfigHelper {

    public static final String KEY = "CONFIG";

    private ConfigHelper() {
    }

    public static Config getConfig(final ExtensionContext context) {
        // The root context's global store outlives each test, so the first caller loads
        // "config.conf" and later callers reuse that instance.
        return context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).getOrComputeIfAbsent(KEY, k -> new Config(), Config.class);
    }

    public static Boolean getBoolean(final ExtensionContext context, final String property) {
        final Config config = getConfig(context);
        return config.containsKey(property) && config.getBoolean(property);
    }

    public static Config getSubConfig(final Config config, final String prefix) {
        return new Config(config, prefix);
    }

    public static String getOrThrow(final Config config, final String key) {
        // Unlike Config.get, a missing key fails fast with the key name in the message.
        if (config.containsKey(key)) return config.get(key);
        else
            throw new IllegalArgumentException(String.format("Cannot find required config parameter: %s", key));
    }
}
