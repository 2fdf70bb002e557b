/*
 * Keeps a test's Reporter in the JUnit extension store, under a namespace and key both built from
 * the Reporter class. Storing and later lookups for the same context therefore meet in the same
 * slot.
 */
package cz.melranor.pn5.reporting.junit;

import cz.melranor.pn5.reporting.Reporter;

import java.util.Optional;

import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Adds support to find the {@link Reporter} from the JUnit Extension Store context.
 */
public class JUnitReporterStorageSupport {

    public static Optional<Reporter> findReporterIn(ExtensionContext extensionContext) {
        // Empty when nothing was stored under this key for the context.
        return Optional.ofNullable(getReporterStore(extensionContext).get(Reporter.class, Reporter.class));
    }

    public static void storeReporter(ExtensionContext extensionContext, Reporter reporter) {
        // A second call replaces the earlier reporter under the same key.
        getReporterStore(extensionContext).put(Reporter.class, reporter);
    }

    private static ExtensionContext.Store getReporterStore(ExtensionContext extensionContext) {
        return extensionContext.getStore(ExtensionContext.Namespace.create(Reporter.class));
    }
}
