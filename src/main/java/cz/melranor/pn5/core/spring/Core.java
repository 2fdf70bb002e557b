/*
 * CoreAccessor built from plain objects: two separate MapStores, a Config and an anonymous Logger,
 * which therefore logs under the Logger name. Each instance owns fresh stores, so values stored
 * through one Core are not seen by another.
 */
package cz.melranor.pn5.core.spring;

import cz.melranor.pn5.config.Config;
import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.Logger;
import cz.melranor.pn5.core.Store;
import cz.melranor.pn5.reporting.Reporter;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Core for code that runs without JUnit: config.conf is read on creation, the stores live in
 * memory with this instance and there is no reporter.
 */
public class Core implements CoreAccessor {

    private final Store localStore = new MapStore();
    private final Store globalStore = new MapStore();
    private final Config config = new Config();
    private final Logger logger = new Logger() {
    };

    @Override
    public Store getLocalStore() {
        return localStore;
    }

    @Override
    public Store getGlobalStore() {
        return globalStore;
    }

    @Override
    public Config getConfig() {
        return config;
    }

    @Override
    public Optional<Reporter> getReporter() {
        // Always empty, since no reporter exists here.
        return Optional.empty();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /**
     * Backed by a ConcurrentHashMap, so one Core's stores allow concurrent use, while null keys
     * and values throw NullPointerException.
     */
    private static class MapStore implements Store {

        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override
        public <TYPE> TYPE get(String key) {
            // Unchecked cast: a type mismatch surfaces at the caller as a ClassCastException.
            return (TYPE) values.get(key);
        }

        @Override
        public <TYPE> TYPE getOrCalculate(String key, Function<String, TYPE> initFunction) {
            // initFunction runs only while the key is absent; a null result stores nothing and
            // returns null.
            return (TYPE) values.computeIfAbsent(key, initFunction);
        }

        @Override
        public void store(String key, Object value) {
            // Replaces any earlier value under the key.
            values.put(key, value);
        }
    }
}
