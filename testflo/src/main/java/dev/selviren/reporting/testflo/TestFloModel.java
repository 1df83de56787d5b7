/*
 * Holds the issue-type names, default transition and status names, REST paths and JSON shapes that
 * the reporter uses with testFLO. TestCase and TestPlan are filled by Jackson from a Jira issue,
 * and setFields reads the issue type plus two custom fields whose ids live in static fields. Those
 * ids must be set before any test case is read. UpdateSteps and TestStepComment are sent as JSON
 * bodies for step statuses and step comments.
 */
package dev.selviren.reporting.testflo;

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
     * One string naming two transitions separated by a comma; the reporter passes it unchanged to
     * the client when the start transition fails.
     */
    public static final String DEFAULT_TRANSITIONS_FOR_RESTART = "Retest,Test";
    public static final String DEFAULT_STATUS_NAME_FOR_TODO = "To do";
    public static final String DEFAULT_STATUS_NAME_FOR_IN_PROGRESS = "In progress";
    public static final String DEFAULT_STATUS_NAME_FOR_PASS = "Pass";
    public static final String DEFAULT_STATUS_NAME_FOR_FAIL = "Fail";

    /**
     * Filled by String.format with the test plan key, e.g. TP-1 gives
     * rest/tms/1.0/testplan/test-case-ids/TP-1.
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
     * Not final: each reporter init overwrites both fields with the custom field ids found for the
     * two schema types above.
     */
    public static String STEPS_CUSTOM_FIELD_KEY;
    public static String TEST_CASE_TEMPLATE_CUSTOM_FIELD_KEY;

    /**
     * Class describing JSON object used to send a new value of a status for a step in testFLO
     */
    public static class UpdateSteps {
        public String issueId;
        public StepUpdate[] rows;

        /**
         * One row of a status update; rowIndex is the 0-based step position, so a test case with
         * stepCount 3 accepts indexes 0 to 2.
         */
        public static class StepUpdate {
            public int rowIndex;
            public String status;

            public StepUpdate(final int rowIndex, final String status) {
                this.rowIndex = rowIndex;
                this.status = status;
            }

            @Override
            public String toString() {
                return "StepUpdate{" +
                        "rowIndex=" + rowIndex +
                        ", status='" + status + '\'' +
                        '}';
            }
        }
    }

    /**
     * Model of object used by testFLO to represent a test case
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TestCase {
        public String id;
        public String key;
        public String issueType;
        public int stepCount;
        public String template;

        /**
         * Jackson calls this setter with the issue's fields object; issueType becomes an empty
         * string when issuetype.name is absent, because path() yields a missing node rather than
         * null.
         */
        public void setFields(final JsonNode fields) {
            issueType = fields.path("issuetype").path("name").asText();
            setCustomFields(fields);
        }

        private void setCustomFields(final JsonNode fields) {
            // A missing custom field or stepsRows array has size 0, so stepCount becomes 0 and the
            // reporter builds an empty update for it.
            stepCount = fields.path(TestFloModel.STEPS_CUSTOM_FIELD_KEY).path("stepsRows").size();
            // Holds the key of the template the case derives from, compared with the template's
            // key when the reporter searches a plan; it is empty when the field is absent.
            template = fields.path(TestFloModel.TEST_CASE_TEMPLATE_CUSTOM_FIELD_KEY).asText();
        }
    }

    /**
     * Model of object used by testFLO to represent a test plan
     */
    public static class TestPlan extends TestCase {
        public TestPlan() {
            super();
        }

        /**
         * Copies only key, id and issueType; stepCount stays 0 and template stays null.
         */
        TestPlan(final TestCase from) {
            key = from.key;
            id = from.id;
            issueType = from.issueType;
        }
    }

    /**
     * Model of a comment JSON object used to send comment for a TestFLO step
     */
    public static class TestStepComment {
        public String issueId;
        public Integer rowIndex;
        public String comment;

        public TestStepComment(String issueId, final Integer rowIndex, final String comment) {
            this.issueId = issueId;
            this.rowIndex = rowIndex;
            this.comment = comment;
        }
    }

}
