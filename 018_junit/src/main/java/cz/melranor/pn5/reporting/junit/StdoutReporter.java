/*
 * Prints each reporting event as one line on standard output, prefixed with the value of the
 * ReportTo annotation it was built with. It counts passed steps and remembers whether any step
 * failed. completeTestcase uses that memory to print a single passed or failed verdict. Each
 * method returns the reporter itself, so calls can be chained.
 */
package cz.melranor.pn5.reporting.junit;

import cz.melranor.pn5.reporting.ReportTo;
import cz.melranor.pn5.reporting.Reporter;

import java.io.File;

public class StdoutReporter implements Reporter {

    private final ReportTo annotation;
    /**
     * Starts at 0 and only completeStepPassed increments it.
     */
    private int step;
    /**
     * Starts as PASSED_UNTIL_FAILURE. Each completeStepFailed overload sets it to FAILED, and
     * nothing here sets it back.
     */
    private TestcaseResult testcaseResult = TestcaseResult.PASSED_UNTIL_FAILURE;

    /**
     * Set on the first completeTestcase call, so the verdict line is printed at most once.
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
        // Java evaluates arguments left to right, so the old value prints before the increment.
        // With step 0 this prints "step 0 passed, step 1 started" and leaves step at 1.
        System.out.printf("Reporting to %s: step %s passed, step %s started %n", annotation.value(), step, ++step);

        return this;
    }

    @Override
    public Reporter completeStepPassed(String comment) {
        // The comment line is printed before the passed line, and the step counter advances
        // exactly as in the no-argument overload.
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
        // The comment argument is not printed; only the generic failure line appears.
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
        // "Testcase finished" prints on every call, while the passed or failed line follows only
        // on the first call.
        System.out.printf("Reporting to %s: Testcase finished%n", annotation.value());
        if (!testCaseCompleted) {
            testCaseCompleted = true;
            // Only FAILED leads to the failed line; PASSED_UNTIL_FAILURE and any other value print
            // passed.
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
        // A null message prints as the text "null"; a null cause throws NullPointerException here.
        System.out.printf("Reporting to %s: Test step failed: %s%n", annotation.value(), cause.getMessage());
        testcaseResult = TestcaseResult.FAILED;
        return this;
    }

    @Override
    public Reporter doAsSingleStep(StepFailureBehaviour stepFailureBehaviour, Flow flow) {
        // The format has no %n, so the next output continues on the same line; the given flow is
        // not invoked.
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
        // getName prints only the last segment of the path, not the directory.
        System.out.printf("Adding to %s: Attachment - %s%n", annotation.value(), file.getName());
        return this;
    }

}
