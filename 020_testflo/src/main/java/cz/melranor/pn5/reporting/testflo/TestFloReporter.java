/*
 * Reports one test case's run to Jira through test-management REST endpoints and issue
 * transitions. init must run first: it reads the "testflo." sub-config, loads an optional test
 * plan, and picks the target test case, either directly or through a template in that plan.
 * Callers then drive the steps in order. Starting the case resets every step to the to-do status,
 * transitions the issue and marks step 0 in progress. Each pass, fail or skip call sets the
 * current step's status, advances currentStep and marks the next step in progress. The completion
 * methods mark leftover steps and transition the issue, and all progress lives in this instance's
 * fields.
 */
package cz.melranor.pn5.reporting.testflo;

import cz.melranor.pn5.config.Config;
import cz.melranor.pn5.config.ConfigHelper;
import cz.melranor.pn5.core.LogLevel;
import cz.melranor.pn5.core.PumpoEvents;
import cz.melranor.pn5.integrations.JiraClient;
import cz.melranor.pn5.integrations.JiraExtensionHelper;
import cz.melranor.pn5.reporting.ReportTo;
import cz.melranor.pn5.reporting.Reporter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * INTERNAL CLASS, ALSO ABSOLUTELY NOT THREAD SAFE!
 *
 * @see Reporter
 */
public class TestFloReporter implements Reporter {

    /**
     * Stripped when init takes the sub-config, so the keys below are relative to it; e.g. the test
     * plan key is read from "testflo.testplan.key".
     */
    private static final String CONFIG_PREFIX = "testflo.";

    private static final String CONFIG_KEY_TEST_PLAN = "testplan.key";
    private static final String CONFIG_KEY_ITERATION_AUTOSTART = "iteration.autostart";
    /**
     * The restart default holds two comma-separated names and is passed to client.transitionIssue
     * as one string, just like a configured value.
     */
    private static final String CONFIG_KEY_TESTCASE_TRANSITIONS_START = "testcase.transitions.start";
    private static final String CONFIG_KEY_TESTCASE_TRANSITIONS_RESTART = "testcase.transitions.restart";

    private static final String CONFIG_KEY_TESTCASE_TRANSITIONS_PASS = "testcase.transitions.pass";
    private static final String CONFIG_KEY_TESTCASE_TRANSITIONS_FAIL = "testcase.transitions.fail";

    /**
     * Status names are read with the defaults below; skipping a step uses the to-do name, so a
     * skipped step shows the same status as one never run.
     */
    private static final String CONFIG_KEY_STEP_STATUS_IN_PROGRESS = "step.status.in_progress";
    private static final String CONFIG_KEY_STEP_STATUS_PASS = "step.status.pass";
    private static final String CONFIG_KEY_STEP_STATUS_FAIL = "step.status.fail";
    private static final String CONFIG_KEY_STEP_STATUS_TODO = "step.status.todo";
    private static final String CONFIG_KEY_STEP_STATUS_NOT_RUN = "step.status.not_run";

    /**
     * Paths are relative to client.target(); the first is filled with the test plan key through
     * String.format.
     */
    private static final String URL_TEST_PLAN_TEST_CASE_IDS = "rest/tms/1.0/testplan/test-case-ids/%s";
    private static final String URL_STEPS_STATUSES = "rest/tms/1.0/steps/statuses";
    private static final String URL_STEPS_COMMENT = "rest/tms/1.0/steps/comment";
    private static final String URL_STEPS_ATTACHMENT = "rest/tms/1.0/api/steps/attachment";

    private static final String QUERY_PARAM_ISSUE_ID = "issueId";
    private static final String QUERY_PARAM_ROW_INDEX = "rowIndex";

    private static final String MULTIPART_FORM_FIELD_NAME = "file";

    /**
     * Schema types whose custom field ids init looks up and stores in static fields of
     * TestFloModel.
     */
    private static final String JIRA_SCHEMA_TYPE_STEPS = "com.intenso.jira.plugins.suiTest:steps";
    private static final String JIRA_SCHEMA_TYPE_FIELD_TYPE = "com.intenso.jira.plugins.suiTest:tms-issueFieldType";

    final static String ISSUE_TYPE_TEST_CASE = "Test Case";
    final static String ISSUE_TYPE_TEST_CASE_TEMPLATE = "Test Case Template";
    final static String ISSUE_TYPE_TEST_PLAN = "Test Plan";

    private static final String DEFAULT_TRANSITIONS_FOR_PASS = "Pass";
    final static String DEFAULT_TRANSITIONS_FOR_FAIL = "Fail";
    private static final String DEFAULT_TRANSITIONS_FOR_START = "Test";
    private static final String DEFAULT_TRANSITIONS_FOR_RESTART = "Retest,Test";

    private static final String DEFAULT_STATUS_NAME_FOR_TODO = "To do";
    private static final String DEFAULT_STATUS_NAME_FOR_IN_PROGRESS = "In progress";
    private static final String DEFAULT_STATUS_NAME_FOR_PASS = "Pass";
    private static final String DEFAULT_STATUS_NAME_FOR_FAIL = "Fail";
    /**
     * Because not-run defaults to the to-do name, completeRemainingSteps sends nothing unless one
     * of the two statuses is configured differently.
     */
    final static String DEFAULT_STATUS_NAME_FOR_NOT_RUN = DEFAULT_STATUS_NAME_FOR_TODO;

    /**
     * Key in the global extension store; getOrComputeIfAbsent runs its lambda only while the key
     * is absent, so the iteration is started once per store rather than once per test.
     */
    private static final String CONTEXT_KEY_ITERATION_AUTOSTART = "iteration.autostart";

    private Config config;
    private JiraClient client;

    private TestFloModel.TestPlan testPlan;
    private TestFloModel.TestCase testCase;
    private PumpoEvents logger;
    /**
     * Set only after startTestcase succeeds; ensureTestcaseStarted checks it, so step methods
     * start the case lazily.
     */
    boolean testCaseStarted = false;

    /**
     * Changed by setResult, by the continue-type failure behaviours and by the completion methods;
     * completeTestcase takes the failing path only when this is FAILED.
     */
    private TestcaseResult testcaseResult = TestcaseResult.PASSED_UNTIL_FAILURE;

    /**
     * Copied into currentStepFailureBehaviour each time a step starts, so a per-step override
     * lasts only until the next step.
     */
    private StepFailureBehaviour defaultStepFailureBehaviour = StepFailureBehaviour.STOP_AS_FAILED;
    private StepFailureBehaviour currentStepFailureBehaviour;

    /**
     * Zero-based index of the step being worked on; it equals stepCount once all steps are done,
     * after which step methods only warn.
     */
    private int currentStep;
    private int stepsPassed = 0;
    private int stepsSkipped = 0;
    private int stepsFailed = 0;

    /**
     * Holds the first failure recorded under a continue-type behaviour; later failures never
     * replace it.
     */
    private Throwable mainFailureCause = null;

    /**
     * Set once the test case has been completed; further calls to completeTestcase() are ignored
     */
    private boolean testCaseCompleted = false;

    /**
     * Must run before any other method, since they all read config, client and testCase. The test
     * plan is resolved before the test case because a template can only be mapped through the
     * plan. Returns this, so the service can hand out an initialised reporter in one expression.
     */
    TestFloReporter init(ExtensionContext extensionContext, ReportTo annotation) {
        this.logger = new PumpoEvents();
        this.config = ConfigHelper.getSubConfig(ConfigHelper.getConfig(extensionContext), CONFIG_PREFIX);

        this.client = JiraExtensionHelper.getClient(extensionContext);
        // These are static fields, so every init call overwrites the ids for all reporter
        // instances.
        TestFloModel.STEPS_CUSTOM_FIELD_KEY = client.getCustomFieldId(JIRA_SCHEMA_TYPE_STEPS);
        TestFloModel.TEST_CASE_TEMPLATE_CUSTOM_FIELD_KEY = client.getCustomFieldId(JIRA_SCHEMA_TYPE_FIELD_TYPE);
        resolveTestPlan();
        resolveTestCase(annotation.value());

        if (testCase == null) {
            throw new IllegalStateException("Expected to have a non null test case at this point");
        }

        // The lambda runs only when the key is missing from the global store. An exception thrown
        // inside it, for example when no plan is configured, propagates out of init.
        if (config.getBoolean(CONFIG_KEY_ITERATION_AUTOSTART)) {
            extensionContext.getStore(ExtensionContext.Namespace.GLOBAL).getOrComputeIfAbsent(CONTEXT_KEY_ITERATION_AUTOSTART,
                    key -> {
                        if (testPlan == null) {
                            throw new IllegalArgumentException(String.format("Configuration specifies to start a new iteration (configuration attribute %s) but this is not possible because not test plan was not specified using the %s configuration attribute", CONFIG_KEY_ITERATION_AUTOSTART, CONFIG_KEY_TEST_PLAN));
                        }
                        TestFloIterationManager.getInstance().ensureNewIteration(logger, client, config, testPlan);
                        return true;
                    }
            );
        }
        return this;
    }

    /**
     * A ticket of type Test Case is used as is. A Test Case Template is replaced by the single
     * case in the configured plan built from it, and any other type or a template without a plan
     * throws.
     */
    private void resolveTestCase(String testCaseKey) {
        TestFloModel.TestCase candidateTestCase = client.fetchJiraTicketByKey(testCaseKey, TestFloModel.TestCase.class);

        switch (candidateTestCase.issueType) {
            case ISSUE_TYPE_TEST_CASE:
                testCase = candidateTestCase;
                logger.log(LogLevel.DEBUG, "@ReportTo specifies the test case {}, will report to it", testCase.key);
                return;
            case ISSUE_TYPE_TEST_CASE_TEMPLATE:
                // go on
                break;
            default:
                throw new IllegalArgumentException(String.format("Cannot report results: Reporting results for ticket %s of issue type '%s' is not supported", testCaseKey, candidateTestCase.issueType));
        }

        if (testPlan != null) {
            testCase = getTestCaseByTemplate(candidateTestCase, testPlan);
            logger.log(LogLevel.DEBUG, "@ReportTo specifies the test case template {}, configured test plan {} contains the test case {} inheriting from it, will report there", candidateTestCase.key, testPlan.key, testCase.key);
        } else {
            throw new IllegalStateException(String.format("Cannot report results: Reporting results for Test Case Template %s without providing a Test Plan is not supported. Please make sure Test Plan is configured using the [%s%s] parameter", candidateTestCase.key, CONFIG_PREFIX, CONFIG_KEY_TEST_PLAN));
        }
    }

    /**
     * Loads every test case id of the plan, fetches each ticket and keeps those whose template
     * field equals the template key. For example, for plan ids [11, 12, 13] where only 12 refers
     * to the template, ticket 12 is returned; zero or several matches throw, listing the keys.
     * This costs one fetch per id in the plan.
     */
    private TestFloModel.TestCase getTestCaseByTemplate(TestFloModel.TestCase testCaseTemplate, TestFloModel.TestPlan testPlan) {
        this.getTestCaseIdsFor(testPlan);

        List<TestFloModel.TestCase> testCasesFromSameTemplate = this.getTestCaseIdsFor(testPlan).stream()
                .map(id -> client.fetchJiraTicketById(id, TestFloModel.TestCase.class))
                .filter(testCase -> testCaseTemplate.key.equals(testCase.template))
                .collect(Collectors.toList());

        if (testCasesFromSameTemplate.isEmpty()) {
            throw new IllegalArgumentException(String.format("Cannot report results: There are no Test Cases based on Template %s in Test Plan %s", testCaseTemplate.key, testPlan.key));
        }

        if (testCasesFromSameTemplate.size() > 1) {
            throw new IllegalArgumentException(String.format("Cannot report results: Test Plan %s has multiple Test Cases [ %s ] that are based on same Template %s", testPlan.key, testCasesFromSameTemplate.stream().map(i -> i.key).collect(Collectors.joining(", ")), testCaseTemplate.key));
        }

        return testCasesFromSameTemplate.get(0);
    }

    /**
     * The plan is optional: without the key testPlan stays null, which rules out templates and
     * iteration autostart but allows plain test cases.
     */
    private void resolveTestPlan() {
        String testPlanKey = config.get(CONFIG_KEY_TEST_PLAN);
        if (testPlanKey != null) {
            this.testPlan = client.fetchJiraTicketByKey(testPlanKey, TestFloModel.TestPlan.class);

            if (testPlan == null) {
                throw new IllegalArgumentException(String.format("Test plan %s configured was not found in JIRA", testPlanKey));
            }
            // A ticket that exists but has another issue type is refused, so a mistyped key cannot
            // make reports go to an unrelated issue.
            if (!ISSUE_TYPE_TEST_PLAN.equals(this.testPlan.issueType)) {
                throw new IllegalStateException(String.format("Jira ticket with key [%s] is configured as [%s%s], but its issue type [%s] does not match expected issue type %s", testPlan.key, CONFIG_PREFIX, CONFIG_KEY_TEST_PLAN, this.testPlan.issueType, ISSUE_TYPE_TEST_PLAN));
            }
        }
    }

    /**
     * The response is read as a raw List and its elements are used as issue ids for
     * fetchJiraTicketById.
     */
    private List<Integer> getTestCaseIdsFor(TestFloModel.TestPlan testPlan) {
        return this.client.fetchJiraTicketsByPath(String.format(URL_TEST_PLAN_TEST_CASE_IDS, testPlan.key), List.class);
    }

    /**
     * Lets step and completion methods be called without an explicit startTestcase.
     */
    private void ensureTestcaseStarted() {
        if (!testCaseStarted) {
            this.startTestcase();
        }
    }

    /**
     * A repeated call only warns. If neither transition succeeds, it throws before testCaseStarted
     * is set, so the next step call retries the whole sequence, including the step reset.
     */
    @Override
    public TestFloReporter startTestcase() {
        if (testCaseStarted) {
            logger.log(LogLevel.WARN, "Test case already started, ignoring this call to startTestCase()");
        } else {
            logger.log(LogLevel.INFO, "Starting test case {}", testCase.key);

            // Clears statuses left from an earlier run before the issue is transitioned; the
            // current step is then marked in progress on top of this reset.
            reportResetSteps();

            // reset the step counter just after resetting all steps
            this.currentStep = 0;
            boolean result = remoteStartTestCase();

            if (!result) {
                throw new IllegalStateException(String.format("Test Case %s cannot be neither started nor restarted. Maybe it's in some state that does not allow those transitions.", testCase.key));
            }

            // With zero steps no step is marked in progress, and every later step call only warns
            // because currentStepExistsOrWarn fails at index 0.
            if (testCase.stepCount > 0) {
                startStepIfExists();
            } else {
                logger.log(LogLevel.WARN, "The test case {} has no steps", testCase.key);
            }
            testCaseStarted = true;
        }
        return this;
    }

    /**
     * Only changes which path completeTestcase takes; nothing is sent to Jira here.
     */
    public Reporter setResult(TestcaseResult testcaseResult) {
        logger.log(LogLevel.TRACE, "Setting test case {} result to {}", testCase.key, testcaseResult);
        this.testcaseResult = testcaseResult;
        return this;
    }

    public Reporter.TestcaseResult getResult() {
        return testcaseResult;
    }

    public Throwable getException() {
        return mainFailureCause;
    }

    /**
     * Overrides the behaviour for the current step only; startStepIfExists restores the default
     * when the next step begins.
     */
    public Reporter setStepFailureBehaviour(StepFailureBehaviour stepFailureBehaviour) {
        ensureTestcaseStarted();
        if (currentStepExistsOrWarn()) {
            logger.log(LogLevel.TRACE, "Setting step {} behaviour for test case {} to {}", currentStep, testCase.key, stepFailureBehaviour);
            this.currentStepFailureBehaviour = stepFailureBehaviour;
        }
        return this;
    }

    /**
     * Applies from the next started step onward; the current step keeps its behaviour. It does not
     * start the case, and after the last step the call is ignored with a warning.
     */
    public Reporter setStepFailureBehaviourDefault(StepFailureBehaviour stepFailureBehaviour) {
        if (currentStepExistsOrWarn()) {
            logger.log(LogLevel.TRACE, "Setting default behaviour for test case {} to {}", testCase.key, stepFailureBehaviour);
            this.defaultStepFailureBehaviour = stepFailureBehaviour;
        }
        return this;
    }

    /**
     * The step gets the to-do status, is counted as skipped, and the next step is started.
     */
    public Reporter skipStep() {
        ensureTestcaseStarted();

        if (currentStepExistsOrWarn()) {
            logger.log(LogLevel.TRACE, "Skipping step {} on test case {}", currentStep, testCase.key);
            remoteStepSkipped();
            stepsSkipped++;
            currentStep++;
            startStepIfExists();
        }
        return this;
    }

    /**
     * COMMENT PARAM WILL OVERWRITE EXISTING COMMENT
     */
    public Reporter skipStep(String comment) {
        ensureTestcaseStarted();

        if (currentStepExistsOrWarn()) {
            logger.log(LogLevel.TRACE, "Skipping step {} on test case {}", currentStep, testCase.key);
            // The comment is sent before currentStep advances, because remoteStepComment attaches
            // it to the current index.
            remoteStepComment(comment);
            remoteStepSkipped();
            stepsSkipped++;
            currentStep++;
            startStepIfExists();
        }
        return this;
    }

    /**
     * COMMENT PARAM WILL OVERWRITE EXISTING COMMENT
     */
    public Reporter commentStep(String comment) {
        ensureTestcaseStarted();

        if (currentStepExistsOrWarn()) {
            remoteStepComment(comment);
        }
        return this;
    }

    /**
     * Add the attachment to the current test step
     */
    public Reporter addAttachmentToStep(File file) {
        ensureTestcaseStarted();

        if (currentStepExistsOrWarn()) {
            remoteStepAddAttachment(file);
        }
        return this;
    }

    /**
     * Sends the pass status for the current index, then advances and marks the next step in
     * progress.
     */
    @Override
    public TestFloReporter completeStepPassed() {
        ensureTestcaseStarted();

        if (currentStepExistsOrWarn()) {
            logger.log(LogLevel.TRACE, "Completing step {} on test case {} as PASSED", currentStep, testCase.key);
            remoteStepPassed();
            stepsPassed++;
            currentStep++;
            startStepIfExists();
        }
        return this;
    }

    /**
     * Complete this step as PASSED, adding a comment as a result
     *
     * @param comment the comment to add; will overwrite an existing comment
     */
    public Reporter completeStepPassed(String comment) {
        ensureTestcaseStarted();

        if (currentStepExistsOrWarn()) {
            logger.log(LogLevel.TRACE, "Completing step {} on test case {} as PASSED", currentStep, testCase.key);
            remoteStepComment(comment);
            remoteStepPassed();
            stepsPassed++;
            currentStep++;
            startStepIfExists();
        }
        return this;
    }

    /**
     * Complete this step as FAILED; depending on the current {@link StepFailureBehaviour} an exception may be thrown
     */
    public Reporter completeStepFailed() throws Throwable {
        ensureTestcaseStarted();

        if (currentStepExistsOrWarn()) {
            logger.log(LogLevel.WARN, "Completing step {} on test case {} as FAILED without any comment. TestFlo allows to add comments to steps: consider alwaysadding a comment when marking a step as FAILED", currentStep, testCase.key);
            remoteStepFailed();
            stepsFailed++;
            currentStep++;
            // The bare Throwable gives the failure logic something to record or rethrow.
            // currentStep is already advanced here, so under STOP_AS_FAILED the leftover steps
            // start after the failed one and its fail status is kept.
            evaluateActionAfterStepFailure(new Throwable());
            startStepIfExists();
        }
        return this;
    }

    /**
     * Complete this step as FAILED, adding a comment as a result; depending on the current {@link StepFailureBehaviour} an exception may be thrown
     *
     * @param comment the comment to add; will overwrite an existing comment
     */
    public Reporter completeStepFailed(String comment) throws Throwable {
        ensureTestcaseStarted();

        if (currentStepExistsOrWarn()) {
            logger.log(LogLevel.TRACE, "Completing step {} on test case {} as FAILED", currentStep, testCase.key);
            remoteStepComment(comment);
            remoteStepFailed();
            stepsFailed++;
            currentStep++;
            evaluateActionAfterStepFailure(new Throwable(comment));
            startStepIfExists();
        }
        return this;
    }

    @Override
    public TestFloReporter completeStepFailed(Throwable cause) throws Throwable {
        ensureTestcaseStarted();

        if (currentStepExistsOrWarn()) {
            logger.log(LogLevel.TRACE, "Completing step {} on test case {} as FAILED", currentStep, testCase.key);
            // The full stack trace becomes the step comment; checkAndPrepareStackTrace cuts it to
            // 10 lines when it contains "Exception:".
            remoteStepComment(ExceptionUtils.getStackTrace(cause));
            remoteStepFailed();
            stepsFailed++;
            currentStep++;
            evaluateActionAfterStepFailure(cause);
            startStepIfExists();
        }
        return this;
    }

    /**
     * Runs the flow as one step with the given behaviour. A throw from the flow, or from
     * completing the step as passed, leads to completeStepFailed(t). If that rethrows t itself, as
     * STOP_AS_FAILED does, the throwable is swallowed here and this returns normally; any other
     * throwable is wrapped in an Error.
     */
    public Reporter doAsSingleStep(StepFailureBehaviour stepFailureBehaviour, Flow flow) {
        this.setStepFailureBehaviour(stepFailureBehaviour);
        try {
            flow.execute();
            this.completeStepPassed();
        } catch (Throwable t) {
            try {
                this.completeStepFailed(t);
            } catch (Throwable rethrown) {
                if (rethrown != t) {
                    throw new Error(rethrown); // should not happen, that would mean someone has completely changed the behaviour of this class
                }
            }
        }
        return this;
    }

    /**
     * STOP_AS_FAILED completes the whole test case as failed and rethrows cause before it is
     * recorded. The continue variants only set the overall result, and a later step's behaviour
     * can overwrite it; e.g. CONTINUE_AS_PASSED after a failed step lets completeTestcase take the
     * passing path.
     */
    private void evaluateActionAfterStepFailure(Throwable cause) throws Throwable {
        switch (currentStepFailureBehaviour) {
            case STOP_AS_FAILED:
                completeTestcaseFailed();
                throw cause;
            case CONTINUE_AS_FAILED:
                testcaseResult = TestcaseResult.FAILED;
                break;
            case CONTINUE_AS_PASSED:
                testcaseResult = TestcaseResult.PASSED;
                break;
            case CONTINUE_AS_PASSED_UNTIL_FAILURE:
                testcaseResult = TestcaseResult.PASSED_UNTIL_FAILURE;
                break;
            default:
                throw new IllegalStateException("Unexpected value in switch statement");
        }
        // Only the first recorded cause is kept, for getException and for the Error thrown by
        // completeTestcaseFailed.
        if (mainFailureCause == null) {
            mainFailureCause = cause;
        }
    }

    @Override
    public TestFloReporter completeTestcasePassed() {
        // The flag is set first, so completeTestcase ignores any later call even if this method
        // throws partway.
        testCaseCompleted = true;
        ensureTestcaseStarted();

        completeRemainingSteps();

        logger.log(LogLevel.INFO, "Completing test case {} as PASSED", testCase.key);
        remoteTestcasePassed();
        // Always ends with PASSED here, whatever failures were recorded earlier.
        testcaseResult = TestcaseResult.PASSED;

        return this;
    }

    public Reporter completeTestcaseFailed() {
        testCaseCompleted = true;
        ensureTestcaseStarted();

        completeRemainingSteps();

        logger.log(LogLevel.INFO, "Completing test case {} as FAILED", testCase.key);
        remoteTestCaseFailed();

        // A cause recorded by an earlier continue-type failure turns into an Error with counts,
        // e.g. "2 steps passed, 1 steps failed, 0 steps skipped"; testcaseResult is then left
        // unchanged. When the first failure is a STOP_AS_FAILED one, no cause has been recorded
        // yet, so no Error is thrown and the caller's rethrow of the cause follows.
        if (mainFailureCause != null) {
            throw new Error(String.format("Test case failed: %d steps passed, %d steps failed, %d steps skipped. First exception encountered: ", stepsPassed, stepsFailed, stepsSkipped), mainFailureCause);
        }

        this.testcaseResult = TestcaseResult.FAILED;
        return this;
    }

    /**
     * Runs at most once per instance because of testCaseCompleted. FAILED goes to the failing
     * path; PASSED and PASSED_UNTIL_FAILURE both go to the passing path.
     */
    public Reporter completeTestcase() {
        if (!testCaseCompleted) {
            if (this.testcaseResult == TestcaseResult.FAILED) {
                this.completeTestcaseFailed();

            } else {
                this.completeTestcasePassed();

            }
        }

        return this;
    }

    /**
     * With stepCount 3, indexes 0 to 2 pass and index 3 returns false with a warning.
     */
    private boolean currentStepExistsOrWarn() {
        if (currentStep < testCase.stepCount) {
            return true;
        } else {
            logger.log(LogLevel.WARN, "All steps already completed, ignoring requested action on step");
            return false;
        }
    }

    /**
     * Marks steps currentStep through stepCount-1 with the not-run status in one request; e.g.
     * with stepCount 5 and currentStep 2, rows 2, 3 and 4 are sent. When not-run equals to-do,
     * nothing is sent because the reset in startTestcase already set that status.
     */
    private void completeRemainingSteps() {
        // if we can tell Testflo do not run anything, so shall we
        if (this.statusDifferentNotRunAndToDo()) {
            String notRun = config.getOrDefault(CONFIG_KEY_STEP_STATUS_NOT_RUN, DEFAULT_STATUS_NAME_FOR_NOT_RUN);
            String toDo = config.getOrDefault(CONFIG_KEY_STEP_STATUS_TODO, DEFAULT_STATUS_NAME_FOR_TODO);

            if ((currentStep < testCase.stepCount) && !notRun.equals(toDo)) {
                int numRows = testCase.stepCount - currentStep;
                logger.log(LogLevel.INFO, "Marking remaining {} steps as {}", numRows, notRun);
                TestFloModel.UpdateSteps.StepUpdate[] rows = new TestFloModel.UpdateSteps.StepUpdate[numRows];

                for (int i = 0; i < numRows; i++) {
                    rows[i] = new TestFloModel.UpdateSteps.StepUpdate(currentStep + i, notRun);
                }

                remoteStepStatusForMultipleSteps(rows);
            }
        }
    }

    private boolean statusDifferentNotRunAndToDo() {
        String currentNotRun = config.getOrDefault(CONFIG_KEY_STEP_STATUS_NOT_RUN, DEFAULT_STATUS_NAME_FOR_NOT_RUN);
        String currentToDo = config.getOrDefault(CONFIG_KEY_STEP_STATUS_TODO, DEFAULT_STATUS_NAME_FOR_TODO);

        return !Objects.equals(currentNotRun, currentToDo);
    }

    /**
     * Restores the default failure behaviour and marks the step in progress; past the last step it
     * does nothing.
     */
    private void startStepIfExists() {
        if (currentStep < testCase.stepCount) {
            this.currentStepFailureBehaviour = defaultStepFailureBehaviour;
            String status = config.getOrDefault(CONFIG_KEY_STEP_STATUS_IN_PROGRESS, DEFAULT_STATUS_NAME_FOR_IN_PROGRESS);
            reportStepStatus(currentStep, status);
        }
    }

    /**
     * Tries the start transition first and falls back to the restart transition only when the
     * client reports failure. It returns false only when both fail.
     */
    private boolean remoteStartTestCase() {
        String startTransition = config.getOrDefault(CONFIG_KEY_TESTCASE_TRANSITIONS_START, DEFAULT_TRANSITIONS_FOR_START);
        boolean result = client.transitionIssue(testCase.key, startTransition);

        if (!result) {
            // try restart
            startTransition = config.getOrDefault(CONFIG_KEY_TESTCASE_TRANSITIONS_RESTART, DEFAULT_TRANSITIONS_FOR_RESTART);
            result = client.transitionIssue(testCase.key, startTransition);
        }
        return result;
    }

    private void remoteStepPassed() {
        String status = config.getOrDefault(CONFIG_KEY_STEP_STATUS_PASS, DEFAULT_STATUS_NAME_FOR_PASS);
        reportStepStatus(currentStep, status);
    }

    private void remoteStepFailed() {
        String status = config.getOrDefault(CONFIG_KEY_STEP_STATUS_FAIL, DEFAULT_STATUS_NAME_FOR_FAIL);
        reportStepStatus(currentStep, status);
    }

    private void remoteStepSkipped() {
        String status = config.getOrDefault(CONFIG_KEY_STEP_STATUS_TODO, DEFAULT_STATUS_NAME_FOR_TODO);
        reportStepStatus(currentStep, status);
    }

    /**
     * Builds one row per step index from 0 to stepCount-1 with the to-do status and sends them in
     * a single request.
     */
    private void reportResetSteps() {
        if (testCase.stepCount > 0) {
            String status = config.getOrDefault(CONFIG_KEY_STEP_STATUS_TODO, DEFAULT_STATUS_NAME_FOR_TODO);
            logger.log(LogLevel.INFO, "Resetting all {} steps for test case {} to status {}", testCase.stepCount, testCase.key, status);
            TestFloModel.UpdateSteps.StepUpdate[] rows = new TestFloModel.UpdateSteps.StepUpdate[testCase.stepCount];
            for (int index = 0; index < testCase.stepCount; index++) {
                rows[index] = new TestFloModel.UpdateSteps.StepUpdate(index, status);
            }
            remoteStepStatusForMultipleSteps(rows);
        }
    }

    private void reportStepStatus(int stepIndex, String status) {
        remoteStepStatusForMultipleSteps(new TestFloModel.UpdateSteps.StepUpdate(stepIndex, status));
    }

    /**
     * One PUT holding the test case's issue id and all rows; the single-step reports go through
     * here too.
     */
    private void remoteStepStatusForMultipleSteps(TestFloModel.UpdateSteps.StepUpdate... steps) {
        TestFloModel.UpdateSteps updateSteps = new TestFloModel.UpdateSteps();
        updateSteps.issueId = this.testCase.id;
        updateSteps.rows = steps;
        client.target().path(URL_STEPS_STATUSES).request().buildPut(Entity.json(updateSteps)).invoke();
    }

    private void remoteStepComment(String comment) {
        comment = this.checkAndPrepareStackTrace(comment);

        TestFloModel.TestStepComment commentModel = new TestFloModel.TestStepComment(testCase.id, currentStep, comment);
        client.target().path(URL_STEPS_COMMENT).request().buildPut(Entity.json(commentModel)).invoke();
    }

    /**
     * Uploads the file as the multipart field "file", with the issue id and current step index as
     * query parameters. The form is closed after the request, and a failure to close is only
     * logged.
     */
    private void remoteStepAddAttachment(File file) {
        FileDataBodyPart filePart = new FileDataBodyPart(MULTIPART_FORM_FIELD_NAME, file);
        FormDataMultiPart formDataMultiPart = new FormDataMultiPart();
        FormDataMultiPart multipart = (FormDataMultiPart) formDataMultiPart.bodyPart(filePart);

        client.target()
                .path(URL_STEPS_ATTACHMENT)
                .queryParam(QUERY_PARAM_ISSUE_ID, this.testCase.id)
                .queryParam(QUERY_PARAM_ROW_INDEX, this.currentStep)
                .request().header(HttpHeaders.CONTENT_TYPE, MediaType.MULTIPART_FORM_DATA)
                .buildPost(Entity.entity(multipart, multipart.getMediaType()))
                .invoke();
        try {
            formDataMultiPart.close();
        } catch (IOException e) {
            logger.log(LogLevel.WARN, "An exception was reported after adding an attachment to current test step: {}", ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * The transition name is configurable; it defaults to "Pass".
     */
    private void remoteTestcasePassed() {
        String status = config.getOrDefault(CONFIG_KEY_TESTCASE_TRANSITIONS_PASS, DEFAULT_TRANSITIONS_FOR_PASS);
        client.transitionIssue(testCase.key, status);
    }

    private void remoteTestCaseFailed() {
        String status = config.getOrDefault(CONFIG_KEY_TESTCASE_TRANSITIONS_FAIL, DEFAULT_TRANSITIONS_FOR_FAIL);
        client.transitionIssue(testCase.key, status);
    }

    // stack traces are shortened to their first 10 lines
    private String checkAndPrepareStackTrace(String comment) {
        // Only comments containing "Exception:" are cut. A 25-line stack trace keeps its first 10
        // lines joined with "\n"; shorter or non-matching comments pass through unchanged.
        if (comment.contains("Exception:")) {
            String[] lines = comment.split("\n");
            comment = String.join("\n", Arrays.copyOf(lines, Math.min(lines.length, 10)));
        }
        return comment;
    }

}
