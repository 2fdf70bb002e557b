package cz.melranor.pn5.reporting.xraycloud;

import cz.melranor.pn5.core.LogLevel;
import cz.melranor.pn5.integrations.XrayCloudClient;
import cz.melranor.pn5.integrations.XrayCloudHelper;
import cz.melranor.pn5.reporting.ReportTo;
import cz.melranor.pn5.reporting.spi.AbstractReporterSPI;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Reporter that integrates with Xray Cloud.
 *
 * <p>
 * It operates in three modes:
 * <ol>
 *     <li>If {@code test.exec.key} is set and {@code que.reporting.url} is not set, the tests are added
 *     to the test execution when started and their test run status is updated directly at the end of each test.</li>
 *     <li>If both {@code test.exec.key} and {@code que.reporting.url} are set, the test status of each test
 *     is sent to the que.</li>
 *     <li>If {@code test.exec.key} is not set or is empty, reporting is ignored.</li>
 * </ol>
 * </p>
 *
 * @see XrayCloudHelper
 * @see ReportTo
 */
public class XrayCloudReporter extends AbstractReporterSPI {

    public static final String CONFIG_PREFIX = "xray.";

    public static final String CONFIG_KEY_TEST_EXEC = "test.exec.key";
    public static final String CONFIG_KEY_QUE_REPORTING = "que.reporting.url";

    private XrayCloudClient client;
    private String testExecIssueId;
    private ArrayList<String> testCaseIssueIds;


    /**
     * Resolves keys once, before any test event. Direct mode stores issue IDs, while que mode
     * keeps the raw keys from the annotation. In ignore mode the list stays empty and
     * testExecIssueId stays null.
     */
    public XrayCloudReporter init(ExtensionContext extensionContext, ReportTo annotation) {
        super.init(extensionContext, CONFIG_PREFIX);

        this.client = XrayCloudHelper.getClient(config);
        this.testCaseIssueIds = new ArrayList<>();

        // An empty test.exec.key counts as unset. When que.reporting.url is also present, the que
        // branch below is taken instead; an empty que.reporting.url counts as unset.
        if (config.containsKey(CONFIG_KEY_TEST_EXEC) &&
            !config.get(CONFIG_KEY_TEST_EXEC).isEmpty() &&
            config.getOrDefault(CONFIG_KEY_QUE_REPORTING, "").isEmpty()) {
            this.testExecIssueId = client.transformIssueKeyToIssueId(config.get(CONFIG_KEY_TEST_EXEC));
            for (String key: annotation.value())
                testCaseIssueIds.add(client.transformIssueKeyToIssueId(key));
        } else if (config.containsKey(CONFIG_KEY_TEST_EXEC) &&
                !config.get(CONFIG_KEY_TEST_EXEC).isEmpty() &&
                !config.getOrDefault(CONFIG_KEY_QUE_REPORTING, "").isEmpty()) {
            // Keys are not resolved here, so que mode makes no Xray lookups at init.
            testCaseIssueIds.addAll(Arrays.asList(annotation.value()));
        } else {
            logger.log(LogLevel.INFO, "Test execution key is not set. Test reporting will be ignored.");
        }

        return this;
    }

    /**
     * Also reached when reporting is ignored; the list is then empty, so the que branch sends
     * nothing.
     */
    private void setTestStatusForAllTestCases(Enum<XrayCloudHelper.testStatus> testStatus) {
        if (config.containsKey(CONFIG_KEY_TEST_EXEC) &&
                !config.get(CONFIG_KEY_TEST_EXEC).isEmpty() &&
                testCaseIssueIds.size() > 0 &&
                config.getOrDefault(CONFIG_KEY_QUE_REPORTING, "").isEmpty()) {
            // The test run is looked up again on every status update, costing one extra call per
            // issue.
            testCaseIssueIds.forEach(testId ->
                    client.updateTestRunStatus(client.getTestRunIdForTest(testId, testExecIssueId), testStatus));
        } else {
            testCaseIssueIds.forEach(testId -> client.sendReportToQue(testId, config.get(CONFIG_KEY_TEST_EXEC), testStatus));
        }
    }

    @Override
    public boolean markTestAsStarted() {
        if (config.containsKey(CONFIG_KEY_TEST_EXEC) &&
                !config.get(CONFIG_KEY_TEST_EXEC).isEmpty() &&
                testCaseIssueIds.size() > 0 &&
                config.getOrDefault(CONFIG_KEY_QUE_REPORTING, "").isEmpty()) {
            client.addTestsToTestExecIfNotExist(testCaseIssueIds, config.get(CONFIG_KEY_TEST_EXEC));
        }

        // Always true, even when no tests were added.
        return true;
    }

    @Override
    public void markTestAsPassed() {
        setTestStatusForAllTestCases(XrayCloudHelper.testStatus.PASSED);
    }

    @Override
    public void markTestAsFailed() {
        setTestStatusForAllTestCases(XrayCloudHelper.testStatus.FAILED);
    }

    /**
     * Step events, comments, throwables and attachments are not sent; only the test-level status
     * is reported.
     */
    @Override
    public void markStepAsStarted(int stepPosition) {
    }

    @Override
    public void markStepAsSkipped(int stepPosition) {
    }

    @Override
    public void markStepAsPassed(int stepPosition) {
    }

    @Override
    public void markStepAsFailed(int stepPosition) {
    }

    @Override
    public void addComment(String comment, Integer stepPosition) {
    }

    @Override
    public void addThrowable(Throwable t, Integer stepPosition) {
    }

    @Override
    public void attach(String name, String fileExtension, String type, InputStream stream, Integer stepPosition) {
    }
}
