/*
 * Prints test progress lines to standard output, each prefixed with the value of the ReportTo
 * annotation passed to the constructor. Passed steps advance a step counter, and failed steps
 * record a failed verdict in shared state. Calling completeTestcase after the steps reads that
 * verdict and prints a final passed or failed line once.
 */
package cz.melranor.pn5.reporting.junit;

import cz.melranor.pn5.reporting.ReportTo;
import cz.melranor.pn5.reporting.Reporter;

import java.io.File;

public class StdoutReporter implements Reporter {

    private final ReportTo annotation;
    /**
     * Zero-based step counter; only completeStepPassed advances it, so failed or skipped steps
     * keep the current number.
     */
    private int step;
    /**
     * Only the completeStepFailed overloads change this to FAILED. Anything else leaves the
     * verdict at passed.
     */
    private TestcaseResult testcaseResult = TestcaseResult.PASSED_UNTIL_FAILURE;
    /**
     * Guard that lets completeTestcase emit a verdict only on its first call; later calls print
     * just the "finished" line.
     */
    private boolean testCaseCompleted = false;

    public StdoutReporter(ReportTo annotation) {
        this.annotation = annotation;
    }

    @Override
    public StdoutReporter startTestcase() {
        System.out.printf("Reporting to %s: Test started%n", annotation.value());
        return this;
    }

    @Override
    public Reporter setResult(TestcaseResult testcaseResult) {
        return this;
    }

    @Override
    public TestcaseResult getResult() {
        return null;
    }

    @Override
    public Throwable getException() {
        return null;
    }

    @Override
    public Reporter setStepFailureBehaviour(StepFailureBehaviour stepFailureBehaviour) {
        return this;
    }

    @Override
    public Reporter setStepFailureBehaviourDefault(StepFailureBehaviour stepFailureBehaviour) {
        return this;
    }

    @Override
    public Reporter skipStep() {
        System.out.printf("Reporting to %s: Step skipped%n", annotation.value());
        return this;
    }

    @Override
    public Reporter skipStep(String comment) {
        System.out.printf("Reporting to %s: Step skipped%n", annotation.value());
        return this;
    }

    @Override
    public StdoutReporter completeStepPassed() {
        // Java evaluates arguments left to right, so the old value is formatted before ++step
        // takes effect: with step 0 this prints "step 0 passed, step 1 started" and leaves step at
        // 1.
        System.out.printf("Reporting to %s: step %s passed, step %s started %n", annotation.value(), step, ++step);
        return this;
    }

    @Override
    public Reporter completeStepPassed(String comment) {
        // The comment line is printed before the passed line, so the output reads as a note on the
        // step being closed.
        commentStep(comment);
        completeStepPassed();
        return this;
    }

    @Override
    public Reporter completeStepFailed() throws Throwable {
        System.out.printf("Reporting to %s: Step failed%n", annotation.value());
        testcaseResult = TestcaseResult.FAILED;
        return this;
    }

    @Override
    public Reporter completeStepFailed(String comment) throws Throwable {
        System.out.printf("Reporting to %s: Step failed%n", annotation.value());
        testcaseResult = TestcaseResult.FAILED;
        return this;
    }

    @Override
    public StdoutReporter completeTestcasePassed() {
        System.out.printf("Reporting to %s: Testcase passed%n", annotation.value());
        return this;
    }

    @Override
    public Reporter completeTestcaseFailed() {
        System.out.printf("Reporting to %s: Testcase failed%n", annotation.value());
        return this;
    }

    @Override
    public Reporter completeTestcase() {
        System.out.printf("Reporting to %s: Testcase finished%n", annotation.value());
        // For example, after one completeStepFailed call, the first completeTestcase prints
        // "finished" then "Testcase failed"; a second call prints only "finished".
        if (!testCaseCompleted) {
            testCaseCompleted = true;
            if (testcaseResult == TestcaseResult.FAILED) {
                completeTestcaseFailed();
            } else {
                completeTestcasePassed();
            }
        }
        return this;
    }

    @Override
    public StdoutReporter completeStepFailed(Throwable cause) {
        // cause must be non-null, since getMessage is called on it directly; a null message is
        // printed as the text "null".
        System.out.printf("Reporting to %s: Test step failed: %s%n", annotation.value(), cause.getMessage());
        testcaseResult = TestcaseResult.FAILED;
        return this;
    }

    @Override
    public Reporter doAsSingleStep(StepFailureBehaviour stepFailureBehaviour, Flow flow) {
        System.out.printf("Catching the flow in %s", annotation.value());
        return this;
    }

    @Override
    public Reporter commentStep(String comment) {
        System.out.printf("Reporting to %s: Comment - %s%n", annotation.value(), comment);
        return this;
    }

    @Override
    public Reporter addAttachmentToStep(File file) {
        // Only the file's name is printed, not its path; file must be non-null.
        System.out.printf("Adding to %s: Attachment - %s%n", annotation.value(), file.getName());
        return this;
    }

}
