/*
 * Holds Jira issue type names, default workflow transition and step status names, TestFlo REST
 * paths, and the Jackson-bound types that TestFloReporter reads from and sends to Jira. Issues are
 * read as TestCase or TestPlan, while step status changes and comments are written as UpdateSteps
 * and TestStepComment bodies.
 */
package cz.melranor.pn5.reporting.testflo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

public abstract class TestFloModel {

    public static final String ISSUE_TYPE_TEST_CASE = "Test Case";
    public static final String ISSUE_TYPE_TEST_CASE_TEMPLATE = "Test Case Template";
    public static final String ISSUE_TYPE_TEST_PLAN = "Test Plan";

    public static final String DEFAULT_TRANSITIONS_FOR_PASS = "Pass";
    public static final String DEFAULT_TRANSITIONS_FOR_FAIL = "Fail";
    public static final String DEFAULT_TRANSITIONS_FOR_START = "Test";

    /**
     * Comma-separated names passed as one string to JiraClient.transitionIssue when the start
     * transition is refused.
     */
    public static final String DEFAULT_TRANSITIONS_FOR_RESTART = "Retest,Test";

    public static final String DEFAULT_STATUS_NAME_FOR_TODO = "To do";
    public static final String DEFAULT_STATUS_NAME_FOR_IN_PROGRESS = "In Progress";
    public static final String DEFAULT_STATUS_NAME_FOR_PASS = "Pass";
    public static final String DEFAULT_STATUS_NAME_FOR_FAIL = "Fail";

    /**
     * The %s is filled with the test plan key before the request.
     */
    public static final String URL_TEST_PLAN_TEST_CASE_IDS = "rest/tms/1.0/testplan/test-case-ids/%s";
    public static final String URL_STEPS_STATUSES = "rest/tms/1.0/steps/statuses";
    public static final String URL_STEPS_COMMENT = "rest/tms/1.0/steps/comment";
    public static final String URL_STEPS_ATTACHMENT = "rest/tms/1.0/api/steps/attachment";
    public static final String QUERY_PARAM_ISSUE_ID = "issueId";
    public static final String QUERY_PARAM_ROW_INDEX = "rowIndex";
    public static final String MULTIPART_FORM_FIELD_NAME = "file";

    public static final String JIRA_SCHEMA_TYPE_STEPS = "com.intenso.jira.plugins.suiTest:steps";
    public static final String JIRA_SCHEMA_TYPE_FIELD_TYPE = "com.intenso.jira.plugins.suiTest:tms-issueFieldType";

    /**
     * Custom field ids looked up by TestFloReporter.init. They must be set before any TestCase is
     * deserialized, because setCustomFields reads them, and every instance shares them.
     */
    public static String STEPS_CUSTOM_FIELD_KEY;
    public static String TEST_CASE_TEMPLATE_CUSTOM_FIELD_KEY;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TestCase {
        public String id;
        public String key;
        public String issueType;
        public int stepCount;
        public String template;

        /**
         * Jackson calls this setter with the issue's fields object. Absent paths yield missing
         * nodes, so a missing issue type or template becomes an empty string and a missing steps
         * field gives a stepCount of 0.
         */
        public void setFields(JsonNode fields) {
            issueType = fields.path("issuetype").path("name").asText();
            setCustomFields(fields);
        }

        private void setCustomFields(JsonNode fields) {
            stepCount = fields.path(STEPS_CUSTOM_FIELD_KEY).path("stepsRows").size();
            template = fields.path(TEST_CASE_TEMPLATE_CUSTOM_FIELD_KEY).asText();
        }
    }

    public static class TestPlan extends TestCase {
        public TestPlan() {
        }

        /**
         * Copies only key, id and issueType; stepCount and template keep their defaults of 0 and
         * null.
         */
        TestPlan(TestCase from) {
            this.key = from.key;
            this.id = from.id;
            this.issueType = from.issueType;
        }
    }

    public static class TestStepComment {
        public String issueId;
        public Integer rowIndex;
        public String comment;

        public TestStepComment(String issueId, Integer rowIndex, String comment) {
            this.issueId = issueId;
            this.rowIndex = rowIndex;
            this.comment = comment;
        }
    }

    /**
     * Serialized as the JSON body of the step status PUT: the issue id plus one rowIndex/status
     * pair for each step being changed.
     */
    public static class UpdateSteps {
        public String issueId;
        public StepUpdate[] rows;

        public static class StepUpdate {
            public int rowIndex;
            public String status;

            public StepUpdate(int rowIndex, String status) {
                this.rowIndex = rowIndex;
                this.status = status;
            }
        }
    }
}
