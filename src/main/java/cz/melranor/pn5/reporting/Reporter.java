package cz.melranor.pn5.reporting;

import java.io.File;
import java.io.InputStream;

/**
 * Implementations MUST be thread safe!
 *
 * Once finished with testCase, final result must be set and then ending the test
 * <pre>
 *     reporter.completeTestcasePassed();
 *
 *     or the verbose way
 *
 *     reporter.setResult(TestcaseResult.PASSED).completeTestcase();
 *
 * </pre>
 *
 *
 */
public interface Reporter {

    /**
     * Result of the test case. Default result is PASSED, might be set to FAILED immediately after test case comes into 'failed' state.
     * Default behaviour is set to final completion status (PASSED or FAILED).
     * */
    enum TestcaseResult {
        /**
         * Test case failed but did not finish completely - the failed step was marked to continue as passed.
         * */
        PASSED_UNTIL_FAILURE,
        /**
         * Test case completed successfully.
         * */
        PASSED,
        /**
         * Test case failed with some error.
         * */
        FAILED;
    }

    /**
     * Behaviour of the running step after potential failure. Default step behaviour is set to STOP_AS_FAILED and can be changed via setStepFailureBehaviourDefault.
     * */
    enum StepFailureBehaviour {
        /**
         * Current step has failed - set as failed and stop (skip rest of testcase steps).
         * Testcase will have status FAILED.
         * */
        STOP_AS_FAILED,
        /**
         * Failed step will set testcase as passed until failure - means testcase passed on standard basis but not completed due to this failure.
         * Rest of test case steps will be skipped.
         * */
        CONTINUE_AS_PASSED_UNTIL_FAILURE,
        /**
         * Will set the step as skipped and step that failed and continue with next step.
         * */
        CONTINUE_AS_FAILED,
        /**
         * Will set the step as passed and step that failed and continue with next step.
         * */
        CONTINUE_AS_PASSED;
    }

    /**
     * Single-action callback, so a lambda can be passed to doAsSingleStep.
     */
    @FunctionalInterface
    interface Flow {
        /**
         * Declares no checked exceptions, so a flow can only throw unchecked ones out of execute.
         */
        void execute();
    }

    /**
     * Deprecated alias that only delegates, so overriding startTestcase changes its behaviour too.
     */
    @Deprecated(forRemoval = true, since = "0.5.6")
    default Reporter start() {
        return startTestcase();
    }

    void startTestSuite();

    void completeTestSuite();

    /**
     * Returns the reporter so step and result calls can be chained.
     */
    Reporter startTestcase();

    Reporter startTestcase(FailureMode testcaseFailureMode, StepFailureBehaviour stepFailureBehaviour);

    Reporter startTestcase(String key, FailureMode testcaseFailureMode, StepFailureBehaviour stepFailureBehaviour);

    /**
     * Set the final result of executing testcase. Default result is PASSED.
     * */
    Reporter setResult(TestcaseResult testcaseResult);

    /**
     * Get the final result of executing testcase. Default result is PASSED.
     * */
    TestcaseResult getResult();

    /**
     * Get the exception caused by failure when resulting in a FAILED result of executing testcase.
     * Should be safe up to caller if failure(Throwable) method is used - else exception can be null.
     * */
    Throwable getException();

    /**
     * Set behaviour of the latest unscoped step - if it failed.
     * Default is STOP_AS_FAILED - which will cause test case to fail, set an exception and finish.
     *
     * Use Reporter#doAsSingleStep to scope the step behaviour - this method sets behaviour for the latest step
     * but can affect steps after this one when failed if these are running with default behaviour.
     * */
    Reporter setStepFailureBehaviour(StepFailureBehaviour behaviour);

    /**
     * Set default behaviour of the test case steps.
     * Default value is STOP_AS_FAILED - which will cause test case to fail, set an exception and finish.
     *
     * Setting default step behaviour has effect of not influencing steps explicitly set to another behaviour.
     * */
    Reporter setStepFailureBehaviourDefault(StepFailureBehaviour behaviour);

    Reporter startStep();

    Reporter skipStep();

    Reporter skipStep(String comment);

    @Deprecated(forRemoval = true, since = "0.5.6")
    default Reporter comment(String comment) {
        return commentStep(comment);
    }

    Reporter commentStep(String comment);

    Reporter addAttachmentToStep(File file);

    Reporter addComment(String comment);

    Reporter addThrowable(Throwable throwable);

    Reporter attach(File file);

    Reporter attach(String name, String fileExtension, String type, InputStream stream);

    /**
     * Despite its name, this only completes the current step as passed.
     */
    @Deprecated(forRemoval = true, since = "0.5.6")
    default Reporter nextStep() {
        return completeStepPassed();
    }

    Reporter completeStepPassed();

    @Deprecated(forRemoval = true, since = "0.5.6")
    default Reporter nextStep(String comment) {
        return completeStepPassed(comment);
    }

    Reporter completeStepPassed(String comment);

    /**
     * Completes the step as failed, wrapping any thrown failure into an unchecked exception.
     * */
    @Deprecated(forRemoval = true, since = "0.5.6")
    default Reporter failure(Throwable cause) {
        try {
            // Unlike completeStepFailed, this form declares no checked exception, so callers need
            // no throws clause.
            return completeStepFailed(cause);
        } catch (Throwable t) {
            // Every throwable is wrapped, errors and unchecked exceptions included, so the
            // original is only reachable via getCause.
            throw new RuntimeException(t);
        }
    }

    /**
     * Declared to throw Throwable, so every caller must catch or propagate whatever the
     * implementation rethrows.
     */
    Reporter completeStepFailed() throws Throwable;

    Reporter completeStepFailed(String comment) throws Throwable;

    Reporter completeStepFailed(Throwable t) throws Throwable;

    /**
     * Applies failureBehaviour to this single step only, unlike setStepFailureBehaviour, which can
     * carry over to later default steps.
     */
    Reporter doAsSingleStep(StepFailureBehaviour failureBehaviour, Flow flow);

    @Deprecated(forRemoval = true, since = "0.5.6")
    default Reporter success() {
        // The open step is closed as passed before the testcase is completed, in that order.
        completeStepPassed();
        return completeTestcasePassed();
    }

    Reporter completeTestcasePassed();

    Reporter completeTestcasePassed(String comment);

    Reporter completeTestcaseFailed();

    Reporter completeTestcaseFailed(String comment);

    Reporter completeTestcaseFailed(Throwable cause);

    /**
     * Ends steps and test case depending on current reporter state.
     * */
    Reporter completeTestcase();

    Reporter completeTestcase(String comment);

}
