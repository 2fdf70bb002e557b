/*
 * Sends test suite and test case events to the logger only, and sends nothing to any test
 * management tool. It reports zero steps, so each step call on it only logs that all steps are
 * done. Because of that, only the start, pass and fail messages for test suites and test cases are
 * ever written.
 */
package cz.melranor.pn5.reporting;

import cz.melranor.pn5.core.LogLevel;

import java.io.File;

import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Reports the values just to stdout
 */
public class StdoutReporter extends AbstractReporter {

  public StdoutReporter init(final ExtensionContext extensionContext) {
    // The prefix "none." is passed to Config, and the haltOnError setting is read with it.
    super.init(extensionContext, "none.");
    displayId = extensionContext.getDisplayName();
    return this;
  }

  @Override
  protected String displayId() {
    return displayId;
  }

  @Override
  protected int stepCount() {
    // With zero steps, startTestcase logs that the test has no steps, and no step failure can
    // reach evaluateActionAfterStepFailure.
    return 0;
  }

  @Override
  protected void remoteResetSteps() {}

  @Override
  protected boolean remoteTestSetStarted() {
    logger.log(LogLevel.INFO, "Test {} starting", displayId());
    // Always returns true, so the haltOnError branch in startTestcase is never taken.
    return true;
  }

  @Override
  protected void remoteStepSetStarted() {}

  @Override
  protected void remoteStepSetSkipped() {}

  @Override
  protected void remoteStepSetComment(final String comment) {}

  @Override
  protected void remoteStepAddAttachment(final File file) {}

  @Override
  protected void remoteStepSetPassed() {}

  @Override
  protected void remoteStepSetFailed() {}

  @Override
  protected void remoteTestSetPassed() {
    logger.log(LogLevel.INFO, "Test {} passed", displayId());
  }

  @Override
  protected void remoteTestSetFailed() {
    logger.log(LogLevel.INFO, "Test {} failed", displayId());
  }

  @Override
  public Reporter startTestSuite(final String name) {
    super.startTestSuite(name);
    logger.log(LogLevel.INFO, "Test suite {} started", name);
    return this;
  }

  @Override
  public Reporter completeTestSuite() {
    // testSuiteName is the name stored by startTestSuite, and it stays null if that was never
    // called.
    logger.log(LogLevel.INFO, "Test suite {} finished", testSuiteName);
    return this;
  }

}
