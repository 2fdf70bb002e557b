/*
 * Checks that the Config injected into parameters is one instance shared by the test methods. It
 * expects the test configuration to hold sample.name = pn5 and sample.enabled true, and it checks
 * reads through a prefix sub-config, booleans and missing keys.
 */
package cz.melranor.pn5.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolver;
import org.junit.jupiter.api.extension.RegisterExtension;

class ConfigTest {

    /**
     * Resolves any Config parameter through ConfigHelper.getConfig with the test's
     * ExtensionContext.
     */
    @RegisterExtension
    static final ParameterResolver CONFIG = new ParameterResolver() {
        @Override
        public boolean supportsParameter(ParameterContext p, ExtensionContext e) {
            return p.getParameter().getType() == Config.class;
        }

        @Override
        public Object resolveParameter(ParameterContext p, ExtensionContext e) {
            return ConfigHelper.getConfig(e);
        }
    };

    /**
     * Static so it outlives the per-method instances JUnit creates; whichever test runs first
     * stores its Config, and the other must receive the same object.
     */
    private static Config first;

    @Test
    void loadsConfigOncePerRunAndReadsIt(Config config) {
        if (first == null) first = config;
        assertSame(first, config);
        assertEquals("pn5", config.get("sample.name"));
        // The prefix includes the dot, so "sample." turns sample.name into name.
        Config sample = ConfigHelper.getSubConfig(config, "sample.");
        assertEquals("pn5", sample.get("name"));
        assertTrue(sample.getBoolean("enabled"));
        // A missing key reads as false here, whereas getOrThrow below rejects it.
        assertFalse(sample.getBoolean("absent"));
        // A prefix that no key starts with yields an empty Config.
        assertTrue(new Config(config, "nothing.").isEmpty());
        assertThrows(IllegalArgumentException.class, () -> ConfigHelper.getOrThrow(sample, "absent"));
    }

    @Test
    void sharesTheSameConfigAcrossTests(Config config) {
        loadsConfigOncePerRunAndReadsIt(config);
    }
}
