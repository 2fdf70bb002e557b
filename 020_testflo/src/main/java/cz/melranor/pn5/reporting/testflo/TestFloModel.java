/*
 * Plain data carriers for test cases, test plans and step updates, either filled from an issue's
 * JSON fields or built directly by callers. Two static custom-field keys tell TestCase which JSON
 * fields hold the steps table and the template, so they must be assigned before any parsing.
 */
package cz.melranor.pn5.reporting.testflo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

public abstract class TestFloModel {

    public static String STEPS_CUSTOM_FIELD_KEY;
    public static String TEST_CASE_TEMPLATE_CUSTOM_FIELD_KEY;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TestCase {
        public String id; // issue id
        public String key;
        public String issueType;
        public int stepCount;
        public String template;
        /**
         * Jackson's path returns a missing node rather than null, so an absent issuetype gives an
         * empty issueType string instead of an exception.
         */
        public void setFields(final JsonNode fields) {
            issueType = fields.path("issuetype").path("name").asText();
            setCustomFields(fields);
        }

        private void setCustomFields(final JsonNode fields) {
            // Counts the entries of the stepsRows array; if the field or the array is absent, the
            // missing node's size is 0, so stepCount becomes 0.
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
        TestPlan(final TestCase from) {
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

    public static class UpdateSteps {
        public String issueId;
        public StepUpdate[] rows;
        /**
         * One row's new status within the issue identified by the enclosing issueId.
         */
        public static class StepUpdate {
            public int rowIndex;
            public String status;

            public StepUpdate(final int rowIndex, final String status) {
                this.rowIndex = rowIndex;
                this.status = status;
            }
        }
    }

}
