/*
 * Reports JUnit test outcomes to Xray Cloud through an XrayCloudClient in one of two modes that
 * init picks from config: direct mode resolves issue keys to ids and updates test runs inside the
 * test execution, while QUE mode passes the keys to the client's queue sending. init must run
 * before any mark method, since it sets the client and fills the test case list that every later
 * call reads. Step, comment, throwable and attachment callbacks do nothing.
 */
package dev.selviren.reporting.xraycloud;

import dev.selviren.core.LogLevel;
import dev.selviren.integrations.XrayCloudClient;
import dev.selviren.integrations.XrayCloudHelper;
import dev.selviren.reporting.ReportTo;
import dev.selviren.reporting.spi.AbstractReporterSPI;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.extension.ExtensionContext;

public class XrayCloudReporter extends AbstractReporterSPI {
    /**
     * Handed to the base class init before config is read.
     */
    public static final String CONFIG_PREFIX = "xray.";
    public static final String CONFIG_KEY_TEST_EXEC = "test.exec.key";
    public static final String CONFIG_KEY_QUE_REPORTING = "que.reporting.url";
    private XrayCloudClient client;
    /**
     * Set only in direct mode; stays null in QUE mode and when no execution key is given.
     */
    private String testExecIssueId;
    /**
     * Holds resolved issue ids in direct mode, raw issue keys in QUE mode, and stays empty when
     * the execution key is missing or empty.
     */
    private ArrayList<String> testCaseIssueIds;

    public XrayCloudReporter() {
    }

    public XrayCloudReporter init(ExtensionContext extensionContext, ReportTo annotation) {
        // Must come first, because the client and both branch conditions below read config.
        super.init(extensionContext, CONFIG_PREFIX);
        client = XrayCloudHelper.getClient(config);
        testCaseIssueIds = new ArrayList<>();

        // Direct mode: a non-empty execution key and no QUE URL; each key in the annotation costs
        // one resolve call.
        if (
                config.containsKey(CONFIG_KEY_TEST_EXEC)
                        && !config.get(CONFIG_KEY_TEST_EXEC).isEmpty()
                        && !config.containsKey(CONFIG_KEY_QUE_REPORTING)
        ) {
            testExecIssueId = client
                    .transformIssueKeyToIssueId(
                            config
                                    .get(CONFIG_KEY_TEST_EXEC));
            for (String key : annotation.value()) {
                testCaseIssueIds
                        .add(client
                                .transformIssueKeyToIssueId(
                                        key));
            }
        } else if (
                config.containsKey(CONFIG_KEY_TEST_EXEC)
                        && !config.get(CONFIG_KEY_TEST_EXEC).isEmpty()
                        && config.containsKey(CONFIG_KEY_QUE_REPORTING)
        ) {
            // In QUE reporting mode the issue keys are kept as given, without resolving them to issue ids.
            testCaseIssueIds.addAll(Arrays.asList(annotation.value()));
        } else {
            // The list stays empty here, so later status calls find nothing to report.
            logger.log(LogLevel.INFO, "Test execution key is not set. Test reporting will be ignored.");
        }
        // Returned for chaining, as the service does right after construction.
        return this;
    }

    /**
     * Uses the same direct mode test as init, plus a non-empty list.
     */
    private void setTestStatusForAllTestCases(Enum<XrayCloudHelper.testStatus> testStatus) {
        if (
                config.containsKey(CONFIG_KEY_TEST_EXEC)
                        && !config.get(CONFIG_KEY_TEST_EXEC).isEmpty()
                        && testCaseIssueIds.size() > 0
                        && !config.containsKey(CONFIG_KEY_QUE_REPORTING)
        ) {
            // For each id, looks up its run within the execution, then updates that run, giving
            // two client calls per test.
            testCaseIssueIds
                    .forEach(testId ->
                            client
                                    .updateTestRunStatus(
                                            client
                                                    .getTestRunIdForTest(
                                                            testId,
                                                            testExecIssueId),
                                            testStatus
                                    )
                    );
        } else {
                // With the list as init fills it, only QUE mode reaches this with entries; in the
                // other cases the list is empty and nothing is sent.
                testCaseIssueIds
                        .forEach(testId -> client.sendReportToQue(testId, config.get(CONFIG_KEY_TEST_EXEC),testStatus));
            }
        }

    public boolean markTestAsStarted() {
        if (
                config.containsKey(CONFIG_KEY_TEST_EXEC)
                        && !config.get(CONFIG_KEY_TEST_EXEC).isEmpty()
                        && testCaseIssueIds.size() > 0
                        && !config.containsKey(CONFIG_KEY_QUE_REPORTING)
        ) {
            // Passes the raw execution key from config, not the resolved id.
            client.addTestsToTestExecIfNotExist(testCaseIssueIds, config.get(CONFIG_KEY_TEST_EXEC));
        }
        // Returns true even when nothing was added, as in QUE mode.
        return true;
    }

    public void markTestAsPassed() {
        setTestStatusForAllTestCases(XrayCloudHelper.testStatus.PASSED);
    }

    public void markTestAsFailed() {
        setTestStatusForAllTestCases(XrayCloudHelper.testStatus.FAILED);
    }

    public void markStepAsStarted(int step) {

    }

    public void markStepAsSkipped(int step) {

    }

    public void markStepAsPassed(int step) {

    }

    public void markStepAsFailed(int step) {

    }

    public void addComment(String comment, Integer step) {

    }

    public void addThrowable(Throwable throwable, Integer step) {

    }

    public void attach(String name, String fileExtension, String type, InputStream stream, Integer step) {

    }
}
