/*
 * Tracks one JUnit test case and its numbered steps, and leaves the actual reporting to subclass
 * hooks whose names start with "remote". Callers start a test case, then complete, skip, comment
 * on or attach files to steps in order, then complete the test case. Step calls start the test
 * case themselves if it has not been started yet. A shared zero-based step index moves forward
 * through the steps reported by stepCount(), and the test result and the first failure cause are
 * updated on the way. After a step fails, its StepFailureBehaviour decides whether the test stops
 * by throwing or goes on with a chosen result.
 */
package cz.melranor.pn5.reporting;

import cz.melranor.pn5.Utils;
import cz.melranor.pn5.config.Config;
import cz.melranor.pn5.config.ConfigHelper;
import cz.melranor.pn5.core.LogLevel;
import cz.melranor.pn5.core.PumpoEvents;

import java.io.File;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Implements most of the Reporter interface, the only parts missing are those
 * that involve communication with test management tools
 */
public abstract class AbstractReporter implements Reporter {

  /**
   * Read in init; when true, a false result from remoteTestSetStarted throws instead of only
   * logging a warning.
   */
  public static final String CONFIG_KEY_HALT_ON_ERROR = "haltOnError";

  protected Config config;
  protected PumpoEvents logger;

  protected boolean haltOnError;

  /**
   * Set only at the end of startTestcase, so the reset and start of the remote test run once per
   * instance.
   */
  protected boolean testCaseStarted = false;
  /**
   * completeTestcase treats every value except FAILED as a pass, so this starting value leads to a
   * passed test unless something sets FAILED.
   */
  protected Reporter.TestcaseResult testcaseResult = Reporter.TestcaseResult.PASSED_UNTIL_FAILURE;
  /**
   * Copied into currentStepFailureBehaviour each time startStepIfExists starts a step.
   */
  protected Reporter.StepFailureBehaviour defaultStepFailureBehaviour = Reporter.StepFailureBehaviour.STOP_AS_FAILED;

  protected Reporter.StepFailureBehaviour currentStepFailureBehaviour;
  /**
   * Zero-based index of the step being reported; a step exists only while this is below
   * stepCount(), and every completion or skip advances it by one.
   */
  protected int currentStep;

  protected int stepsPassed = 0;
  protected int stepsSkipped = 0;
  protected int stepsFailed = 0;
  /**
   * The first cause recorded after a step failure; later failures do not replace it, and
   * completeTestcaseFailed turns it into a summary Error.
   */
  protected Throwable mainFailureCause = null;

  /**
   * Checked by completeTestcase so the test case is completed only once.
   */
  protected boolean testCaseCompleted = false;

  protected String displayId;
  protected String testSuiteName;

  protected String displayId() {
    return displayId;
  }

  /**
   * Every step bounds check compares currentStep with this value, so a result of 0 makes each step
   * action only log a warning.
   */
  protected abstract int stepCount();

  protected abstract void remoteResetSteps();

  protected abstract boolean remoteTestSetStarted();

  protected abstract void remoteTestSetPassed();

  protected abstract void remoteTestSetFailed();

  protected abstract void remoteStepSetStarted();

  protected abstract void remoteStepSetSkipped();

  protected abstract void remoteStepSetComment(final String comment);

  protected abstract void remoteStepAddAttachment(final File file);

  protected abstract void remoteStepSetPassed();

  protected abstract void remoteStepSetFailed();

  /**
   * Must run before any other method, because logger and config stay null until here.
   */
  protected void init(final ExtensionContext extensionContext, final String configPrefix) {
    logger = new PumpoEvents();
    config = new Config(ConfigHelper.getConfig(extensionContext), configPrefix);
    haltOnError = config.getBoolean(CONFIG_KEY_HALT_ON_ERROR);
    displayId = extensionContext.getDisplayName();
  }



  /**
   * Ensures test case is started.
   *
   * Start the test case - equivalent of calling startTestcase()
   * It only starts if the test case was not already started
   */
  private void ensureTestcaseStarted() {
    if (!testCaseStarted) {
      startTestcase();
    }
  }

  @Override
  public Reporter startTestSuite(final String name) {
    this.testSuiteName = name;
    return this;
  }

  @Override
  public Reporter completeTestSuite() {
    return this;
  }


  @Override
  public Reporter startTestcase() {
    if (testCaseStarted) {
      logger.log(LogLevel.DEBUG, "Test {} already started", displayId());
    } else {
      logger.log(LogLevel.INFO, "Starting test {}", displayId());
      // Existing remote steps are reset and the index rewinds to 0 before the test is started
      // again.
      if (stepCount() > 0) {
        logger.log(LogLevel.INFO, "Resetting {} steps for test {}", stepCount(), displayId());
        remoteResetSteps();
      }
      currentStep = 0;

      // Start the test
      final boolean result = remoteTestSetStarted();
      // When this throws, testCaseStarted stays false, so the next step call or completion tries
      // to start the test again.
      if (!result) {
        if (haltOnError) {
          throw new IllegalStateException(
            Utils.mFormat("Could not start test {} for unknown reason", displayId()));
        } else {
          logger.log(LogLevel.WARN, "Could not start test {} for unknown reason", displayId());
        }
      }

      // The first step is started at once, so later step calls act on a step that is already
      // started and has the default failure behaviour.
      if (stepCount() > 0) {
        startStepIfExists();
      } else {
        logger.log(LogLevel.DEBUG, "The test {} has no steps", displayId());
      }
      testCaseStarted = true;
    }
    return this;
  }

  @Override
  public Reporter setResult(final Reporter.TestcaseResult testcaseResult) {
    logger.log(LogLevel.TRACE, "Setting test {} result to {}", displayId(), testcaseResult);
    this.testcaseResult = testcaseResult;
    return this;
  }

  @Override
  public TestcaseResult getResult() {
    return testcaseResult;
  }

  @Override
  public Throwable getException() {
        return mainFailureCause;
    }


  @Override
  public Reporter setStepFailureBehaviour(final Reporter.StepFailureBehaviour stepFailureBehaviour) {
    // The behaviour applies to the current step only; startStepIfExists puts the default back when
    // the next step starts.
    ensureTestcaseStarted();
    if (currentStepExistsOrWarn()) {
      logger.log(LogLevel.TRACE, "Setting step {} behaviour for test {} to {}", currentStep, displayId(),
        stepFailureBehaviour);
      this.currentStepFailureBehaviour = stepFailureBehaviour;
    }
    return this;
  }

  @Override
  public Reporter setStepFailureBehaviourDefault(final Reporter.StepFailureBehaviour stepFailureBehaviour) {
    // Unlike the other step calls, this does not start the test case first, and the new default
    // only affects steps started after it.
    if (currentStepExistsOrWarn()) {
      logger.log(LogLevel.TRACE, "Setting default behaviour for test {} to {}", displayId(), stepFailureBehaviour);
      defaultStepFailureBehaviour = stepFailureBehaviour;
    }
    return this;
  }

  /* Steps */

  @Override
  public Reporter skipStep() {
    ensureTestcaseStarted();
    if (currentStepExistsOrWarn()) {
      logger.log(LogLevel.TRACE, "Skipping step {} on test {}", currentStep, displayId());
      remoteStepSetSkipped();
      this.stepsSkipped++;
      this.currentStep++;
      startStepIfExists();
    }
    return this;
  }

  @Override
  public Reporter skipStep(final String comment) {

    ensureTestcaseStarted();
    if (currentStepExistsOrWarn()) {
      logger
        .log(LogLevel.TRACE, "Skipping step {} on test case {}", currentStep, displayId());
      // The comment is sent before the skipped status, in the same order as the other commenting
      // completions.
      remoteStepSetComment(comment);
      remoteStepSetSkipped();
      this.stepsSkipped++;
      this.currentStep++;
      startStepIfExists();
    }
    return this;
  }

  @Override
  public Reporter commentStep(final String comment) {
    ensureTestcaseStarted();

    if (currentStepExistsOrWarn()) {
      //Only add a comment to current step
      remoteStepSetComment(comment);
    }
    return this;
  }

  @Override
  public Reporter addAttachmentToStep(final File file) {
    ensureTestcaseStarted();

    if (currentStepExistsOrWarn()) {
      //Only add an attachment to current step
      remoteStepAddAttachment(file);
    }
    return this;
  }

  @Override
  public AbstractReporter completeStepPassed() {
    ensureTestcaseStarted();

    // Example with stepCount() of 3: three calls move currentStep from 0 to 3 and start steps 1
    // and 2; a fourth call only logs a warning.
    if(currentStepExistsOrWarn()) {
      logger.log(LogLevel.TRACE, "Completing step {} on test {} as PASSED", currentStep, displayId());

      remoteStepSetPassed();

      //Complete the step
      stepsPassed++;

      //Move to next step
      currentStep++;

      // Start next step if exists
      startStepIfExists();
    }
    return this;
  }

  @Override
  public Reporter completeStepPassed(final String comment) {
    ensureTestcaseStarted();

    if(currentStepExistsOrWarn()) {
      logger.log(LogLevel.TRACE, "Completing step {} on test {} as PASSED", currentStep, displayId());

      remoteStepSetComment(comment);
      remoteStepSetPassed();

      //Complete the step
      stepsPassed++;

      //Move to next step
      currentStep++;

      // Start next step if exists
      startStepIfExists();
    }
    return this;
  }

  @Override
  public Reporter completeStepFailed() throws Throwable {
    ensureTestcaseStarted();

    if(currentStepExistsOrWarn()) {
      // Logged at WARN because the failed step gets no comment explaining why it failed.
      logger.log(LogLevel.WARN, "Completing step {} on test {} as FAILED without any comment", currentStep, displayId());

      remoteStepSetFailed();

      //Complete the step
      stepsFailed++;

      //Move to the next step
      currentStep++;

      //Handle the current step failure behaviour
      evaluateActionAfterStepFailure(new Throwable());

      // Start next step if exists (if not aborted by throw)
      startStepIfExists();
    }
    return this;
  }

  @Override
  public Reporter completeStepFailed(final String comment) throws Throwable {
    ensureTestcaseStarted();

    if(currentStepExistsOrWarn()) {
      logger.log(LogLevel.TRACE, "Completing step {} on test {} as FAILED", currentStep, displayId());

      remoteStepSetComment(comment);
      remoteStepSetFailed();

      //Complete the step
      stepsFailed++;

      //Move to the next step
      currentStep++;

      //Handle the current step failure behaviour
      evaluateActionAfterStepFailure(new Throwable(comment));

      // Start next step if exists (if not aborted by throw)
      startStepIfExists();
    }
    return this;
  }

  @Override
  public AbstractReporter completeStepFailed(final Throwable cause) throws Throwable {
    ensureTestcaseStarted();

    if(currentStepExistsOrWarn()) {
      logger.log(LogLevel.TRACE, "Completing step {} on test {} as FAILED", currentStep, displayId());

      // The full stack trace of the cause becomes the step comment.
      remoteStepSetComment(ExceptionUtils.getStackTrace(cause));
      remoteStepSetFailed();

      //Complete the step
      stepsFailed++;

      //Move to the next step
      currentStep++;

      //Handle the current step failure behaviour
      evaluateActionAfterStepFailure(cause);

      // Start next step if exists (if not aborted by throw)
      startStepIfExists();
    }
    return this;
  }

  @Override
  public Reporter doAsSingleStep(final StepFailureBehaviour stepFailureBehaviour, final Flow flow) {
    // Set first so that the failure handling inside completeStepFailed uses the behaviour given
    // for this single step.
    setStepFailureBehaviour(stepFailureBehaviour);
    try {
      flow.execute();
      completeStepPassed();
    } catch (Throwable e) {
      try {
        completeStepFailed(e);
      } catch (Throwable rethrown) {
        // Under STOP_AS_FAILED the flow's own exception comes back and is rethrown below, so the
        // test stops; any other throwable, such as the summary Error from
        // completeTestcaseFailed, is wrapped in an Error.
        if (rethrown != e) {
          throw new Error(rethrown);
        }
      }
      // Under the CONTINUE behaviours, completeStepFailed returns normally, so the step is
      // recorded as failed and the flow's exception is not rethrown.
      if (stepFailureBehaviour == StepFailureBehaviour.STOP_AS_FAILED) {
        // ExceptionUtils.rethrow throws the original throwable, checked or not, without wrapping
        // it.
        ExceptionUtils.rethrow(e);
      }
    }
    return this;
  }


  /**
   * Applies the current step's failure behaviour and remembers the first cause; stepsFailed and
   * currentStep have already been updated by the caller.
   */
  private void evaluateActionAfterStepFailure(final Throwable cause) throws Throwable {
    // Handle the action to be taken
    switch (currentStepFailureBehaviour) {
      // If an earlier step failed under a CONTINUE behaviour, mainFailureCause is set, so
      // completeTestcaseFailed throws its summary Error and the throw of cause below is never
      // reached; if not, the test is marked FAILED and cause is thrown.
      case STOP_AS_FAILED:
        completeTestcaseFailed();
        throw cause;
      case CONTINUE_AS_FAILED:
        testcaseResult = Reporter.TestcaseResult.FAILED;
        break;
      case CONTINUE_AS_PASSED:
        testcaseResult = Reporter.TestcaseResult.PASSED;
        break;
      case CONTINUE_AS_PASSED_UNTIL_FAILURE:
        testcaseResult = TestcaseResult.PASSED_UNTIL_FAILURE;
        break;
        default:
          throw new IllegalStateException("Unexpected value in switch statement");
    }
    // Not reached under STOP_AS_FAILED, so a stopping failure is kept only when it is the first
    // failure of the test.
    if (mainFailureCause == null) mainFailureCause = cause;
  }

  /* Main state transitions */

  @Override
  public Reporter completeTestcasePassed() {
    // The flag is set before the start attempt, so if starting throws under haltOnError, a later
    // completeTestcase does not try to complete the test again.
    testCaseCompleted = true;
    ensureTestcaseStarted();
    logger.log(LogLevel.INFO, "Completing test {} as PASSED", displayId());

    remoteTestSetPassed();

    // Set testcase result internally
    testcaseResult = TestcaseResult.PASSED;

    return this;
  }

  @Override
  public Reporter completeTestcaseFailed() {
    testCaseCompleted = true;
    ensureTestcaseStarted();
    logger.log(LogLevel.INFO, "Completing test {} as FAILED", displayId());

    remoteTestSetFailed();

    // Set testcase result internally
    if (mainFailureCause != null)
      throw new Error(
        Utils.mFormat("Test case failed: {} steps passed, {} steps failed, {} steps skipped. "
            + "First exception encountered: ", stepsPassed, stepsFailed, stepsSkipped),
          mainFailureCause);
    testcaseResult = TestcaseResult.FAILED;

    return this;
  }

  @Override
  public Reporter completeTestcase() {
    // Example: PASSED or PASSED_UNTIL_FAILURE both lead to completeTestcasePassed; only FAILED
    // leads to completeTestcaseFailed.
    if (!testCaseCompleted) {
      if (testcaseResult == Reporter.TestcaseResult.FAILED) {
        completeTestcaseFailed();
      } else {
        completeTestcasePassed();
      }
    }
    return this;
  }

  // Steps DSL

  /**
   * @return true if the current step exists, false if all steps are completed
   */
  private boolean currentStepExistsOrWarn() {
    // Once every step has been completed or skipped, currentStep equals stepCount(), and the
    // requested step action is dropped with a warning.
    if (currentStep < stepCount()) {
      return true;
    }
    logger.log(LogLevel.WARN, "All steps already completed, ignoring requested action on step");
    return false;
  }

  private void startStepIfExists() {
    if (currentStep < stepCount()) {
      // Each new step starts with the default behaviour, which drops any per-step behaviour set
      // for the step before it.
      this.currentStepFailureBehaviour = defaultStepFailureBehaviour;
      remoteStepSetStarted();
    }
  }
}
