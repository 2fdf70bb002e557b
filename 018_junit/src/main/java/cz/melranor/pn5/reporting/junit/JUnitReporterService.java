package cz.melranor.pn5.reporting.junit;

import cz.melranor.pn5.reporting.ReportTo;
import cz.melranor.pn5.reporting.Reporter;

import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * JUnit Lookup class for ServiceLoader Pattern
 */
public interface JUnitReporterService {
    /**
     * Used only when exactly one implementation is found, and then called for every annotated
     * test.
     */
    Reporter getReporter(ExtensionContext extensionContext, ReportTo annotation);
}
