package dev.selviren.reporting.testflo;

import dev.selviren.Utils;
import dev.selviren.core.LogLevel;
import dev.selviren.core.PumpoEvents;
import dev.selviren.integrations.JiraClient;
import dev.selviren.integrations.JiraExtensionHelper;
import dev.selviren.reporting.ReportTo;
import dev.selviren.reporting.spi.AbstractReporterSPI;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.file.StreamDataBodyPart;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used for sending data to TestFLO regarding a specific Test Case or Test Case Template residing in a JIRA project.
 */
public class TestFloReporter extends AbstractReporterSPI {

    /**
     * This logger is created under the JiraClient class name, so its trace output appears under
     * that logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(JiraClient.class);

    public static final String CONFIG_PREFIX = "testflo.";

    // configuration keys for reporting to TestFLO plugin for Jira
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

    // specifies the key to be used by iteration manager
    private static final String CONTEXT_KEY_ITERATION_AUTOSTART = "iteration.autostart";

    // stacktrace depth
    private static final int STACKTRACE_DEPTH = 15;

    /**
     * With a 30 s pause after each failure, one status update can block for about five minutes.
     */
    private static final int MAX_RETRIES = 10;
    private static final Duration RETRY_INTERVAL = Duration.ofSeconds(30);

    private PumpoEvents logger = new PumpoEvents();
    private TestFloModel.TestPlan testPlan;
    private TestFloModel.TestCase testCase;
    private JiraClient client;

    @Override
    public TestFloReporter init(final ExtensionContext extensionContext, final ReportTo annotation) {
        if (annotation == null) {
            // A null result means there is no @ReportTo, so this reporter is not used.
            return null;
        }

        // parent init
        super.init(extensionContext, CONFIG_PREFIX);

        // get client
        client = JiraExtensionHelper.getClient(extensionContext);

        // init custom fields
        TestFloModel.STEPS_CUSTOM_FIELD_KEY = client.getCustomFieldId(TestFloModel.JIRA_SCHEMA_TYPE_STEPS);
        // Must run before any issue fetch, because TestCase.setCustomFields reads these keys.
        TestFloModel.TEST_CASE_TEMPLATE_CUSTOM_FIELD_KEY = client.getCustomFieldId(TestFloModel.JIRA_SCHEMA_TYPE_FIELD_TYPE);

        // resolve parameters
        resolveTestPlan();
        if (annotation.value().length > 1) {
            throw new UnsupportedOperationException("TestFloReporter does not yet support reporting to multiple test cases");
        }
        // Only the first key is used. An empty annotation value array throws
        // ArrayIndexOutOfBoundsException here.
        resolveTestCase(annotation.value()[0]);

        // Make sure we have a valid test case
        if (testCase == null) {
            throw new IllegalStateException("Expected to have a non null test case at this point");
        }

        // auto-start iteration if necessary
        if (config.getBoolean(CONFIG_KEY_ITERATION_AUTOSTART)) {
            // The lambda runs only on the first call for this key in the global store; later
            // reporters get the stored true and skip it.
            extensionContext.getStore(ExtensionContext.Namespace.GLOBAL).getOrComputeIfAbsent(CONTEXT_KEY_ITERATION_AUTOSTART, s -> {
                if (testPlan == null) {
                    throw new IllegalArgumentException(Utils.mFormat(
                            "Configuration specifies to start a new iteration (configuration attribute {}) but this is not " +
                                    "possible because not test plan was not specified using the {} configuration attribute", CONFIG_KEY_ITERATION_AUTOSTART, CONFIG_KEY_TEST_PLAN));
                }
                // anyone using the manager for the first time will issue a new iteration
                TestFloIterationManager.getInstance().ensureNewIteration(logger, client, config, testPlan);
                return true;
            });
        }
        return this;
    }

    /**
     * Gets number of steps in current test case
     *
     * @return number of steps
     */
    public int numberOfSteps() {
        return testCase == null ? 0 : testCase.stepCount;
    }

    /**
     * Marks each and every step in test as <code>To do</code>
     */
    public void markStepsAsPending() {
        String status = config.getOrDefault(CONFIG_KEY_STEP_STATUS_TODO, TestFloModel.DEFAULT_STATUS_NAME_FOR_TODO);
        logger.log(LogLevel.INFO, "Resetting all {} steps for test case {} to status {}", numberOfSteps(), getTestcaseKey(), status);
        // An array of size 0 is valid when stepCount is 0, and the PUT is still sent with an empty
        // rows list.
        TestFloModel.UpdateSteps.StepUpdate[] rows = new TestFloModel.UpdateSteps.StepUpdate[numberOfSteps()];
        for (int i = 0; i < numberOfSteps(); i++) {
            rows[i] = new TestFloModel.UpdateSteps.StepUpdate(i, status);
        }
        // issue request to TestFlo
        remoteStepSetStatusForMultipleSteps(rows);
    }

    /**
     * Marks current test case as started
     *
     * @return <code>true</code> if sending status to TestFLO regarding test being at least tested has been successful,
     * <code>false</code> otherwise
     */
    public boolean markTestAsStarted() {
        String testcaseTransitionStart = config.getOrDefault(CONFIG_KEY_TESTCASE_TRANSITIONS_START, TestFloModel.DEFAULT_TRANSITIONS_FOR_START);
        // If the start transition fails, the restart transitions are tried, for a case that was
        // run before.
        boolean result = client.transitionIssue(getTestcaseKey(), testcaseTransitionStart);

        if (!result) {
            String testcaseTransitionReStart = config.getOrDefault(CONFIG_KEY_TESTCASE_TRANSITIONS_RESTART, TestFloModel.DEFAULT_TRANSITIONS_FOR_RESTART);
            result = client.transitionIssue(getTestcaseKey(), testcaseTransitionReStart);
        }

        // remove attachments
        client.removePumpoAttachments(testCase.key);

        return result;
    }

    /**
     * Resolves the test case to which results are delegated based on value provided through {@link ReportTo} annotation
     * by fetching the issue from JIRA and checking its issue type
     *
     * @param issueKey Test Case key or Test Case Template key provided from {@link ReportTo} annotation
     */
    private void resolveTestCase(final String issueKey) {
        final TestFloModel.TestCase candidateTestCase = client.fetchJiraTicketByKey(issueKey, TestFloModel.TestCase.class);
        // A null issueType would throw NullPointerException in this switch.
        switch (candidateTestCase.issueType) {
            case TestFloModel.ISSUE_TYPE_TEST_CASE:
                testCase = candidateTestCase;
                logger.log(LogLevel.DEBUG, "@ReportTo specifies the test case {}, will report to it", testCase.key);
                return;
            case TestFloModel.ISSUE_TYPE_TEST_CASE_TEMPLATE:
                // A template is not reported to directly; the matching case is found in the test
                // plan below.
                break;
            default:
                throw new IllegalArgumentException(Utils.mFormat(
                        "Cannot report results: Reporting results for ticket {} of issue type '{}' is not supported",
                        issueKey, candidateTestCase.issueType));
        }

        // Report on test case based on template
        if (testPlan == null) {
            throw new IllegalStateException(Utils.mFormat(
                    "Cannot report results: Reporting results for Test Case Template {} without providing a Test Plan " +
                            "is not supported. Please make sure Test Plan is configured using the [{}{}] parameter",
                    candidateTestCase.key, CONFIG_PREFIX, CONFIG_KEY_TEST_PLAN));
        }
        testCase = getTestCaseByTemplate(candidateTestCase, testPlan);
        testcaseKey = testCase.key;
        logger.log(LogLevel.DEBUG, "@ReportTo specifies the test case template {}, configured test plan {} contains the test case {} inheriting from it, will report there",
                candidateTestCase.key, testPlan.key, testCase.key);
    }

    /**
     * Retrieves test case included in current plan that derives from same template issue as the input argument
     *
     * @param testCaseTemplate The Test Case Template
     * @param testPlan         Plan in which there should only be one test case that derives from the input test case template
     * @return The test case that derives from the template passed as input argument or an exception in case there is none or
     * there is more than one test case deriving from the template passed as argument
     */
    private TestFloModel.TestCase getTestCaseByTemplate(final TestFloModel.TestCase testCaseTemplate, final TestFloModel.TestPlan testPlan) {
        // The ids are fetched twice here, and only the second result is used.
        getTestCaseIdsFor(testPlan);

        // fetch all ids of test cases belonging to this test plan
        final List<Integer> ids = getTestCaseIdsFor(testPlan);

        // now fetch each issue and filter by template
        final List<TestFloModel.TestCase> testCasesFromSameTemplate = ids
                .stream()
                .map(id -> client.fetchJiraTicketById(id, TestFloModel.TestCase.class))
                .filter(issue -> testCaseTemplate.key.equals(issue.template))
                .collect(Collectors.toList());

        // assert that we have just one
        if (testCasesFromSameTemplate.isEmpty()) {
            throw new IllegalArgumentException(Utils.mFormat("Cannot report results: There are no Test Cases based on Template {} in Test Plan {}",
                    testCaseTemplate.key, testPlan.key));
        }
        if (testCasesFromSameTemplate.size() > 1) {
            throw new IllegalArgumentException(Utils.mFormat("Cannot report results: Test Plan {} has multiple Test Cases [ {} ] that are based on same Template {}",
                    testPlan.key, testCasesFromSameTemplate.stream().map(i -> i.key).collect(Collectors.joining(", ")), testCaseTemplate.key));
        }
        return testCasesFromSameTemplate.get(0);
    }

    /**
     * Sets test plan to which results will be reported.
     */
    private void resolveTestPlan() {
        final String testPlanKey = config.get(CONFIG_KEY_TEST_PLAN);
        if (testPlanKey != null) {
            testPlan = client.fetchJiraTicketByKey(testPlanKey, TestFloModel.TestPlan.class);
            if (testPlan == null) {
                throw new IllegalArgumentException(String.format("Test plan %s configured was not found in JIRA", testPlanKey));
            }
            // When no plan key is configured, testPlan stays null; this is allowed unless a
            // template or iteration autostart needs a plan.
            if (!TestFloModel.ISSUE_TYPE_TEST_PLAN.equals(testPlan.issueType)) {
                throw new IllegalStateException(Utils.mFormat("Jira ticket with key [{}] is configured as [{}{}], but its issue type [{}] does not match expected issue type [{}]", testPlan.key, CONFIG_PREFIX, CONFIG_KEY_TEST_PLAN, testPlan.issueType, TestFloModel.ISSUE_TYPE_TEST_PLAN));
            }
        }
    }

    /**
     * Uses {@link JiraClient} to retrieve a list of Test Case ids included in a Test Plan
     *
     * @param testPlan The Test Plan to search test case ids in
     * @return list of Test Case ids
     */
    @SuppressWarnings("unchecked")
    private List<Integer> getTestCaseIdsFor(final TestFloModel.TestPlan testPlan) {
        return client.fetchJiraTicketsByPath(
                String.format(TestFloModel.URL_TEST_PLAN_TEST_CASE_IDS, testPlan.key),
                List.class);
    }

    /**
     * Marks a step as being in progress
     *
     * @param step The 0-based index of the step to mark
     */
    public void markStepAsStarted(final int step) {
        String inProgress = config.getOrDefault(CONFIG_KEY_STEP_STATUS_IN_PROGRESS, TestFloModel.DEFAULT_STATUS_NAME_FOR_IN_PROGRESS);
        remoteStepSetStatus(step, inProgress);
    }

    /**
     * Marks a step as passed
     *
     * @param step The 0-based index of the step to mark
     */
    public void markStepAsPassed(final int step) {
        String passed = config.getOrDefault(CONFIG_KEY_STEP_STATUS_PASS, TestFloModel.DEFAULT_STATUS_NAME_FOR_PASS);
        remoteStepSetStatus(step, passed);
    }

    /**
     * Marks a step as failed
     *
     * @param step The 0-based index of the step to mark
     */
    public void markStepAsFailed(final int step) {
        String failed = config.getOrDefault(CONFIG_KEY_STEP_STATUS_FAIL, TestFloModel.DEFAULT_STATUS_NAME_FOR_FAIL);
        remoteStepSetStatus(step, failed);
    }

    /**
     * Marks a step as skipped
     *
     * @param step The 0-based index of the step to mark
     */
    public void markStepAsSkipped(final int step) {
        String todo = config.getOrDefault(CONFIG_KEY_STEP_STATUS_TODO, TestFloModel.DEFAULT_STATUS_NAME_FOR_TODO);
        remoteStepSetStatus(step, todo);
    }

    /**
     * Sets status of step in current test case
     *
     * @param index  the step index
     * @param status the new step status
     */
    private void remoteStepSetStatus(final int index, String status) {
        remoteStepSetStatusForMultipleSteps(new TestFloModel.UpdateSteps.StepUpdate(index, status));
    }

    /**
     * Sets status of steps in current test case
     *
     * @param stepUpdates the step statuses to set
     */
    private void remoteStepSetStatusForMultipleSteps(final TestFloModel.UpdateSteps.StepUpdate... stepUpdates) {
        TestFloModel.UpdateSteps updateSteps = new TestFloModel.UpdateSteps();
        updateSteps.issueId = testCase.id;
        updateSteps.rows = stepUpdates;

        Response response = null;
        int retries = 0;
        // retries counts every attempt, including the last; the finally block increments it and
        // closes each response.
        while (retries < MAX_RETRIES) {
            try {
                response = client.target()
                        .path(TestFloModel.URL_STEPS_STATUSES)
                        .request()
                        .buildPut(Entity.json(updateSteps))
                        .invoke();
                // Only 200 counts as success here; other 2xx codes are retried.
                if (response.getStatus() == 200) {
                    LOG.trace("Set step statuses for testcase id {} using statuses {} was successful", testCase.id, stepUpdates);
                    return;
                } else {
                    int statusCode = response.getStatus();
                    String responseMsg = response.readEntity(String.class);
                    // A 400 about a missing row index is final, so it is not retried; other
                    // failures are retried.
                    if (statusCode == 400 && responseMsg.contains("does not exists, max index is")) {
                        LOG.trace("Set step statuses for testcase id {} using statuses {} failed, row does not exist. Returning.", testCase.id, stepUpdates);
                        return;
                    }
                    LOG.trace("Set step statuses for testcase id {} using statuses {} failed with status code {} and response body {}. Retrying...", testCase.id, stepUpdates, statusCode, responseMsg);
                    Thread.sleep(RETRY_INTERVAL.toMillis());
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } finally {
                if (response != null) {
                    response.close();
                }
                retries++;
            }
        }
    }

    /**
     * Adds comment for current step
     *
     * @param comment Comment added
     * @param step    0-based index of the step to be added a comment
     */
    public void addComment(final String comment, final Integer step) {

        // A null step means a comment for the whole test case, which is not supported, so it is
        // only logged.
        if (step == null) {
            logger.log(LogLevel.DEBUG, "Adding comments only supported for steps, not test cases. Comment: {}", comment);
            return;
        }

        final TestFloModel.TestStepComment commentModel = new TestFloModel.TestStepComment(testCase.id, step, comment);

        final Response response = client.target()
                .path(TestFloModel.URL_STEPS_COMMENT)
                .request()
                .buildPut(Entity.json(commentModel))
                .invoke();

        if (response != null) {
            response.close();
        }
    }

    /**
     * Adds the stack trace of supplied {@link Throwable} as a comment for current step
     *
     * @param throwable The throwable to add as a comment
     * @param step      0-based index of the step to be added a comment
     */
    public void addThrowable(final Throwable throwable, final Integer step) {
        // Also prints the full trace to stderr; the comment keeps only the first STACKTRACE_DEPTH
        // + 1 frames.
        throwable.printStackTrace();

        final StackTraceElement[] stackTrace = throwable.getStackTrace();

        StringBuilder sb = new StringBuilder();
        sb.append(throwable.toString()).append(System.lineSeparator());

        // <= allows up to 16 frames when STACKTRACE_DEPTH is 15.
        for (int i = 0; i <= STACKTRACE_DEPTH && i < stackTrace.length; i++) {
            sb.append("\tat ").append(stackTrace[i]).append(System.lineSeparator());
        }

        addComment(sb.toString(), step);
    }

    /**
     * Adds the content of the supplied stream as an attachment for current step
     *
     * @param name     file name to be used in attachment
     * @param ext      file extension
     * @param type     media type of content
     * @param stream   input stream from which content is read
     * @param step     0-based index of the step to be added an attachment
     */
    public void attach(String name, final String ext, final String type, InputStream stream, final Integer step) {
        logger.log(LogLevel.DEBUG, "Adding attachment via TestFloReporter: {}", name);
        // The prefix is added before the step check, so the skip log also shows the prefixed name.
        name = "pn5::attachment::" + name;

        if (step == null) {
            logger.log(LogLevel.DEBUG, "Adding attachments only supported for steps, not test cases. Filename: {}", name + "." + ext);
            return;
        }

        MediaType attachmentType;

        try {
            // A type that cannot be parsed, or is null, falls back to application/octet-stream.
            attachmentType = MediaType.valueOf(type);
        } catch (Exception e) {
            attachmentType = MediaType.APPLICATION_OCTET_STREAM_TYPE;
        }

        final StreamDataBodyPart streamDataBodyPart = new StreamDataBodyPart(TestFloModel.MULTIPART_FORM_FIELD_NAME, stream, name + "." + ext, attachmentType);
        final FormDataMultiPart formDataMultiPart = new FormDataMultiPart();
        formDataMultiPart.bodyPart(streamDataBodyPart);

        final Response response = client.target()
                .path(TestFloModel.URL_STEPS_ATTACHMENT)
                .queryParam(TestFloModel.QUERY_PARAM_ISSUE_ID, testCase.id)
                .queryParam(TestFloModel.QUERY_PARAM_ROW_INDEX, step)
                .request()
                .header(HttpHeaders.CONTENT_TYPE, MediaType.MULTIPART_FORM_DATA)
                .buildPost(Entity.entity(formDataMultiPart, formDataMultiPart.getMediaType()))
                .invoke();

        if (response != null) {
            response.close();
        }

        // Called after close(); getStatus() still reads the status code that was already received.
        logger.log(LogLevel.DEBUG, "Attachment response recieved: {}", response == null ? "null" : response.getStatus());

        try {
            formDataMultiPart.close();
        } catch (IOException e) {
            logger.log(LogLevel.WARN, "An exception was reported after adding an attachment to current test step: {}", ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Marks current test case as passed
     */
    public void markTestAsPassed() {
        String status = config.getOrDefault(CONFIG_KEY_TESTCASE_TRANSITIONS_PASS, TestFloModel.DEFAULT_TRANSITIONS_FOR_PASS);
        client.transitionIssue(getTestcaseKey(), status);
    }

    /**
     * Marks current test case as failed
     */
    public void markTestAsFailed() {
        String status = config.getOrDefault(CONFIG_KEY_TESTCASE_TRANSITIONS_FAIL, TestFloModel.DEFAULT_TRANSITIONS_FOR_FAIL);
        client.transitionIssue(getTestcaseKey(), status);
    }
}
