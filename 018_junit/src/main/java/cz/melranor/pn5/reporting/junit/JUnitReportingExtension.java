package cz.melranor.pn5.reporting.junit;

import cz.melranor.pn5.config.ConfigHelper;
import cz.melranor.pn5.reporting.ReportTo;
import cz.melranor.pn5.reporting.Reporter;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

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
     * Used as a set, with each loaded service mapped to itself. Only its size and its keys are
     * read.
     */
    Map<JUnitReporterService, JUnitReporterService> services;

    public JUnitReportingExtension() {
        ConcurrentHashMap<JUnitReporterService, JUnitReporterService> map = new ConcurrentHashMap<>();
        // The lookup runs once per extension instance, not once per test.
        ServiceLoader<JUnitReporterService> serviceLoader = ServiceLoader.load(JUnitReporterService.class);
        serviceLoader.forEach(reporterService -> map.put(reporterService, reporterService));
        services = map;
    }

    @Override
    public void beforeEach(ExtensionContext extensionContext) {

        // check ReportTo annotation specified
        AnnotationSupport.findAnnotation(extensionContext.getElement(), ReportTo.class)
                .ifPresent(annotation -> {
                    // Must run first: handleReportingAutostart throws if no reporter has been
                    // stored.
                    prepareReporterFor(extensionContext, annotation);

                    // finally check for non-parameter reporter injection
                    handleReportingAutostart(extensionContext);
                });
    }

    /**
     * In case there is a {@link Reporter} typed parameter - we let the {@link JUnitReportingParameterResolverExtension}
     * extension handle that case.
     * <p>
     * If not this will check for a {@link Reporter} in the extension context and start test execution there.
     *
     * @param extensionContext the current extension context
     */
    private void handleReportingAutostart(ExtensionContext extensionContext) {
        // If the method takes a Reporter-typed parameter, the test starts the testcase itself.
        // Otherwise it is started here, before the test body runs.
        boolean reporterExpected = Arrays.stream(extensionContext.getRequiredTestMethod().getParameterTypes())
                .anyMatch(Reporter.class::isAssignableFrom);
        if (!reporterExpected) {
            // there's no Reporter expected - will auto-start
            Reporter reporter = JUnitReporterStorageSupport.findReporterIn(extensionContext)
                    .orElseThrow(() -> new IllegalStateException("Expected Reporter at this point, but got nothing"));

            reporter.startTestcase();
        }
    }

    @Override
    public void afterEach(ExtensionContext extensionContext) {
        // Runs after every test. Tests without ReportTo have no stored reporter and are skipped.
        JUnitReporterStorageSupport.findReporterIn(extensionContext)
                .ifPresent(Reporter::completeTestcase);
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


    private void prepareReporterFor(ExtensionContext extensionContext, ReportTo annotation) {

        // With reporting disabled, every method of this proxy returns the proxy itself, so chained
        // Reporter calls print and record nothing.
        if (!ConfigHelper.getBoolean(extensionContext, "reporting.enabled")) {
            // force a no op reporter
            JUnitReporterStorageSupport.storeReporter(extensionContext, (Reporter) Proxy.newProxyInstance(
                    Thread.currentThread().getContextClassLoader(),
                    new Class<?>[]{Reporter.class},
                    (proxy, method, args) -> proxy));
            return;
        }
        // With no service on the class path, reports go to stdout.
        if (services.isEmpty()) {
            // fallback to stdout reporter
            JUnitReporterStorageSupport.storeReporter(extensionContext, new StdoutReporter(annotation));
            return;
        }
        // Several services fail the test rather than picking one, because the map has no defined
        // order.
        if (services.size() > 1) {
            // more than one implementation available, cannot decide
            throw new IllegalStateException(String.format(
                    "You have %d Reporters configured. Currently we support only one reporter", services.size()));
        }
        // use the single applicable implementation
        JUnitReporterStorageSupport.storeReporter(extensionContext, services.keySet().stream().findFirst()
                .map(junitReporterService -> junitReporterService.getReporter(extensionContext, annotation))
                .orElseThrow(() -> new IllegalStateException(String.format(
                        "We could not find a suitable Reporter implementation to report %s", annotation))
                )
        );
    }
}
