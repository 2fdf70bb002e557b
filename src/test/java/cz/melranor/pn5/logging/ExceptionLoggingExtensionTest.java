/*
 * Runs a nested test that throws under ExceptionLoggingExtension once in each logging mode and
 * checks what reaches System.err. The message mode must log the test name and the exception
 * message without a stack trace, the stacktrace mode must log the trace, and off must log nothing
 * about the failure. In every mode the failure itself must still reach the engine.
 */
package cz.melranor.pn5.logging;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;
import static org.junit.platform.testkit.engine.EventConditions.finishedWithFailure;
import static org.junit.platform.testkit.engine.TestExecutionResultConditions.instanceOf;
import static org.junit.platform.testkit.engine.TestExecutionResultConditions.message;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.platform.testkit.engine.EngineTestKit;

class ExceptionLoggingExtensionTest {

    @ExtendWith(ExceptionLoggingExtension.class)
    static class Failing {

        @Test
        void fails() {
            throw new IllegalStateException("boom");
        }
    }

    /**
     * Returns everything written to System.err during one engine run that uses the given
     * LOGGING_EXCEPTIONS_INLINE value.
     */
    private static String runLogging(String mode) {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush is on so the logged lines are written into the buffer before it is read.
        System.setErr(new PrintStream(log, true));
        try {
            // Requiring exactly one failure with the original type and message shows that the
            // extension rethrows the exception rather than swallowing it.
            EngineTestKit.engine("junit-jupiter").selectors(selectClass(Failing.class))
                    .configurationParameter(ExceptionLoggingExtension.LOGGING_EXCEPTIONS_INLINE, mode).execute()
                    .testEvents().assertThatEvents()
                    .haveExactly(1, finishedWithFailure(instanceOf(IllegalStateException.class), message("boom")));
        } finally {
            // Restored in finally so a failed assertion does not leave stderr redirected for later
            // tests.
            System.setErr(err);
        }
        return log.toString();
    }

    @Test
    void logsTheFailureInTheConfiguredModeAndRethrowsIt() {
        String message = runLogging("message");
        assertTrue(message.contains("Exception was caught during execution of test: fails"));
        assertTrue(message.contains("Message: IllegalStateException: boom"));
        assertFalse(message.contains("StackTrace:"));

        String stacktrace = runLogging("stacktrace");
        assertTrue(stacktrace.contains("StackTrace: java.lang.IllegalStateException: boom"));

        // With logging off, nothing containing the exception message may be written.
        assertFalse(runLogging("off").contains("boom"));
    }
}
