/*
 * Builds, from a JUnit extension context, one accessor that bundles two stores, the configuration,
 * an optional reporter and a logger. Per-test state lives in JUnit's context stores rather than in
 * this object, so separately created instances for the same context share it.
 */
package cz.melranor.pn5.core.junit5;

import cz.melranor.pn5.config.Config;
import cz.melranor.pn5.config.ConfigHelper;
import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.Logger;
import cz.melranor.pn5.core.Store;
import cz.melranor.pn5.core.StoreWrapper;
import cz.melranor.pn5.reporting.Reporter;
import cz.melranor.pn5.reporting.junit.JUnitReporterStorageSupport;

import java.util.Optional;

import org.junit.jupiter.api.extension.ExtensionContext;

public class Core implements CoreAccessor {

    private final Store localStore;
    private final Store globalStore;
    private final Config config;
    private final Optional<Reporter> maybeReporter;
    private Logger logger;

    public Core(ExtensionContext extensionContext) {
        // The namespace built from Core.class keeps these entries apart from other extensions'
        // entries in the same context.
        this.localStore = new StoreWrapper(extensionContext.getStore(ExtensionContext.Namespace.create(Core.class)));
        // Taking the root context's global-namespace store gives one store shared by every context
        // under that root.
        this.globalStore = new StoreWrapper(extensionContext.getRoot().getStore(ExtensionContext.Namespace.GLOBAL));
        this.config = ConfigHelper.getConfig(extensionContext);
        this.maybeReporter = JUnitReporterStorageSupport.findReporterIn(extensionContext);

        // The anonymous subclass overrides nothing, so logging uses only what Logger itself
        // supplies.
        this.logger = new Logger() {
        };
    }

    /**
     * Returns a fresh instance each call and caches nothing.
     */
    public static Core get(ExtensionContext extensionContext) {
        return new Core(extensionContext);
    }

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
        return maybeReporter;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }
}
