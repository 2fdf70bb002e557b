/*
 * Builds a fresh reporter for each call and initialises it from the extension context and
 * @ReportTo annotation, so reporter state is never shared between tests.
 */
package cz.melranor.pn5.reporting.testflo;

import cz.melranor.pn5.reporting.ReportTo;
import cz.melranor.pn5.reporting.Reporter;
import cz.melranor.pn5.reporting.junit.JUnitReporterService;

import org.junit.jupiter.api.extension.ExtensionContext;

public class TestFloReporterService implements JUnitReporterService {

    @Override
    public Reporter getReporter(ExtensionContext extensionContext, ReportTo annotation) {
        return new TestFloReporter().init(extensionContext, annotation);
    }

}
