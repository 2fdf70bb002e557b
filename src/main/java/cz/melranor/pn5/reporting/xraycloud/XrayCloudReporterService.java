package cz.melranor.pn5.reporting.xraycloud;

import cz.melranor.pn5.config.ConfigHelper;
import cz.melranor.pn5.reporting.NullReporter;
import cz.melranor.pn5.reporting.ReportTo;
import cz.melranor.pn5.reporting.junit.JUnitReporterService;
import cz.melranor.pn5.reporting.spi.ReporterSPI;

import java.util.Optional;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.platform.commons.support.AnnotationSupport;

/**
 * Service provider implementation for {@link XrayCloudReporter}.
 *
 * @see XrayCloudReporter
 */
public class XrayCloudReporterService implements JUnitReporterService {
    @Override
    public ReporterSPI getReporter(ExtensionContext extensionContext) {
        Optional<ReportTo> optionalAnnotation = AnnotationSupport.findAnnotation(extensionContext.getElement(), ReportTo.class);
        // Elements without @ReportTo, and runs with no xray config section, get a NullReporter,
        // so they never contact Xray.
        if (optionalAnnotation.isEmpty() || !ConfigHelper.getConfig(extensionContext).containsKey("xray")) {
            return new NullReporter();
        }
        // A new reporter is built and initialised for each extension context.
        return new XrayCloudReporter().init(extensionContext, optionalAnnotation.get());
    }
}
