/*
 * Fans each reporting call out to a list of ReporterSPI back ends while keeping the test case and
 * step state itself. init builds the config and reads @ReportTo from the JUnit context element.
 * When autostart is on, it starts a suite for a class-level context or a test case for a method
 * context, and a started test case also opens step 0 if steps are known. Steps run one at a time
 * with a zero-based index: passing, failing or skipping one tells every reporter, bumps a counter
 * and may start the next. A failed step goes through the current step failure behaviour, which
 * either fails the whole test case and rethrows, or records the result and the first cause and
 * goes on. Nearly every call needs a started test case and throws IllegalStateException otherwise.
 */
package cz.melranor.pn5.reporting;

import com.google.common.io.Files;

import cz.melranor.pn5.Utils;
import cz.melranor.pn5.config.Config;
import cz.melranor.pn5.config.ConfigHelper;
import cz.melranor.pn5.core.LogLevel;
import cz.melranor.pn5.core.PumpoEvents;
import cz.melranor.pn5.reporting.spi.ReporterSPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.platform.commons.support.AnnotationSupport;

public class AggregatingReporter implements Reporter {
    protected PumpoEvents logger = new PumpoEvents();

    protected Config config;

    /**
     * Back ends in call order; only the list constructor fills it, so an instance made with the
     * no-argument constructor forwards to nobody and finds zero steps.
     */
    final List<ReporterSPI> reporters = new ArrayList<>();


    ExtensionContext extensionContext;
    boolean testSuiteStarted = false;

    boolean testCaseStarted = false;
    boolean testCaseCompleted = false;
    /**
     * Zero-based index of the current step, null before the first startStep of a test case and
     * again after resetTestcase; it can run past numberOfSteps, and then no step is marked
     * started.
     */
    Integer currentStep;

    boolean stepStarted = false;

    boolean haltOnError;

    /**
     * Per-test-case counts that fill the failure summaries; resetTestcase sets them back to zero.
     */
    int stepsSkipped = 0;
    int stepsPassed = 0;
    int stepsFailed = 0;
    FailureMode testcaseFailureMode;
    /**
     * What completeTestcase() chooses by; the continue behaviours, completeTestcaseFailed() and
     * setResult set it, and resetTestcase leaves it alone.
     */
    protected TestcaseResult testcaseResult = TestcaseResult.PASSED_UNTIL_FAILURE;
    protected StepFailureBehaviour defaultStepFailureBehaviour;
    protected StepFailureBehaviour currentStepFailureBehaviour;

    /**
     * First cause recorded under a continue behaviour, set only while null; once it is present,
     * completeTestcaseFailed() throws in STOP mode.
     */
    protected Throwable mainFailureCause = null;

    boolean autostartTestcase = true;
    boolean autostartStep = true;

    /**
     * Cause last thrown by completeTestcaseFailed(Throwable) in STOP mode; a second call with the
     * same instance clears it and returns at once instead of failing the test case again.
     */
    Throwable failureCause;

    String displayId;
    /**
     * Step count taken once in init from the reporters; zero means step calls are only logged and
     * startTestcase opens no step.
     */
    int numberOfSteps;

    public AggregatingReporter() {
    }

    public AggregatingReporter(List<ReporterSPI> reporters) {
        this.reporters.addAll(reporters);
    }

    /**
     * Order matters: the config must exist before haltOnError is read, and numberOfSteps must be
     * set before the autostart below, because startTestcase uses it to decide whether to open step
     * 0. Failure modes already set on this instance are kept instead of the annotation values.
     */
    public void init(ExtensionContext extensionContext, String configPrefix) {
        this.config = new Config(ConfigHelper.getConfig(extensionContext), configPrefix);
        this.extensionContext = extensionContext;
        this.haltOnError = config.getOrDefault("pn5.reporting.haltOnError", false);
        this.autostartTestcase = getAutostartTestcase(extensionContext, config);
        this.autostartStep = getAutostartStep(extensionContext, config);
        this.testcaseFailureMode = testcaseFailureMode == null ? getTestcaseFailureMode(extensionContext, config) : testcaseFailureMode;
        this.defaultStepFailureBehaviour = defaultStepFailureBehaviour == null ? getTeststepFailureMode(extensionContext, config) : defaultStepFailureBehaviour;
        this.displayId = extensionContext.getDisplayName();
        this.numberOfSteps = findNumberOfSteps();


        if (autostartTestcase) {
            // A context without a test method is class-level, so the suite is started instead of a
            // test case.
            if (extensionContext.getTestMethod().isEmpty()) {
                startTestSuite();
            } else {
                startTestcase();
            }
        }
    }

    private StepFailureBehaviour getTeststepFailureMode(ExtensionContext extensionContext, Config config) {
        final Optional<ReportTo> optionalAnnotation = AnnotationSupport.findAnnotation(extensionContext.getElement(), ReportTo.class);

        return optionalAnnotation.map(ReportTo::stepFailureMode)
                .orElse(StepFailureBehaviour.STOP_AS_FAILED);

    }

    /**
     * Same lookup as getTeststepFailureMode; a missing annotation means true.
     */
    boolean getAutostartTestcase(ExtensionContext extensionContext, Config config) {

        final Optional<ReportTo> optionalAnnotation = AnnotationSupport.findAnnotation(extensionContext.getElement(), ReportTo.class);

        return optionalAnnotation.map(ReportTo::autostartTestcase)
                .orElse(true);
    }

    boolean getAutostartStep(ExtensionContext extensionContext, Config config) {
        final Optional<ReportTo> optionalAnnotation = AnnotationSupport.findAnnotation(extensionContext.getElement(), ReportTo.class);
        return optionalAnnotation.map(ReportTo::autostartStep)
                .orElse(true);
    }


    /**
     * A missing annotation means STOP, matching the annotation default.
     */
    FailureMode getTestcaseFailureMode(ExtensionContext extensionContext, Config config) {
        final Optional<ReportTo> optionalAnnotation = AnnotationSupport.findAnnotation(extensionContext.getElement(), ReportTo.class);

        return optionalAnnotation.map(ReportTo::testcaseFailureMode)
                .orElse(FailureMode.STOP);
    }

    @Override
    public void startTestSuite() {
        // The flag makes repeated calls start the suite in each reporter only once;
        // completeTestSuite clears it so a later suite can start again.
        if (!testSuiteStarted) {
            reporters.forEach(ReporterSPI::startTestSuite);
            testSuiteStarted = true;
        }
    }

    @Override
    public void completeTestSuite() {
        reporters.forEach(ReporterSPI::completeTestSuite);
        testSuiteStarted = false;
    }

    @Override
    public Reporter startTestcase() {
        return startTestcase(testcaseFailureMode, defaultStepFailureBehaviour);
    }

    /**
     * The modes are stored even when the JUnit global store holds no test case name; in that case
     * nothing starts, and later step, comment and attachment calls throw IllegalStateException
     * because testCaseStarted stays false.
     */
    @Override
    public Reporter startTestcase(FailureMode testcaseFailureMode, StepFailureBehaviour stepFailureBehaviour) {
        this.testcaseFailureMode = testcaseFailureMode;
        this.defaultStepFailureBehaviour = stepFailureBehaviour;
        final String testCaseName = (String) extensionContext.getStore(ExtensionContext.Namespace.GLOBAL).get("testCaseName");
        if (testCaseName == null) {
            return this;
        }
        if (testCaseStarted) {
            logger.log(LogLevel.DEBUG, "Test case reporting already started");
        } else {
            logger.log(LogLevel.INFO, "Starting test case reporting");

            // Pre-create pending steps in reporters that have any

            reporters.forEach(reporterSPI -> {
                if (reporterSPI.numberOfSteps() > 0) {
                    reporterSPI.markStepsAsPending();
                }
            });

            // Mark the test as started
            reporters.forEach(reporterSPI -> {
                // With haltOnError a false result throws, which skips the remaining reporters and
                // leaves testCaseStarted false; otherwise it is only a warning and the start goes
                // on.
                if (!reporterSPI.markTestAsStarted()) {
                    if (haltOnError) {
                        throw new IllegalStateException(Utils.mFormat("Reporter {} failed to start test {} for unknown reason. Check the reporter logs", reporterSPI.getName(), reporterSPI.getTestcaseKey()));
                    }
                    logger.log(LogLevel.WARN, "Reporter {} failed to start test {} for unknown reason. Check the reporter logs", reporterSPI.getName(), reporterSPI.getTestcaseKey());
                }
            });

            reporters.forEach(reporterSPI -> reporterSPI.startTestcase(testCaseName));

            testCaseStarted = true;

            // Step 0 is opened here only when steps are known and autostartStep is on; otherwise
            // the caller must call startStep.
            if (numberOfSteps > 0 && autostartStep) {

                startStep();
            } else {
                logger.log(LogLevel.DEBUG, "The test {} has no steps", displayId());
            }
        }
        return this;
    }

    /**
     * The first reporter with a positive count decides: counts 0, 3 and 5 give 3, and the other
     * reporters' counts are not compared.
     */
    private int findNumberOfSteps() {
        for (int i = 0; i < reporters.toArray().length; i++) {
            if (reporters.get(i).numberOfSteps() > 0) {
                return reporters.get(i).numberOfSteps();
            }
        }
        return 0;
    }

    @Override
    public Reporter startTestcase(String key, FailureMode testcaseFailureMode, StepFailureBehaviour stepFailureBehaviour) {
        throw new UnsupportedOperationException("Reporting to single test case by key is not supported yet");
    }

    /**
     * The index moves first and only then is the range checked, so with numberOfSteps 2 a third
     * call sets currentStep to 2, tells no reporter and leaves stepStarted false; a following
     * completeStepPassed then throws.
     */
    @Override
    public Reporter startStep() {
        if (!testCaseStarted) {
            throw new IllegalStateException("Cannot start step: there is not test case report running");
        }
        if (stepStarted) {
            throw new IllegalStateException("Cannot start step: there is a step already running and substeps are not supported");
        }
        if (this.currentStep == null) {
            this.currentStep = 0;
        } else {
            this.currentStep++;
        }

        if (this.currentStep < numberOfSteps) {
            reporters.forEach(reporterSPI -> reporterSPI.markStepAsStarted(this.currentStep));
            stepStarted = true;
            // Each started step goes back to the default behaviour, so setStepFailureBehaviour
            // affects only the step running when it is called.
            this.currentStepFailureBehaviour = this.defaultStepFailureBehaviour;
        }
        return this;
    }

    @Override
    public Reporter skipStep() {
        if (!testCaseStarted) {
            throw new IllegalStateException("Cannot skip step: there is not test case report running");
        }
        if (!stepStarted) {
            throw new IllegalStateException("Cannot skip step: there is no test step started. Did you forget to start it explicitly?");
        } else {
            // The skip reaches all reporters before the next step is opened when autostartStep is
            // on.
            reporters.forEach(reporterSPI -> reporterSPI.markStepAsSkipped(currentStep));
            stepsSkipped++;
            stepStarted = false;
            if (autostartStep) {
                startStep();
            }
        }
        return this;
    }

    @Override
    public Reporter addComment(String comment) {
        if (!testCaseStarted) {
            throw new IllegalStateException("Cannot add comment: there is not test case report running");
        }
        // A null step tells the reporters the comment belongs to the test case as a whole.
        if (stepStarted) {
            reporters.forEach(reporter -> reporter.addComment(comment, currentStep));
        } else {
            reporters.forEach(reporter -> reporter.addComment(comment, null));
        }
        return this;
    }

    @Override
    public Reporter addThrowable(Throwable throwable) {
        if (!testCaseStarted) {
            throw new IllegalStateException("Cannot add throwable: there is not test case report running");
        }
        if (stepStarted) {
            reporters.forEach(reporter -> reporter.addThrowable(throwable, currentStep));
        } else {
            reporters.forEach(reporter -> reporter.addThrowable(throwable, null));
        }
        return this;
    }

    @Override
    public Reporter attach(File file) {
        if (!testCaseStarted) {
            throw new IllegalStateException("Cannot attach file: there is not test case report running");
        }
        try {
            // Guava splits the name, so "run.log" gives name "run" and extension "log"; the type
            // is always application/octet-stream, and a missing file becomes
            // IllegalArgumentException.
            attach(Files.getNameWithoutExtension(file.getName()), Files.getFileExtension(file.getName()), "application/octet-stream", new FileInputStream(file));
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException("Cannot attach file", e);
        }
        return this;
    }

    @Override
    public Reporter attach(String name, String fileExtension, String type, InputStream stream) {
        if (!testCaseStarted) {
            throw new IllegalStateException("Cannot add attachment: there is not test case report running");
        }
        // Every reporter gets the same wrapper. It is closed once through closeForReal after all
        // reporters have run, even if one throws. Outside a step it goes to the test case.
        InputStreamWrapper wrapper = new InputStreamWrapper(stream);
        try {
            reporters.forEach(reporter -> reporter.attach(name, fileExtension, type, wrapper, stepStarted ? currentStep : null));
        } finally {
            // Double safety
            try {
                wrapper.closeForReal();
            } catch (IOException ignored) {
            }
        }
        return this;
    }

    @Override
    public Reporter completeStepPassed() {
        return completeStepPassed(autostartStep);
    }

    /**
     * startNextStep false lets completeTestcasePassed close the last open step without opening
     * another. With no steps known, the call is only logged.
     */
    Reporter completeStepPassed(boolean startNextStep) {
        if (!testCaseStarted) {
            throw new IllegalStateException("Cannot complete step as passed: there is not test case report running");
        }
        if (numberOfSteps > 0) {
            if (!stepStarted) {
                throw new IllegalStateException("Cannot complete step as passed: there is no test step started. Did you forget to start it explicitly?");
            } else {
                reporters.forEach(reporterSPI -> reporterSPI.markStepAsPassed(currentStep));
                stepsPassed++;
                stepStarted = false;
                if (startNextStep) {
                    startStep();
                }
            }
        } else {
            logger.log(LogLevel.DEBUG, "Cannot complete test step as passed: this test case has no steps.");
        }
        return this;
    }

    @Override
    public Reporter completeStepFailed() throws Throwable {
        return completeStepFailed(autostartStep);
    }

    Reporter completeStepFailed(boolean startNextStep) throws Throwable {
        return completeStepFailed(startNextStep, null);
    }

    /**
     * A null cause stands for a throwable that sums up the steps.
     */
    private Reporter completeStepFailed(boolean startNextStep, Throwable cause) throws Throwable {
        if (!testCaseStarted) {
            throw new IllegalStateException("Cannot complete step as failed: there is not test case report running");
        }
        if (numberOfSteps > 0) {
            if (!stepStarted) {
                throw new IllegalStateException("Cannot complete step as failed: there is no test step started. Did you forget to start it explicitly?");
            } else {

                // The step is counted before the behaviour runs, so the summary includes it: after
                // two passed steps the counts are 2 passed, 1 failed, 0 skipped. Under
                // STOP_AS_FAILED the behaviour throws, so no next step starts.
                doCompleteStepFailed();

                evaluateActionAfterStepFailure(cause != null ? cause : new Throwable(Utils.mFormat("Test case failed: {} steps passed, {} steps failed, {} steps skipped. First exception encountered: ", stepsPassed, stepsFailed, stepsSkipped)));

                if (startNextStep) {
                    startStep();
                }
            }
        } else {
            logger.log(LogLevel.DEBUG, "Cannot complete test step as failed: this test case has no steps.");
        }

        return this;
    }

    /**
     * Marks and counts the failure without running the step failure behaviour;
     * completeTestcaseFailed(Throwable) uses it because it decides the outcome itself.
     */
    void doCompleteStepFailed() {
        reporters.forEach(reporterSPI -> reporterSPI.markStepAsFailed(currentStep));
        stepsFailed++;
        stepStarted = false;
    }

    /**
     * Unlike completeStepFailed(), the cause itself goes on to the step failure behaviour, so
     * STOP_AS_FAILED rethrows the very throwable the step failed with.
     */
    @Override
    public Reporter completeStepFailed(Throwable cause) throws Throwable {
        // The cause is attached while the step is still open, so reporters store it with that step
        // index.
        addThrowable(cause);
        return completeStepFailed(autostartStep, cause);
    }

    @Override
    public Reporter completeStepFailed(String comment) throws Throwable {
        addComment(comment);
        return completeStepFailed();
    }

    @Override
    public Reporter completeStepPassed(String comment) {
        addComment(comment);
        return completeStepPassed();
    }

    @Override
    public Reporter skipStep(String comment) {
        addComment(comment);
        return skipStep();
    }

    @Override
    public Reporter commentStep(String comment) {
        return addComment(comment);
    }

    @Override
    public Reporter addAttachmentToStep(File file) {
        return attach(file);
    }

    /**
     * The first failure a step failure behaviour let the test case continue after.
     */
    @Override
    public Throwable getException() {
        return mainFailureCause;
    }

    public boolean isTestcaseStarted() {
        return testCaseStarted;
    }


    /**
     * Reporters receive completeTestcase first, then an open step is closed as passed without
     * starting another, then markTestAsPassed goes out; testcaseResult is left as it was.
     */
    @Override
    public Reporter completeTestcasePassed() {
        final String testCaseName = (String) extensionContext.getStore(ExtensionContext.Namespace.GLOBAL).get("testCaseName");
        if (!testCaseStarted) {
            throw new IllegalStateException("Cannot complete test case as passed: there is not test case report running");
        }

        reporters.forEach(reporterSPI -> reporterSPI.completeTestcase(testCaseName));

        if (stepStarted) {
            completeStepPassed(false);
        }

        reporters.forEach(ReporterSPI::markTestAsPassed);

        resetTestcase();
        return this;
    }

    @Override
    public Reporter completeTestcaseFailed() {

        // An open step is failed through its behaviour first, and that can throw. With
        // mainFailureCause null nothing is thrown even in STOP mode; the test case is only marked
        // failed and reset.
        doCompleteTestcaseFailed();

        if (mainFailureCause != null) {
            if (testcaseFailureMode == FailureMode.STOP) {
                // The Error carries the counts and the first recorded cause; throwing here skips
                // resetTestcase, so testCaseStarted and the counters keep their values.
                throw new Error(Utils.mFormat("Test case failed: {} steps passed, {} steps failed, {} steps skipped. First exception encountered: ", stepsPassed, stepsFailed, stepsSkipped), mainFailureCause);
            }
        }
        testcaseResult = TestcaseResult.FAILED;

        resetTestcase();
        return this;
    }

    void doCompleteTestcaseFailed() {
        if (!testCaseStarted) {
            throw new IllegalStateException("Cannot complete test case as failed: there is not test case report running");
        }

        if (stepStarted) {

            try {
                completeStepFailed(false);
            } catch (Throwable e) {
                // A throwable from the failed step, such as the cause rethrown under
                // STOP_AS_FAILED, becomes an Error whose message is that throwable's message plus,
                // when a first cause was recorded, its stack trace as text; neither throwable is
                // chained.
                throw new Error(e.getMessage() + (mainFailureCause != null ? "\n" + Arrays.toString(mainFailureCause.getStackTrace()) : ""));
            }
        }

        // The testCaseCompleted flag keeps markTestAsFailed from being sent again while it is set.
        if (!testCaseCompleted) {
            reporters.forEach(ReporterSPI::markTestAsFailed);
            testCaseCompleted = true;
        }
    }

    /**
     * Clears only the per-test-case progress; testcaseResult, mainFailureCause, failureCause and
     * both failure behaviours keep their values.
     */
    void resetTestcase() {
        testCaseStarted = false;
        testCaseCompleted = false;
        this.currentStep = null;
        this.stepsFailed = 0;
        this.stepsPassed = 0;
        this.stepsSkipped = 0;
    }

    /**
     * Looks at failed step counts, not testcaseResult, so completeTestcase(String) and
     * completeTestcase() can choose differently: a step failed under CONTINUE_AS_PASSED leaves
     * stepsFailed at 1 and the result PASSED.
     */
    boolean hasTestcaseFailed() {
        return stepsFailed > 0;
    }

    @Override
    public Reporter completeTestcase() {

        // Any result other than FAILED, the default PASSED_UNTIL_FAILURE included, leads to
        // completeTestcasePassed.
        if (testcaseResult == TestcaseResult.FAILED) {
            return completeTestcaseFailed();
        }
        return completeTestcasePassed();
    }

    @Override
    public Reporter completeTestcase(String comment) {
        if (hasTestcaseFailed()) {
            return completeTestcaseFailed(comment);
        }
        return completeTestcasePassed(comment);
    }

    @Override
    public Reporter completeTestcasePassed(String comment) {
        completeTestcasePassed();
        // The comment goes straight to the reporters at test case level after the reset, so it
        // arrives after markTestAsPassed and needs no started test case.
        reporters.forEach(reporterSPI -> reporterSPI.addComment(comment, null));
        return this;
    }

    @Override
    public Reporter completeTestcaseFailed(String comment) {
        doCompleteTestcaseFailed();
        reporters.forEach(reporterSPI -> reporterSPI.addComment(comment, null));
        // In STOP mode the AssertionError carries the comment and skips resetTestcase.
        if (testcaseFailureMode == FailureMode.STOP) {
            throw new AssertionError(String.format("Test case failed: %s", comment));
        }
        resetTestcase();
        return this;
    }

    @Override
    public Reporter completeTestcaseFailed(Throwable cause) {
        final String testCaseName = (String) extensionContext.getStore(ExtensionContext.Namespace.GLOBAL).get("testCaseName");
        // Reporters get completeTestcaseFailed even when the method then returns early or throws
        // IllegalStateException. The identity check below ignores the same throwable coming back
        // after this method threw it in STOP mode.
        reporters.forEach(reporterSPI -> reporterSPI.completeTestcaseFailed(testCaseName));

        if ((this.failureCause != null) && (this.failureCause == cause)) {
            this.failureCause = null;
            return this;
        }
        if (!testCaseStarted) {
            throw new IllegalStateException("Cannot complete test case as failed: there is not test case report running");
        }

        // An open step gets the cause and is marked failed without the step failure behaviour, so
        // no second throw comes from there.
        if (stepStarted) {
            if (cause != null) {
                addThrowable(cause);
            }
            doCompleteStepFailed();
        }

        // Here markTestAsFailed goes out without the testCaseCompleted check, and the cause is
        // added again at test case level because no step is open any more.
        reporters.forEach(ReporterSPI::markTestAsFailed);
        addThrowable(cause);
        // Keep the step counts for the failure message, the reset clears them
        final int passed = stepsPassed;
        final int failed = stepsFailed;
        final int skipped = stepsSkipped;
        resetTestcase();

        // With 1 passed, 1 failed and 0 skipped steps and a cause whose message is "boom", those
        // values fill the placeholders. The cause is kept in failureCause for the duplicate check
        // above and chained to the Error; CONTINUE mode returns normally.
        if (testcaseFailureMode == FailureMode.STOP) {
            this.failureCause = cause;
            throw new Error(Utils.mFormat("Test case failed: {} steps passed, {} steps failed, {} steps skipped. First exception encountered: {}", passed, failed, skipped, failureCause != null ? failureCause.getMessage() : null), failureCause);
        }
        return this;
    }

    /**
     * Only the continue branches reach the last line, so mainFailureCause is the first failure the
     * test case went on after. A later behaviour overwrites the result: CONTINUE_AS_FAILED and
     * then CONTINUE_AS_PASSED ends with PASSED.
     */
    private void evaluateActionAfterStepFailure(Throwable cause) throws Throwable {
        switch (currentStepFailureBehaviour) {
            case STOP_AS_FAILED -> {
                // If a cause was already recorded and the mode is STOP, completeTestcaseFailed
                // throws its own Error first, and that Error propagates instead of cause.
                completeTestcaseFailed();
                testCaseCompleted = true;
                throw cause;
            }
            case CONTINUE_AS_FAILED -> testcaseResult = TestcaseResult.FAILED;
            case CONTINUE_AS_PASSED -> testcaseResult = TestcaseResult.PASSED;
            case CONTINUE_AS_PASSED_UNTIL_FAILURE -> testcaseResult = TestcaseResult.PASSED_UNTIL_FAILURE;
            default -> throw new IllegalStateException("Unexpected value in switch statement");
        }
        if (mainFailureCause == null) mainFailureCause = cause;

    }


    @Override
    public Reporter setStepFailureBehaviour(StepFailureBehaviour stepFailureBehaviour) {
        // Starting the test case here can open step 0 with the default behaviour, which this call
        // then overrides; called between steps, the value is replaced by the default when the next
        // step starts.
        ensureTestcaseStarted();
        logger.log(LogLevel.TRACE, "Setting step {} behaviour for test {} to {}", currentStep, displayId(), stepFailureBehaviour);
        this.currentStepFailureBehaviour = stepFailureBehaviour;
        return this;
    }

    @Override
    public Reporter setStepFailureBehaviourDefault(StepFailureBehaviour stepFailureBehaviour) {
        logger.log(LogLevel.TRACE, "Setting default behaviour for test {} to {}", displayId(), stepFailureBehaviour);
        // Read when a step or test case starts, so a step already running keeps its behaviour.
        this.defaultStepFailureBehaviour = stepFailureBehaviour;
        return this;
    }

    private void ensureTestcaseStarted() {
        if (!testCaseStarted) {
            startTestcase();
        }
    }

    protected String displayId() {
        return displayId;
    }

    public TestcaseResult getResult() {
        return testcaseResult;
    }

    private void startStepIfExists() {
        if (this.currentStep < numberOfSteps) {
            this.currentStepFailureBehaviour = this.defaultStepFailureBehaviour;
            remoteStepSetStarted();
        }
    }

    private void remoteStepSetStarted() {
        reporters.forEach(reporterSPI -> reporterSPI.markStepAsStarted(currentStep));
    }

    /**
     * Overrides what completeTestcase() will choose; a later step failure under a continue
     * behaviour can change it again.
     */
    public Reporter setResult(TestcaseResult testcaseResult) {
        logger.log(LogLevel.TRACE, "Setting test {} result to {}", displayId(), testcaseResult);
        this.testcaseResult = testcaseResult;
        return this;
    }

    @Override
    public Reporter doAsSingleStep(StepFailureBehaviour stepFailureBehaviour, Flow flow) {
        // The catch also covers completeStepPassed, so an IllegalStateException from it goes into
        // completeStepFailed too. Under STOP_AS_FAILED completeStepFailed rethrows e itself, which
        // is swallowed here; any other throwable from it is wrapped in Error.
        setStepFailureBehaviour(stepFailureBehaviour);
        try {
            flow.execute();

            completeStepPassed();

        } catch (Throwable e) {
            try {
                completeStepFailed(e);
            } catch (Throwable rethrown) {
                if (rethrown != e) {
                    throw new Error(rethrown);
                }
            }
            // The check uses the argument, and ExceptionUtils.rethrow throws e unchanged even when
            // it is checked; under the continue behaviours the failure stays recorded and the
            // method returns normally.
            if (stepFailureBehaviour == StepFailureBehaviour.STOP_AS_FAILED) {
                ExceptionUtils.rethrow(e);
            }
        }
        return this;
    }
}
