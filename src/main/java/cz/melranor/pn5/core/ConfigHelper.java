/*
 * Loads config.properties from the classpath and caches it as a string map in the root JUnit store
 * under KEY, so every extension context of the run shares one copy. getConfig is the entry point,
 * and initConfig runs only when KEY is absent from that store. A missing file yields an empty map,
 * and a file that fails to read throws IllegalStateException.
 */
package cz.melranor.pn5.core;

import static org.junit.jupiter.api.extension.ExtensionContext.Namespace.GLOBAL;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.extension.ExtensionContext;

public final class ConfigHelper {

    public static final String KEY = "CONFIG";

    private static final String CONFIG_PATH = "config.properties";

    private ConfigHelper() {};

    @SuppressWarnings("unchecked")
    public static Map<String, String> getConfig(ExtensionContext context) {
        return context.getRoot().getStore(GLOBAL).getOrComputeIfAbsent(KEY, k -> initConfig(), Map.class);
    }

    private static Map<String, String> initConfig() {
        return Optional.ofNullable(ConfigHelper.class.getClassLoader().getResourceAsStream(CONFIG_PATH))
                .map(s -> {
                    Properties properties = new Properties();
                    // try (s) closes the resource stream once loading ends, whether it succeeds or
                    // fails.
                    try (s) {
                        properties.load(s);
                        return properties.stringPropertyNames().stream()
                                .collect(Collectors.toMap(k -> k, properties::getProperty));
                    } catch (IOException e) {
                        throw new IllegalStateException("failed to read properties file");
                    }
                }).orElseGet(HashMap::new);
    }
}
