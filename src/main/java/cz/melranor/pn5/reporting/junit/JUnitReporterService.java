package cz.melranor.pn5.reporting.junit;

import cz.melranor.pn5.reporting.spi.ReporterSPI;

import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * JUnit Lookup class for ServiceLoader Pattern
 */
public interface JUnitReporterService {
    /**
     * Called for every annotated test; the reporters of all services listed in
     * META-INF/services are joined in one AggregatingReporter.
     */
    ReporterSPI getReporter(ExtensionContext extensionContext);
}
