/*
 * Runs the nested Reported tests through the JUnit test kit with reporting switched on or off,
 * then checks the calls RecordingReporterService recorded for each test and the failures JUnit
 * reported. Each nested test uses different ReportTo settings: the default modes, a manual start,
 * step continue, test case continue, and a single step that stops. run sets the reporting.enabled
 * property and clears the Typesafe Config caches so the change is read. reset undoes both and
 * empties the shared EVENTS map after each test.
 */
package cz.melranor.pn5.reporting;

import static cz.melranor.pn5.reporting.Reporter.StepFailureBehaviour.CONTINUE_AS_FAILED;
import static cz.melranor.pn5.reporting.Reporter.StepFailureBehaviour.STOP_AS_FAILED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import com.typesafe.config.ConfigFactory;

import cz.melranor.pn5.reporting.junit.JUnitReportingExtension;
import cz.melranor.pn5.reporting.junit.JUnitReportingParameterResolverExtension;
import cz.melranor.pn5.web.WebApplication;
import cz.melranor.pn5.web.WebApplicationExtension;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.testkit.engine.EngineTestKit;
import org.junit.platform.testkit.engine.Event;

class JUnitReportingExtensionTest {

    @ExtendWith({JUnitReportingExtension.class, JUnitReportingParameterResolverExtension.class, WebApplicationExtension.class})
    static class Reported {

        interface Site extends WebApplication {
        }

        @Test
        @ReportTo("T-1")
        void passes(Reporter reporter, Site site) {
            // The injected reporter is the same object that the site exposes.
            assertSame(reporter, site.getReporter().orElseThrow());
            // The comment and the attachment land on step 0. completeStepPassed moves to step 1,
            // so the throwable is recorded on step 1.
            reporter.addComment("note")
                    .attach("log", "txt", "text/plain", new ByteArrayInputStream("hello".getBytes()))
                    .completeStepPassed()
                    .addThrowable(new IllegalStateException("seen"));
            // getResult is called only to show it does not throw; a throwable added during a
            // passed step still leaves getException null.
            reporter.getResult();
            assertNull(reporter.getException());
            assertNotNull(reporter.toString());
        }

        @Test
        @ReportTo(value = "T-2", autostartTestcase = false)
        void startsItself(Reporter reporter) {
            // With autostartTestcase false, nothing, not even pending, is recorded before the test
            // calls startTestcase.
            assertTrue(RecordingReporterService.EVENTS.getOrDefault("startsItself", List.of()).isEmpty());
            reporter.startTestcase();
        }

        @Test
        @ReportTo("T-3")
        void stops() {
            fail("boom");
        }

        @Test
        @ReportTo(value = "T-4", stepFailureMode = CONTINUE_AS_FAILED)
        void continuesTheStep() {
            fail("boom");
        }

        @Test
        @ReportTo(value = "T-5", stepFailureMode = CONTINUE_AS_FAILED, testcaseFailureMode = FailureMode.CONTINUE)
        void continuesTheTestcase() {
            fail("boom");
        }

        @Test
        @ReportTo("T-6")
        void stopsInASingleStep(Reporter reporter) {
            // The failure is raised inside a single step run with STOP_AS_FAILED instead of in the
            // test body.
            reporter.doAsSingleStep(STOP_AS_FAILED, () -> fail("boom"));
        }
    }

    @AfterEach
    void reset() {
        System.clearProperty("reporting.enabled");
        ConfigFactory.invalidateCaches();
        RecordingReporterService.EVENTS.clear();
    }

    private static Map<String, Throwable> run(boolean reporting) {
        System.setProperty("reporting.enabled", String.valueOf(reporting));
        ConfigFactory.invalidateCaches();
        // In both modes two tests pass (passes and startsItself) and the four that call fail fail;
        // any other count fails the run here.
        List<Event> failed = EngineTestKit.engine("junit-jupiter").selectors(selectClass(Reported.class)).execute()
                .testEvents().assertStatistics(stats -> stats.succeeded(2).failed(4)).failed().list();
        // Keys are display names, which include parameter types, as in
        // stopsInASingleStep(Reporter).
        return failed.stream().collect(Collectors.toMap(e -> e.getTestDescriptor().getDisplayName(),
                e -> e.getRequiredPayload(TestExecutionResult.class).getThrowable().orElseThrow()));
    }

    @Test
    void everyReporterGetsTheCallsOfATestAndItsEndPassedOrFailedByItsModes() {
        Map<String, Throwable> failures = run(true);
        Map<String, List<String>> events = RecordingReporterService.EVENTS;

        // Step 1 is marked passed when the test ends, even though the test body never completed
        // it.
        assertEquals(List.of("pending", "started", "step 0 started", "comment note @0", "attach log.txt hello @0",
                "step 0 passed", "step 1 started", "throwable seen @1", "step 1 passed", "passed"), events.get("passes"));
        // After a manual start only step 0 runs and passes, and the case passes without step 1
        // ever starting.
        assertEquals(List.of("pending", "started", "step 0 started", "step 0 passed", "passed"), events.get("startsItself"));

        // STOP_AS_FAILED ends the test case at the failed step and rethrows the test's own failure.
        assertEquals(List.of("pending", "started", "step 0 started", "throwable boom @0", "step 0 failed", "failed"), events.get("stops"));
        assertEquals("boom", failures.get("stops()").getMessage());
        assertEquals(0, failures.get("stops()").getSuppressed().length);
        // Failing inside doAsSingleStep with STOP_AS_FAILED gives exactly the calls that a failing
        // body gives under the default modes.
        assertEquals(events.get("stops"), events.get("stopsInASingleStep"));
        assertEquals("boom", failures.get("stopsInASingleStep(Reporter)").getMessage());

        // CONTINUE_AS_FAILED goes on to the next step; after the test the case ends failed, and
        // only the STOP failure mode adds its error to the test's failure.
        List<String> continued = List.of("pending", "started", "step 0 started", "throwable boom @0", "step 0 failed",
                "step 1 started", "throwable boom @1", "step 1 failed", "failed", "throwable boom @null");
        // The one failure is recorded on each step and once more with no step (@null) after the
        // case is marked failed.
        assertEquals(continued, events.get("continuesTheStep"));
        assertEquals(continued, events.get("continuesTheTestcase"));
        // Under the default test case mode, the test's own failure gets a suppressed Error whose
        // cause is that failure.
        Throwable stopped = failures.get("continuesTheStep()").getSuppressed()[0];
        assertInstanceOf(Error.class, stopped);
        assertSame(failures.get("continuesTheStep()"), stopped.getCause());
        // FailureMode.CONTINUE leaves the failure without suppressed errors.
        assertEquals(0, failures.get("continuesTheTestcase()").getSuppressed().length);
    }

    @Test
    void withReportingOffTheReporterDoesNothing() {
        Map<String, Throwable> failures = run(false);
        // EVENTS would hold a key for every test the service gave a reporter to, so an empty map
        // shows no recording reporter was requested.
        assertTrue(RecordingReporterService.EVENTS.isEmpty());
        assertEquals(0, failures.get("continuesTheStep()").getSuppressed().length);
        // With reporting off, failures pass through unchanged: no suppressed error and the
        // original message.
        assertEquals("boom", failures.get("stopsInASingleStep(Reporter)").getMessage());
    }
}
