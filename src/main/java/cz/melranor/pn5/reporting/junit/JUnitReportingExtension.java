package cz.melranor.pn5.reporting.junit;

import cz.melranor.pn5.config.ConfigHelper;
import cz.melranor.pn5.core.webdriver.PumpoProxy;
import cz.melranor.pn5.reporting.AggregatingReporter;
import cz.melranor.pn5.reporting.ReportTo;
import cz.melranor.pn5.reporting.Reporter;
import cz.melranor.pn5.reporting.spi.ReporterSPI;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.TestExecutionExceptionHandler;
import org.junit.platform.commons.support.AnnotationSupport;

/**
 * Reporting extension loads the {@link Reporter} if {@link ReportTo} is specified on the test method.
 */
public class JUnitReportingExtension implements BeforeEachCallback, AfterEachCallback, TestExecutionExceptionHandler {

    /**
     * Every service META-INF/services lists, in the order found.
     */
    List<JUnitReporterService> services = new ArrayList<>();

    public JUnitReportingExtension() {
        // The lookup runs once per extension instance, not once per test.
        ServiceLoader<JUnitReporterService> serviceLoader = ServiceLoader.load(JUnitReporterService.class);
        serviceLoader.forEach(services::add);
    }

    @Override
    public void beforeEach(ExtensionContext extensionContext) {

        // check ReportTo annotation specified
        AnnotationSupport.findAnnotation(extensionContext.getElement(), ReportTo.class)
                .ifPresent(annotation -> prepareReporterFor(extensionContext));
    }

    @Override
    public void afterEach(ExtensionContext extensionContext) {
        // Runs after every test and completes a test case that is still running: as failed when
        // the test threw, else by its result. Tests without ReportTo have no stored reporter, and
        // the no-op reporter runs nothing, so both are skipped.
        JUnitReporterStorageSupport.findReporterIn(extensionContext)
                .filter(reporter -> reporter instanceof AggregatingReporter && ((AggregatingReporter) reporter).isTestcaseStarted())
                .ifPresent(reporter -> extensionContext.getExecutionException()
                        .ifPresentOrElse(reporter::completeTestcaseFailed, reporter::completeTestcase));
    }

    @Override
    public void handleTestExecutionException(ExtensionContext context, Throwable throwable) throws Throwable {
        // The original exception is always rethrown so JUnit still fails the test. Errors raised
        // while reporting are attached to it as suppressed.
        Reporter reporter = JUnitReporterStorageSupport.findReporterIn(context).orElse(null);
        if (reporter != null) {
            try {
                reporter.completeStepFailed(throwable);
                System.out.println("WARN: " +
                        "Behaviour in case step failed was set to continue the test case but the test did not catch the exception {}\n" +
                        "The exception was caught by JUnit externally. It is not possible at this point to continue the test. In case you intended to continue\n" +
                        "the test, you need to catch this exception and use the method completeStepFailed(Throwable cause). There is a utility method\n" +
                        "catchFlow() to help with that.");
            }
            // Add the exception during report handling as suppressed.
            catch (Throwable reThrowable) {
                // addSuppressed rejects the exception itself, so a reporter that rethrows the same
                // instance must be skipped here.
                if (reThrowable != throwable) {
                    throwable.addSuppressed(reThrowable);
                }
            }
        }
        throw throwable;
    }


    private void prepareReporterFor(ExtensionContext extensionContext) {

        // With reporting disabled, this proxy prints and records nothing: Reporter-returning methods
        // return the proxy itself so calls chain, doAsSingleStep still runs its flow, equals,
        // hashCode and toString answer for the proxy, and getResult and getException answer null.
        if (!ConfigHelper.getBoolean(extensionContext, "reporting.enabled")) {
            // force a no op reporter
            JUnitReporterStorageSupport.storeReporter(extensionContext, (Reporter) Proxy.newProxyInstance(
                    Thread.currentThread().getContextClassLoader(),
                    new Class<?>[]{Reporter.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("doAsSingleStep")) {
                            ((Reporter.Flow) args[1]).execute();
                        }
                        if (method.getDeclaringClass() == Object.class) {
                            return PumpoProxy.objectMethod(proxy, method, args, "no-op Reporter");
                        }
                        return method.getReturnType().isInstance(proxy) ? proxy : null;
                    }));
            return;
        }
        // Every service gives a reporter; one with nothing to report to gives a NullReporter.
        List<ReporterSPI> reporters = services.stream()
                .map(service -> service.getReporter(extensionContext))
                .collect(Collectors.toList());
        AggregatingReporter reporter = new AggregatingReporter(reporters);
        // The test case is named by the test's display name. init reads the name to autostart the
        // test case (unless ReportTo says otherwise) and reads its keys from the whole config.
        extensionContext.getStore(ExtensionContext.Namespace.GLOBAL).put("testCaseName", extensionContext.getDisplayName());
        reporter.init(extensionContext, "");
        JUnitReporterStorageSupport.storeReporter(extensionContext, reporter);
    }
}
