/*
 * Picks the reporter for one JUnit test: a TestFloReporter when the test element carries @ReportTo
 * and the config has a testflo section, otherwise a NullReporter that reports nothing.
 */
package cz.melranor.pn5.reporting.testflo;

import cz.melranor.pn5.config.ConfigHelper;
import cz.melranor.pn5.reporting.NullReporter;
import cz.melranor.pn5.reporting.ReportTo;
import cz.melranor.pn5.reporting.junit.JUnitReporterService;
import cz.melranor.pn5.reporting.spi.ReporterSPI;

import java.util.Optional;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.platform.commons.support.AnnotationSupport;

public class TestFloReporterService implements JUnitReporterService {

    @Override
    public ReporterSPI getReporter(ExtensionContext extensionContext) {

        // AnnotationSupport also finds @ReportTo used as a meta-annotation.
        final Optional<ReportTo> optionalAnnotation = AnnotationSupport.findAnnotation(extensionContext.getElement(), ReportTo.class);

        // Without a testflo config section there is nothing to report to.
        if (optionalAnnotation.isEmpty() || !ConfigHelper.getConfig(extensionContext).containsKey("testflo")) {
            return new NullReporter();
        }

        // The annotation is present here, so init does not return null, but it throws when the
        // plan or test case cannot be resolved or @ReportTo names several keys.
        return new TestFloReporter().init(extensionContext, optionalAnnotation.get());
    }
}
