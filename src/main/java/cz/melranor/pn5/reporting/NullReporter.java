/*
 * A ReporterSPI back end that records nothing: its suite and test case calls do nothing. Every
 * mark, comment, throwable and attachment call only writes a TRACE log line with its arguments.
 * markTestAsStarted returns true, so AggregatingReporter never warns or halts because of it.
 */
package cz.melranor.pn5.reporting;

import cz.melranor.pn5.core.LogLevel;
import cz.melranor.pn5.core.PumpoEvents;
import cz.melranor.pn5.reporting.spi.AbstractReporterSPI;

import java.io.InputStream;

public class NullReporter extends AbstractReporterSPI {

    private PumpoEvents logger = new PumpoEvents();

    @Override
    public void startTestSuite() {
        // Nothing
    }

    @Override
    public void completeTestSuite() {
        // Nothing
    }

    @Override
    public void startTestcase() {
        // Nothing
    }


    @Override
    public void completeTestcase() {
        // Nothing
    }

    @Override
    public boolean markTestAsStarted() {
        // True means the start succeeded, so the haltOnError check in AggregatingReporter never
        // fires for this reporter.
        return true;
    }

    @Override
    public void markTestAsPassed() {
        logger.log(LogLevel.TRACE, "NullReporter: markTestAsPassed()");
    }

    @Override
    public void markTestAsFailed() {
        logger.log(LogLevel.TRACE, "NullReporter: markTestAsFailed()");
    }

    @Override
    public void markStepsAsPending() {
        logger.log(LogLevel.TRACE, "NullReporter: markStepsAsPending()");
    }

    @Override
    public void markStepAsStarted(final int step) {
        // The step is the zero-based index AggregatingReporter passes in.
        logger.log(LogLevel.TRACE, "NullReporter: markStepAsStarted(), step {}", step);
    }

    @Override
    public void markStepAsSkipped(final int step) {
        logger.log(LogLevel.TRACE, "NullReporter: markStepAsSkipped(), step {}", step);
    }

    @Override
    public void markStepAsPassed(final int step) {
        logger.log(LogLevel.TRACE, "NullReporter: markStepAsPassed(), step {}", step);
    }

    @Override
    public void markStepAsFailed(final int step) {
        logger.log(LogLevel.TRACE, "NullReporter: markStepAsFailed(), step {}", step);
    }

    @Override
    public void addComment(final String comment, final Integer step) {
        // A null step stands for the test case as a whole and is logged as N/A.
        logger.log(LogLevel.TRACE, "NullReporter: addComment(), comment {}, step {}", comment, step == null ? "N/A" : step);
    }

    @Override
    public void addThrowable(final Throwable cause, final Integer step) {
        logger.log(LogLevel.TRACE, "NullReporter: addComment(), cause {}, step {}", cause, step == null ? "N/A" : step);
    }

    @Override
    public void attach(final String name, final String fileExtension, final String type, final InputStream stream, final Integer step) {
        // The stream is neither read nor closed here; AggregatingReporter calls closeForReal on
        // the wrapper it passes once all reporters return.
        logger.log(LogLevel.TRACE, "NullReporter: attach(), name {}, fileExtension {}, type {}, step {}", name, fileExtension, type, step == null ? "N/A" : step);
    }
}
