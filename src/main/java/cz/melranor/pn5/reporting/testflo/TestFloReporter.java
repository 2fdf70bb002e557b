/*
 * Reports a JUnit test's progress and results to a single Jira test case managed by the TestFlo
 * plugin. init resolves the optional test plan from configuration, then the test case named by
 * @ReportTo, and it maps a test case template to the one case in the plan built from it. It may
 * also trigger a new plan iteration once. After that, the step methods send status, comment and
 * attachment requests to the TestFlo REST paths using the test case id. The test-level methods
 * fire Jira workflow transitions on the test case key. Status and transition names come from
 * configuration, falling back to the TestFloModel defaults.
 */
package cz.melranor.pn5.reporting.testflo;

import cz.melranor.pn5.Utils;
import cz.melranor.pn5.core.LogLevel;
import cz.melranor.pn5.core.PumpoEvents;
import cz.melranor.pn5.integrations.JiraClient;
import cz.melranor.pn5.integrations.JiraExtensionHelper;
import cz.melranor.pn5.reporting.ReportTo;
import cz.melranor.pn5.reporting.spi.AbstractReporterSPI;
import cz.melranor.pn5.reporting.testflo.TestFloModel.UpdateSteps.StepUpdate;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.file.StreamDataBodyPart;
import org.junit.jupiter.api.extension.ExtensionContext;

import static cz.melranor.pn5.reporting.testflo.TestFloModel.*;

public class TestFloReporter extends AbstractReporterSPI {

    /**
     * The keys below are relative to this prefix, so the plan is configured as
     * testflo.testplan.key, as the error messages spell out.
     */
    public static final String CONFIG_PREFIX = "testflo.";
    public static final String CONFIG_KEY_TEST_PLAN = "testplan.key";
    public static final String CONFIG_KEY_ITERATION_AUTOSTART = "iteration.autostart";
    public static final String CONFIG_KEY_TESTCASE_TRANSITIONS_START = "testcase.transitions.start";
    public static final String CONFIG_KEY_TESTCASE_TRANSITIONS_RESTART = "testcase.transitions.restart";
    public static final String CONFIG_KEY_TESTCASE_TRANSITIONS_PASS = "testcase.transitions.pass";
    public static final String CONFIG_KEY_TESTCASE_TRANSITIONS_FAIL = "testcase.transitions.fail";
    public static final String CONFIG_KEY_STEP_STATUS_IN_PROGRESS = "step.status.in_progress";
    public static final String CONFIG_KEY_STEP_STATUS_PASS = "step.status.pass";
    public static final String CONFIG_KEY_STEP_STATUS_FAIL = "step.status.fail";
    public static final String CONFIG_KEY_STEP_STATUS_TODO = "step.status.todo";

    /**
     * Key in the JUnit global store whose presence marks that the iteration start has already been
     * attempted for that store.
     */
    private static final String CONTEXT_KEY_ITERATION_AUTOSTART = "iteration.autostart";

    /**
     * The loop in addThrowable writes the frames at indices 0 through 15, so at most 16 stack
     * lines follow the exception line.
     */
    private static final int STACKTRACE_DEPTH = 15;

    private PumpoEvents logger = new PumpoEvents();

    /**
     * Null when no test plan key is configured; only templates and iteration autostart require it.
     */
    private TestPlan testPlan;
    private TestCase testCase;
    private JiraClient client;

    /**
     * Returns null without any setup when reportTo is null, otherwise this. Order matters here.
     * The custom field ids must be stored before any issue is fetched, since TestCase
     * deserialization reads them. The plan must also be resolved before the test case, because a
     * template can only be mapped through the plan.
     */
    public TestFloReporter init(ExtensionContext extensionContext, ReportTo reportTo) {
        if (reportTo == null) {
            return null;
        }

        super.init(extensionContext, CONFIG_PREFIX);

        client = JiraExtensionHelper.getClient(extensionContext);

        // These static fields are shared with every other reporter instance, and each init
        // overwrites them with the values from its own client.
        STEPS_CUSTOM_FIELD_KEY = client.getCustomFieldId(JIRA_SCHEMA_TYPE_STEPS);
        TEST_CASE_TEMPLATE_CUSTOM_FIELD_KEY = client.getCustomFieldId(JIRA_SCHEMA_TYPE_FIELD_TYPE);

        resolveTestPlan();
        // Only a single @ReportTo key is handled; more than one is rejected, although the plan
        // lookup above has already run by then.
        if (reportTo.value().length > 1) {
            throw new UnsupportedOperationException("TestFloReporter does not yet support reporting to multiple " +
                    "test cases");
        }
        resolveTestCase(reportTo.value()[0]);
        if (testCase == null) {
            throw new IllegalStateException("Expected to have a non null test case at this point");
        }
        if (config.getBoolean(CONFIG_KEY_ITERATION_AUTOSTART)) {
            // getOrComputeIfAbsent runs the lambda only while the key is absent, so each store
            // requests the iteration once; the manager's own flag also guards against repeats
            // across stores.
            extensionContext.getStore(ExtensionContext.Namespace.GLOBAL).getOrComputeIfAbsent(CONTEXT_KEY_ITERATION_AUTOSTART, s -> {
                if (testPlan == null) {
                    throw new IllegalArgumentException(Utils.mFormat("Configuration specifies to start a new iteration " +
                                    "(configuration attribute {}) but this is not possible " +
                                    "because not test plan was not specified using the {} configuration attribute",
                            CONFIG_KEY_ITERATION_AUTOSTART, CONFIG_KEY_TEST_PLAN));
                }
                TestFloIterationManager.getInstance().ensureNewIteration(logger, client, config, testPlan);
                return true;
            });
        }

        return this;
    }

    public int numberOfSteps() {
        // Zero when no test case is resolved, in which case markStepsAsPending sends an empty row
        // array.
        return testCase == null ? 0 : testCase.stepCount;
    }

    /**
     * Resets all steps in one request with zero-based rows: with 3 steps and default config it
     * sends (0, "To do"), (1, "To do") and (2, "To do").
     */
    public void markStepsAsPending() {
        String status = config.getOrDefault(CONFIG_KEY_STEP_STATUS_TODO, DEFAULT_STATUS_NAME_FOR_TODO);
        logger.log(LogLevel.INFO, "Resetting all {} steps for test case {} to status {}",
                numberOfSteps(), getTestcaseKey(), status);

        StepUpdate[] rows = new StepUpdate[numberOfSteps()];
        for (int index = 0; index < numberOfSteps(); index++) {
            rows[index] = new StepUpdate(index, status);
        }

        remoteStepSetStatusForMultipleSteps(rows);
    }

    /**
     * Tries the configured start transition first; only if that returns false does it try the
     * restart transition string, and it returns the second outcome.
     */
    public boolean markTestAsStarted() {
        String startTransition = config.getOrDefault(CONFIG_KEY_TESTCASE_TRANSITIONS_START,
                DEFAULT_TRANSITIONS_FOR_START);

        boolean result = client.transitionIssue(getTestcaseKey(), startTransition);

        if (!result) {
            String restartTransition = config.getOrDefault(CONFIG_KEY_TESTCASE_TRANSITIONS_RESTART,
                    DEFAULT_TRANSITIONS_FOR_RESTART);
            result = client.transitionIssue(getTestcaseKey(), restartTransition);
        }

        return result;
    }

    private void resolveTestCase(String issueKey) {
        final TestCase candidateTestCase = client.fetchJiraTicketByKey(issueKey, TestCase.class);

        // A plain test case is used directly, a template falls through to the plan lookup below,
        // and any other issue type is rejected.
        switch (candidateTestCase.issueType) {
            case ISSUE_TYPE_TEST_CASE:
                testCase = candidateTestCase;
                testcaseKey = testCase.key;
                logger.log(LogLevel.DEBUG, "@ReportTo specifies the test case {}, will report to it", testCase.key);
                return;
            case ISSUE_TYPE_TEST_CASE_TEMPLATE:
                break;
            default:
                throw new IllegalArgumentException(Utils.mFormat("Cannot report results: Reporting results for ticket {} of " +
                                "issue type '{}' is not supported",
                        issueKey, candidateTestCase.issueType));
        }

        if (testPlan == null) {
            throw new IllegalStateException(Utils.mFormat("Cannot report results: Reporting results for Test Case Template " +
                            "{} without providing a Test Plan is not supported. Please make sure Test Plan is " +
                            "configured using the [{}{}] parameter",
                    candidateTestCase.key, CONFIG_PREFIX, CONFIG_KEY_TEST_PLAN));
        }

        testCase = getTestCaseByTemplate(candidateTestCase, testPlan);
        testcaseKey = testCase.key;
        logger.log(LogLevel.DEBUG, "@ReportTo specifies the test case template {}, configured test plan {} contains the test " +
                "case {} inheriting from it, will report there", candidateTestCase.key, testPlan.key, testCase.key);
    }

    /**
     * Fetches each test case of the plan one by one, one request per id, and keeps those whose
     * template field equals the template's key. Exactly one match is required. For a plan holding
     * A (template T1) and B (template T2), template T1 yields A, while no match or two matches
     * throw.
     */
    private TestCase getTestCaseByTemplate(TestCase testCaseTemplate, TestPlan testPlan) {
        List<TestCase> testCasesFromSameTemplate = getTestCaseIdsFor(testPlan).stream()
                .map(id -> client.fetchJiraTicketById(id, TestCase.class))
                .filter(issue -> testCaseTemplate.key.equals(issue.template))
                .collect(Collectors.toList());

        if (testCasesFromSameTemplate.isEmpty()) {
            throw new IllegalArgumentException(Utils.mFormat("Cannot report results: There are no Test Cases based on " +
                    "Template {} in Test Plan {}", testCaseTemplate.key, testPlan.key));
        }
        if (testCasesFromSameTemplate.size() > 1) {
            throw new IllegalArgumentException(Utils.mFormat("Cannot report results: Test Plan {} has multiple Test Cases " +
                            "[ {} ] that are based on same Template {}",
                    testPlan.key,
                    testCasesFromSameTemplate.stream().map(i -> i.key).collect(Collectors.joining(", ")),
                    testCaseTemplate.key));
        }

        return testCasesFromSameTemplate.get(0);
    }

    /**
     * With no configured key testPlan stays null; a key that finds nothing, or finds an issue of
     * another type, throws.
     */
    private void resolveTestPlan() {
        String testPlanKey = config.get(CONFIG_KEY_TEST_PLAN);

        if (testPlanKey != null) {
            testPlan = client.fetchJiraTicketByKey(testPlanKey, TestPlan.class);

            if (testPlan == null) {
                throw new IllegalArgumentException(String.format("Test plan %s configured was not found in JIRA", testPlanKey));
            } else if (!ISSUE_TYPE_TEST_PLAN.equals(testPlan.issueType)) {
                throw new IllegalStateException(Utils.mFormat("Jira ticket with key [{}] is configured as [{}{}], but " +
                                "its issue type [{}] does not match expected issue type %s",
                        testPlan.key, CONFIG_PREFIX, CONFIG_KEY_TEST_PLAN,
                        testPlan.issueType, ISSUE_TYPE_TEST_PLAN));
            }
        }
    }

    private List<Integer> getTestCaseIdsFor(TestPlan testPlan) {
        // The plan key is put into the path, so a plan KEY is queried at
        // rest/tms/1.0/testplan/test-case-ids/KEY.
        return client.fetchJiraTicketsByPath(String.format(URL_TEST_PLAN_TEST_CASE_IDS, testPlan.key), List.class);
    }

    public void markStepAsStarted(int step) {
        String inProgress = config.getOrDefault(CONFIG_KEY_STEP_STATUS_IN_PROGRESS, DEFAULT_STATUS_NAME_FOR_IN_PROGRESS);
        remoteStepSetStatus(step, inProgress);
    }

    public void markStepAsPassed(int step) {
        String status = config.getOrDefault(CONFIG_KEY_STEP_STATUS_PASS, DEFAULT_STATUS_NAME_FOR_PASS);
        remoteStepSetStatus(step, status);
    }

    public void markStepAsFailed(int step) {
        String status = config.getOrDefault(CONFIG_KEY_STEP_STATUS_FAIL, DEFAULT_STATUS_NAME_FOR_FAIL);
        remoteStepSetStatus(step, status);
    }

    /**
     * A skipped step goes back to the to-do status, the same status markStepsAsPending uses.
     */
    public void markStepAsSkipped(int step) {
        String status = config.getOrDefault(CONFIG_KEY_STEP_STATUS_TODO, DEFAULT_STATUS_NAME_FOR_TODO);
        remoteStepSetStatus(step, status);
    }

    private void remoteStepSetStatus(int index, String status) {
        remoteStepSetStatusForMultipleSteps(new StepUpdate(index, status));
    }

    /**
     * PUTs the whole batch as JSON to the step statuses path under the test case id, which init
     * has made non-null; the response is closed when present to free the connection.
     */
    private void remoteStepSetStatusForMultipleSteps(StepUpdate... stepUpdates) {
        final UpdateSteps updateSteps = new UpdateSteps();
        updateSteps.issueId = testCase.id;
        updateSteps.rows = stepUpdates;
        final Response response = client.target()
                .path(URL_STEPS_STATUSES)
                .request()
                .buildPut(Entity.json(updateSteps))
                .invoke();
        if (response != null) {
            response.close();
        }
    }

    /**
     * A null step means a test-level comment, which is only logged locally and never sent.
     */
    public void addComment(String comment, Integer step) {

        if (step == null) {
            logger.log(LogLevel.DEBUG, "Adding comments only supported for steps, not test cases. Comment: {}", comment);
            return;
        }

        final TestStepComment commentModel = new TestStepComment(testCase.id, step, comment);
        Response response = client.target()
                .path(URL_STEPS_COMMENT)
                .request()
                .buildPut(Entity.json(commentModel))
                .invoke();
        if (response != null) {
            response.close();
        }
    }

    /**
     * Prints the full trace to standard error, then sends the exception line plus at most 16
     * frames as a step comment through addComment, so with a null step nothing reaches Jira.
     */
    public void addThrowable(Throwable throwable, Integer step) {
        throwable.printStackTrace();
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        StringBuilder sb = new StringBuilder();
        sb.append(throwable.toString()).append(System.lineSeparator());
        for (int index = 0; index <= STACKTRACE_DEPTH && index < stackTrace.length; index++) {
            sb.append("\tat ").append(stackTrace[index]).append(System.lineSeparator());
        }
        addComment(sb.toString(), step);
    }

    /**
     * Uploads the stream to the given step row as a multipart part named file, with the file name
     * built as name.extension, e.g. screen and png give screen.png. A null step is only logged.
     */
    public void attach(String name, String fileExtension, String type, InputStream stream, Integer step) {

        if (step == null) {
            logger.log(LogLevel.DEBUG, "Adding attachments only supported for steps, not test cases. Filename: {}",
                    name + "." + fileExtension);
            return;
        }

        MediaType mediaType;
        try {
            mediaType = MediaType.valueOf(type);
        } catch (Exception e) {
            // invalid type, fall back to octet stream
            mediaType = MediaType.APPLICATION_OCTET_STREAM_TYPE;
        }

        final StreamDataBodyPart streamPart = new StreamDataBodyPart(
                MULTIPART_FORM_FIELD_NAME,
                stream,
                name + "." + fileExtension,
                mediaType);

        final FormDataMultiPart formDataMultiPart = new FormDataMultiPart();
        FormDataMultiPart multipart = (FormDataMultiPart) formDataMultiPart.bodyPart(streamPart);

        Response response = client.target()
                .path(URL_STEPS_ATTACHMENT)
                .queryParam(QUERY_PARAM_ISSUE_ID, testCase.id)
                .queryParam(QUERY_PARAM_ROW_INDEX, step)
                .request()
                .header("Content-Type", "multipart/form-data")
                .buildPost(Entity.entity(multipart, multipart.getMediaType()))
                .invoke();

        if (response != null) {
            response.close();
        }

        // Closing the multipart after the upload releases its body parts; a failure here only
        // produces a warning.
        try {
            formDataMultiPart.close();
        } catch (IOException e) {
            logger.log(LogLevel.WARN, "An exception was reported after adding an attachment to current test step: {}",
                    ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Fires the configured pass transition, default Pass, on the resolved test case key.
     */
    public void markTestAsPassed() {
        String status = config.getOrDefault(CONFIG_KEY_TESTCASE_TRANSITIONS_PASS, DEFAULT_TRANSITIONS_FOR_PASS);
        client.transitionIssue(getTestcaseKey(), status);
    }

    /**
     * Fires the configured fail transition, default Fail, on the resolved test case key.
     */
    public void markTestAsFailed() {
        String status = config.getOrDefault(CONFIG_KEY_TESTCASE_TRANSITIONS_FAIL, DEFAULT_TRANSITIONS_FOR_FAIL);
        client.transitionIssue(getTestcaseKey(), status);
    }
}
