/*
 * Records reporter calls as strings so tests can compare the exact sequence of calls the reporting
 * extension makes. The JUnit extension asks this service for a reporter for each test. The
 * returned ReporterSPI adds one line for each call to a list kept under the test method's name,
 * with the step index, or null for no step, after '@'.
 */
package cz.melranor.pn5.reporting;

import cz.melranor.pn5.reporting.junit.JUnitReporterService;
import cz.melranor.pn5.reporting.spi.ReporterSPI;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * A reporter service of the tests (listed in src/test/resources/META-INF/services): for the test
 * classes inside JUnitReportingExtensionTest it gives a reporter of two steps that records every
 * call it gets under the test method's name; elsewhere a NullReporter.
 */
public class RecordingReporterService implements JUnitReporterService {

    /**
     * Filled during test runs and read and cleared by JUnitReportingExtensionTest. The concurrent
     * map and copy-on-write lists allow additions from any thread.
     */
    static final Map<String, List<String>> EVENTS = new ConcurrentHashMap<>();

    @Override
    public ReporterSPI getReporter(ExtensionContext context) {
        // Only tests in classes nested directly in JUnitReportingExtensionTest are recorded; tests
        // in other classes, including the other reporting tests, get a NullReporter.
        if (context.getRequiredTestClass().getEnclosingClass() != JUnitReportingExtensionTest.class) {
            return new NullReporter();
        }
        // Runs of the same method name add to one list until EVENTS is cleared.
        List<String> events = EVENTS.computeIfAbsent(context.getRequiredTestMethod().getName(), k -> new CopyOnWriteArrayList<>());
        return new ReporterSPI() {
            public String getTestcaseKey() { return "REC"; }
            // add on this list always returns true, so the start is always reported as done.
            public boolean markTestAsStarted() { return events.add("started"); }
            public void markTestAsPassed() { events.add("passed"); }
            public void markTestAsFailed() { events.add("failed"); }
            // Two steps give the step 0 and step 1 entries that the expected sequences contain.
            public int numberOfSteps() { return 2; }
            public void markStepsAsPending() { events.add("pending"); }
            public void markStepAsStarted(int step) { events.add("step " + step + " started"); }
            public void markStepAsSkipped(int step) { events.add("step " + step + " skipped"); }
            public void markStepAsPassed(int step) { events.add("step " + step + " passed"); }
            public void markStepAsFailed(int step) { events.add("step " + step + " failed"); }
            public void addComment(String comment, Integer step) { events.add("comment " + comment + " @" + step); }
            public void addThrowable(Throwable t, Integer step) { events.add("throwable " + t.getMessage() + " @" + step); }
            public void attach(String name, String extension, String type, InputStream in, Integer step) {
                // try-with-resources closes the stream once it has been read in full. The bytes
                // are decoded with the platform default charset.
                try (in) {
                    events.add("attach " + name + "." + extension + " " + new String(in.readAllBytes()) + " @" + step);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }
}
