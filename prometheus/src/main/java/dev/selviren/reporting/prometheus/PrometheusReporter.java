/*
 * Collects JUnit suite results, and optionally per-test-case results, into Prometheus gauges and
 * pushes them to a Pushgateway. resolve creates and caches one reporter per test class. init reads
 * the configuration, builds the label schema and registers the suite gauges. startTestSuite then
 * fixes the suite name, URL, branch and job before any test runs. startTestcase and the two
 * complete methods record each case under a lock, fill in placeholder label values and push after
 * each metric, and completeTestSuite writes the suite totals and pushes once; the step and comment
 * callbacks of the reporter interface are ignored.
 */
package dev.selviren.reporting.prometheus;

import dev.selviren.core.Logger;
import dev.selviren.core.PumpoEvents;
import dev.selviren.reporting.spi.AbstractReporterSPI;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Gauge;
import io.prometheus.client.exporter.BasicAuthHttpConnectionFactory;
import io.prometheus.client.exporter.PushGateway;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.extension.ExtensionContext;

import static dev.selviren.core.LogLevel.DEBUG;
import static dev.selviren.core.LogLevel.INFO;
import static dev.selviren.core.LogLevel.WARN;

public class PrometheusReporter extends AbstractReporterSPI {

    public static final String KEY_SOURCE_BRANCH = "sourceBranch";
    /**
     * Used for diagnostics only: debug, info and warn messages about configuration, custom labels
     * and each metric pushed.
     */
    private Logger logger = new PumpoEvents();

    /**
     * Prefix of all configuration keys of this reporter.
     */
    public static final String CONFIG_PREFIX = "pn5.reporting.prometheus.";

    public static final String CONFIG_KEY_PROMETHEUS_ENABLED = "enabled";

    /**
     * Endpoint to push metrics to. Must be a valid URL.
     */
    public static final String CONFIG_KEY_PROMETHEUS_ENDPOINT = "endpoint";

    /**
     * Username for basic authentication when pushing metrics to the gateway
     */
    public static final String CONFIG_KEY_PROMETHEUS_USERNAME = "username";

    /**
     * Password for basic authentication when pushing metrics to the gateway
     */
    public static final String CONFIG_KEY_PROMETHEUS_PASSWORD = "password";

    /**
     * Name of the prometheus job. When empty, test suite name will be used as such.
     */
    public static final String CONFIG_KEY_PROMETHEUS_JOB_NAME = "job";

    /**
     * Custom labels to be added to _all_ reported metrics. These should be set in the format key1=value1,key2=value2,...
     */
    public static final String CONFIG_KEY_CUSTOM_LABELS = "labels";

    /**
     * Name of the test suite. When not set, the display name of the extension context is used.
     */
    public static final String KEY_SUITE_NAME = "suite";

    /**
     * Url of the test suite
     */
    public static final String KEY_SUITE_URL = "suite_url";

    /**
     * Whether to track testcases (or just whole test suite). Must be boolean
     */
    public static final String CONFIG_KEY_PROMETHEUS_TRACK_TESTCASES = "testcases.track";

    public static final String SUITE_LABEL = "suite_name";
    public static final String SUITE_URL_LABEL = "suite_url";
    public static final String BRANCH_LABEL = "branch";
    public static final String SUITE_TOTAL_METRIC = "suite_execution_total";
    public static final String SUITE_FAILED_METRIC = "suite_execution_failed";
    public static final String SUITE_FINISH_METRIC = "suite_execution_finish_time";
    public static final String SUITE_DURATION_METRIC = "suite_execution_duration_seconds";
    public static final String TEST_CASE_LABEL = "test_case_name";
    public static final String TEST_EXECUTION_TOTAL = "test_execution_total";
    public static final String TEST_EXECUTION_FINISH_TIME = "test_execution_finish_time";
    public static final String TEST_EXECUTION_DURATION_SECONDS = "test_execution_duration_seconds";
    /**
     * Kept from init so startTestSuite can fall back to its display name when no suite name is
     * configured.
     */
    @SuppressWarnings("java:S1845")
    ExtensionContext extensionContext;

    /**
     * Stays null when no endpoint is configured; pushSafely then skips every push, so metrics are
     * only held in the registry.
     */
    @SuppressWarnings("java:S1068")
    PushGateway pushGateway = null;
    /**
     * Each reporter has its own registry, so gauges with the same metric names can be registered
     * once per test class, and a push sends only this class's metrics.
     */
    private CollectorRegistry registry = null;
    /**
     * Per-test-case gauges, created lazily by the first startTestcase when testcases.track is on;
     * they stay null otherwise.
     */
    Gauge testExecutionTotalGauge = null;
    Gauge testExecutionDurationGauge = null;
    Gauge testExecutionFinishGauge = null;

    /**
     * Suite-level gauges, registered in init and labelled by classLabelKeys.
     */
    Gauge classExecutionTotal = null;
    Gauge classExecutionFailed = null;
    Gauge classExecutionFinishGauge = null;
    Gauge classExecutionDurationGauge = null;
    /**
     * Holds the configured job name, or the suite name once startTestSuite has run; it is the job
     * under which every push is grouped.
     */
    private String jobName;
    private boolean trackTestcases;
    /**
     * Label names for suite metrics: suite_name, suite_url, branch, then the custom label keys in
     * configuration order.
     */
    String[] classLabelKeys;

    /**
     * Holds suite_name, test_case_name, branch, then the custom keys; the finish-time and duration
     * gauges use these.
     */
    String[] testLabelKeys;

    /**
     * testLabelKeys plus a trailing result label, used only by the test_execution_total gauge.
     */
    String[] testLabelResultKeys;

    /**
     * Values aligned by index with classLabelKeys; the first three hold placeholders until
     * completeTestSuite overwrites them in place.
     */
    String[] classLabelValues;

    /**
     * Template values aligned with testLabelKeys; at each completion the placeholders are swapped
     * for the suite, test and branch on a copy.
     */
    String[] testLabelValues;

    /**
     * Same as testLabelValues with an extra empty last slot that completion fills with passed or
     * failed.
     */
    String[] testLabelResultValues;

    /**
     * Per test case name, stores its start epoch second under started and its 1-based start
     * position under order; a repeated name overwrites the earlier entry.
     */
    Map<String, Map<String, Long>> testCaseStarted = new HashMap<>();

    Map<String, Boolean> testCaseCompleted = new HashMap<>();

    String displayId;

    String testSuiteName;

    String testSuiteUrl;

    String branch;

    /**
     * Number of startTestcase calls since startTestSuite, counted whether or not test cases are
     * tracked.
     */
    int total;

    /**
     * Number of completeTestcase calls; completeTestcaseFailed leaves it alone, so total minus
     * success is the failed count.
     */
    int success;

    /**
     * Epoch second at which startTestSuite ran, the base for the suite duration.
     */
    long start;

    /**
     * Guards the test-case methods, which update the counters, the maps and the shared registry;
     * the suite methods run without it.
     */
    private final Lock lock = new ReentrantLock();

    // one reporter per test class name
    private static final Map<String, PrometheusReporter> reporters = new HashMap<>();

    /**
     * Retrieve a reporter for the given extension context. Will create a new reporter if one does not exist for the given test class.
     *
     * @param extensionContext - the extension context
     *
     * @return the reporter, or null if there is no test class or the reporter is not enabled
     */
    public static PrometheusReporter resolve(ExtensionContext extensionContext) {
        // Container-level contexts without a test class get no reporter.
        Optional<Class<?>> testClass = extensionContext.getTestClass();
        if (testClass.isEmpty()) {
            return null;
        }
        String key = testClass.get().getName();
        // When init returns null because the reporter is disabled, that null is cached too, so
        // containsKey stays true and later lookups for the class return null without reading the
        // configuration again.
        if (!reporters.containsKey(key)) {
            PrometheusReporter reporter = new PrometheusReporter()
                    .init(extensionContext);
            reporters.put(key, reporter);
        }
        return reporters.get(key);
    }

    /**
     * Reads the configuration handed to super.init with the prefix, looking keys up without it,
     * then builds the label schema and the suite gauges; returns null when enabled is false or
     * absent.
     */
    @SuppressWarnings("java:S3923")
    protected PrometheusReporter init(ExtensionContext extensionContext) {
        super.init(extensionContext, CONFIG_PREFIX);
        this.extensionContext = extensionContext;

        if (!config.getOrDefault(CONFIG_KEY_PROMETHEUS_ENABLED, false)) {
            return null;
        }

        // A missing endpoint is not an error: the reporter still collects metrics, but pushGateway
        // stays null and nothing is sent.
        if (!config.containsKey(CONFIG_KEY_PROMETHEUS_ENDPOINT)) {
            logger.log(DEBUG, "PrometheusReporter is configured, but " +
                    CONFIG_PREFIX + CONFIG_KEY_PROMETHEUS_ENDPOINT + " is not. Will not push any metrics.");
        } else {
            String endpoint = Objects.requireNonNull(config.get(CONFIG_KEY_PROMETHEUS_ENDPOINT), "Missing endpoint in configuration " +
                    "under parameter \"" + CONFIG_PREFIX + CONFIG_KEY_PROMETHEUS_ENDPOINT + "\". " +
                    "Please, check your configuration and try again.");
            try {
                // A malformed URL, such as a value with no protocol, aborts setup with an
                // AssertionError carrying the parse failure.
                pushGateway = new PushGateway(new URL(endpoint));
            } catch (MalformedURLException e) {
                throw new AssertionError("Endpoint must be a valid URL", e);
            }
        }
        // May be null here; startTestSuite then uses the suite name instead.
        jobName = config.get(CONFIG_KEY_PROMETHEUS_JOB_NAME);

        // Credentials switch gateway connections to HTTP basic auth; a username without a password
        // fails with a NullPointerException naming the missing key.
        if (config.containsKey(CONFIG_KEY_PROMETHEUS_USERNAME)) {
            String username = Objects.requireNonNull(config.get(CONFIG_KEY_PROMETHEUS_USERNAME), "Missing username in configuration " +
                    "under parameter \"" + CONFIG_PREFIX + CONFIG_KEY_PROMETHEUS_USERNAME + "\". " +
                    "Please, check your configuration and try again.");
            String password = Objects.requireNonNull(config.get(CONFIG_KEY_PROMETHEUS_PASSWORD), "Missing password in configuration " +
                    "under parameter \"" + CONFIG_PREFIX + CONFIG_KEY_PROMETHEUS_PASSWORD + "\". " +
                    "Please, check your configuration and try again.");
            pushGateway.setConnectionFactory(new BasicAuthHttpConnectionFactory(username, password));
        }
        // When false, the test-case methods only update the counters and push nothing per test.
        trackTestcases = config.getBoolean(CONFIG_KEY_PROMETHEUS_TRACK_TESTCASES);

        registry = new CollectorRegistry();

        // The three fixed labels come first: completeTestSuite overwrites suite values by index 0
        // to 2, while test-case completion finds its slots by matching the placeholder strings.
        ArrayList<String> classLabelKeys = new ArrayList<>();
        ArrayList<String> classLabelValues = new ArrayList<>();
        classLabelKeys.add(SUITE_LABEL);
        classLabelValues.add("<placeholderClass>");
        classLabelKeys.add(SUITE_URL_LABEL);
        classLabelValues.add("<placeholderUrl>");
        classLabelKeys.add(BRANCH_LABEL);
        classLabelValues.add("<placeholderBranch>");
        ArrayList<String> testLabelKeys = new ArrayList<>();
        ArrayList<String> testLabelValues = new ArrayList<>();
        testLabelKeys.add(SUITE_LABEL);
        testLabelValues.add("<placeholderClass>");
        testLabelKeys.add(TEST_CASE_LABEL);
        testLabelValues.add("<placeholderTest>");
        testLabelKeys.add(BRANCH_LABEL);
        testLabelValues.add("<placeholderBranch>");

        // Example: "env=prod, team = qa" yields the tokens "env=prod" and " team = qa", which add
        // the labels env=prod and team=qa to both the suite and the test label lists.
        if (config.containsKey(CONFIG_KEY_CUSTOM_LABELS)) {
            StringTokenizer tokenizer = new StringTokenizer(config.get(CONFIG_KEY_CUSTOM_LABELS), ",");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                String[] keyAndValue = token.split("=");
                // "a=b=c" splits into three parts and "x=" into one, since split drops trailing
                // empty strings, so both are rejected here with a warning.
                if (keyAndValue.length == 2) {
                    String key = keyAndValue[0].trim();
                    String value = keyAndValue[1].trim();
                    // "=x" splits into an empty key and x, and is rejected by this check.
                    if (!key.isEmpty() && !value.isEmpty()) {
                        logger.log(DEBUG, "Adding custom label: {}", token);
                        classLabelKeys.add(key);
                        classLabelValues.add(value);
                        testLabelKeys.add(key);
                        testLabelValues.add(value);
                    } else {
                        logger.log(WARN, "Invalid custom label: {}, will ignore it. " +
                                "Make sure you use format 'key1=value1,key2=value2'", token);
                    }
                } else {
                    logger.log(WARN, "Invalid custom label: {}, will ignore it. " +
                            "Make sure you use format 'key1=value1,key2=value2'", token);
                }
            }
        }

        // The result keys copy the test keys and add result last; with no custom labels they are
        // suite_name, test_case_name, branch, result.
        this.testLabelKeys = testLabelKeys.toArray(new String[0]);
        testLabelResultKeys = new String[this.testLabelKeys.length + 1];
        System.arraycopy(this.testLabelKeys, 0, testLabelResultKeys, 0, this.testLabelKeys.length);
        testLabelResultKeys[testLabelResultKeys.length - 1] = "result";

        this.testLabelValues = testLabelValues.toArray(new String[0]);
        testLabelResultValues = new String[this.testLabelValues.length + 1];
        System.arraycopy(this.testLabelValues, 0, testLabelResultValues, 0, this.testLabelValues.length);
        // The empty result value only reserves the slot; completion copies this array and writes
        // passed or failed into it.
        testLabelResultValues[testLabelResultValues.length - 1] = "";

        this.classLabelKeys = classLabelKeys.toArray(new String[0]);
        this.classLabelValues = classLabelValues.toArray(new String[0]);

        // Suite gauges are registered eagerly, while the test-case gauges wait for the first
        // tracked test case.
        classExecutionTotal = Gauge.build()
                .name(SUITE_TOTAL_METRIC)
                .help("Test suite number of tests")
                .labelNames(this.classLabelKeys)
                .register(registry);
        classExecutionFailed = Gauge.build()
                .name(SUITE_FAILED_METRIC)
                .help("Test suite number of failed tests")
                .labelNames(this.classLabelKeys)
                .register(registry);
        classExecutionFinishGauge = Gauge.build()
                .name(SUITE_FINISH_METRIC)
                .help("Timestamp of finish of last execution of test suite")
                .labelNames(this.classLabelKeys)
                .register(registry);
        classExecutionDurationGauge = Gauge.build()
                .name(SUITE_DURATION_METRIC)
                .help("Duration in seconds of last execution of test suite")
                .labelNames(this.classLabelKeys)
                .register(registry);

        displayId = extensionContext.getDisplayName();
        return this;
    }


    @SuppressWarnings("java:S3776")
    public void startTestcase(String testCaseName) {
        lock.lock();
        try {
            // Counted before the tracking check, so the suite total covers every started case.
            total++;
            if (trackTestcases) {
                // All three are null only before the first tracked case, so they are built and
                // registered once per reporter.
                if (testExecutionTotalGauge == null && testExecutionFinishGauge == null
                        && testExecutionDurationGauge == null) {
                    testExecutionTotalGauge = Gauge.build()
                            .name(TEST_EXECUTION_TOTAL)
                            .help("Test case execution status")
                            .labelNames(testLabelResultKeys)
                            .register(registry);
                    testExecutionFinishGauge = Gauge.build()
                            .name(TEST_EXECUTION_FINISH_TIME)
                            .help("Timestamp of finish of last execution of test case")
                            .labelNames(testLabelKeys)
                            .register(registry);

                    testExecutionDurationGauge = Gauge.build()
                            .name(TEST_EXECUTION_DURATION_SECONDS)
                            .help("Duration in seconds of last execution of test case")
                            .labelNames(testLabelKeys)
                            .register(registry);
                }
                Map<String, Long> mapTestCase = new HashMap<>();
                mapTestCase.put("started", Instant.now().getEpochSecond());
                // order is total after the increment: the third case started in the suite gets 3,
                // and that number becomes its test_execution_total value.
                mapTestCase.put("order", (long) total);
                testCaseStarted.put(testCaseName, mapTestCase);
                testCaseCompleted.put(testCaseName, false);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Marks a case as passed: increments success and, when tracking, pushes test_execution_total
     * with result=passed, then the finish time and duration; startTestcase must have run for the
     * same name, since the order and start lookups depend on it.
     */
    @SuppressWarnings("java:S3776")
    public void completeTestcase(String testCaseName) {
        lock.lock();
        try {
            success++;
            if (trackTestcases) {
                // Works on a copy so the template keeps its placeholders for the next case; values
                // are replaced by matching content, not by position.
                String[] testCaseResultLabels = Arrays.copyOf(testLabelResultValues, testLabelResultValues.length);

                for (int i = 0; i < testCaseResultLabels.length; i++) {
                    if (testCaseResultLabels[i].equalsIgnoreCase("<placeholderClass>")) {
                        testCaseResultLabels[i] = testSuiteName;
                    }
                    if (testCaseResultLabels[i].equalsIgnoreCase("<placeholderTest>")) {
                        testCaseResultLabels[i] = testCaseName;
                    }
                    if (testCaseResultLabels[i].equalsIgnoreCase("<placeholderBranch>")) {
                        testCaseResultLabels[i] = branch;
                    }
                    // The last slot is the result label; it starts empty, so none of the
                    // placeholder checks above alter it.
                    if (i == testCaseResultLabels.length - 1) {
                        testCaseResultLabels[i] = "passed";
                    }
                }
                // Because result is a label, a pass and a fail for the same case are separate
                // series; the value set is the case's start order, not a count.
                testExecutionTotalGauge.labels(testCaseResultLabels).set(testCaseStarted.get(testCaseName).get("order"));

                logger.log(INFO, "Pushing metric {} with labels {} to Prometheus (complete)", TEST_EXECUTION_TOTAL,
                        Arrays.toString(testCaseResultLabels));
                // Pushes the whole registry, and pushGenericTestCaseMetrics then pushes twice
                // more, so one completion makes three gateway requests when an endpoint is set.
                pushSafely(jobName);
                pushGenericTestCaseMetrics(testCaseName);
                testCaseCompleted.put(testCaseName, true);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Same as completeTestcase with result=failed, except that success is not incremented, which
     * is what makes the suite failed count equal total minus success.
     */
    @SuppressWarnings("java:S3776")
    public void completeTestcaseFailed(String testCaseName) {
        lock.lock();
        try {
            if (trackTestcases) {
                String[] testCaseResultLabels = Arrays.copyOf(testLabelResultValues, testLabelResultValues.length);

                for (int i = 0; i < testCaseResultLabels.length; i++) {
                    if (testCaseResultLabels[i].equalsIgnoreCase("<placeholderClass>")) {
                        testCaseResultLabels[i] = testSuiteName;
                    }
                    if (testCaseResultLabels[i].equalsIgnoreCase("<placeholderTest>")) {
                        testCaseResultLabels[i] = testCaseName;
                    }
                    if (testCaseResultLabels[i].equalsIgnoreCase("<placeholderBranch>")) {
                        testCaseResultLabels[i] = branch;
                    }
                    if (i == testCaseResultLabels.length - 1) {
                        testCaseResultLabels[i] = "failed";
                    }
                }

                testExecutionTotalGauge.labels(testCaseResultLabels).set(testCaseStarted.get(testCaseName).get("order"));

                logger.log(INFO, "Pushing metric {} with labels {} to Prometheus (complete)", TEST_EXECUTION_TOTAL,
                        Arrays.toString(testCaseResultLabels));
                pushSafely(jobName);
                pushGenericTestCaseMetrics(testCaseName);
                testCaseCompleted.put(testCaseName, true);
            }
        } finally {
            lock.unlock();
        }
    }

    private void pushGenericTestCaseMetrics(String testCaseName) {
        Instant end = Instant.now();
        String[] testCaseLabels = Arrays.copyOf(testLabelValues, testLabelValues.length);
        for (int i = 0; i < testCaseLabels.length; i++) {
            if (testCaseLabels[i].equalsIgnoreCase("<placeholderClass>")) {
                testCaseLabels[i] = testSuiteName;
            }
            if (testCaseLabels[i].equalsIgnoreCase("<placeholderTest>")) {
                testCaseLabels[i] = testCaseName;
            }
            if (testCaseLabels[i].equalsIgnoreCase("<placeholderBranch>")) {
                testCaseLabels[i] = branch;
            }
        }
        // Finish time and duration use labels without result, so each case keeps a single series
        // for each, whatever its outcome.
        testExecutionFinishGauge.labels(testCaseLabels).set(end.getEpochSecond());
        logger.log(INFO, "Pushing metric {} with labels {} to Prometheus (complete)", TEST_EXECUTION_FINISH_TIME, Arrays.toString(testCaseLabels));
        pushSafely(jobName);
        // Subtracting the start epoch second as seconds leaves the difference: started 1000,
        // ending 1042 gives 42; precision is whole seconds, so very short cases report 0 or 1.
        long duration = end.minus(testCaseStarted.get(testCaseName).get("started"), ChronoUnit.SECONDS).getEpochSecond();
        testExecutionDurationGauge.labels(testCaseLabels).set(duration);
        logger.log(INFO, "Pushing metric {} with labels {} to Prometheus (complete)", TEST_EXECUTION_DURATION_SECONDS, Arrays.toString(testCaseLabels));
        pushSafely(jobName);
    }

    /**
     * Must run before any case completes and before completeTestSuite: it sets the suite name, URL
     * and branch used as label values and as the push grouping key, and it resets the counters.
     */
    @SuppressWarnings("java:S3776")
    public void startTestSuite() {
        String testSuiteName = config.get(KEY_SUITE_NAME);
        if (testSuiteName == null) {
            testSuiteName = extensionContext.getDisplayName();
        }

        String testSuiteUrl = config.get(KEY_SUITE_URL);
        if (testSuiteUrl == null) {
            testSuiteUrl = "";
        }
        // A missing branch becomes an empty label value rather than null.
        branch = config.getOrDefault(KEY_SOURCE_BRANCH, "");

        this.testSuiteName = testSuiteName;
        this.testSuiteUrl = testSuiteUrl;

        // Only the first call sets this default, so later suites on the same reporter keep that
        // job name.
        if (jobName == null) {
            jobName = testSuiteName;
        }
        success = 0;
        total = 0;
        start = Instant.now().getEpochSecond();
    }

    public void completeTestSuite() {
        // Overwrites the fixed first three slots with this suite's values; the custom label values
        // after them stay as configured.
        classLabelValues[0] = testSuiteName;
        classLabelValues[1] = testSuiteUrl;
        classLabelValues[2] = branch;
        Instant end = Instant.now();

        classExecutionFinishGauge.labels(classLabelValues).set(end.getEpochSecond());
        // Same arithmetic as for test cases: start 1000 and end 1125 give 125 seconds.
        long duration = end.minus(start, ChronoUnit.SECONDS).getEpochSecond();
        classExecutionDurationGauge.labels(classLabelValues).set(duration);
        classExecutionTotal.labels(classLabelValues).set(total);
        // Example: 10 started and 8 passed gives 2 failed; a case that started but never completed
        // also counts as failed.
        classExecutionFailed.labels(classLabelValues).set(total - success);

        logger.log(INFO, "Pushing metric {} with labels {} to Prometheus", SUITE_FINISH_METRIC, Arrays.toString(classLabelValues));
        logger.log(INFO, "Pushing metric {} with labels {} to Prometheus", SUITE_DURATION_METRIC, Arrays.toString(classLabelValues));
        logger.log(INFO, "Pushing metric {} with labels {} to Prometheus", SUITE_TOTAL_METRIC, Arrays.toString(classLabelValues));
        logger.log(INFO, "Pushing metric {} with labels {} to Prometheus", SUITE_FAILED_METRIC, Arrays.toString(classLabelValues));
        // One push sends all four suite gauges, plus any test-case series still in the registry.
        pushSafely(jobName);
    }

    /**
     * pushAdd replaces only metrics with the same names under this job and suite, and keeps the
     * others, so test classes that share a job keep their own results. IO failures are logged as
     * warnings, so a gateway outage never fails a test.
     */
    private void pushSafely(String jobName) {
        // Without an endpoint, pushes are skipped silently.
        if (pushGateway != null) {
            try {
                pushGateway.pushAdd(registry, jobName, Map.of(SUITE_LABEL, testSuiteName));
            } catch (IOException e) {
                logger.log(WARN, "Exception pushing metrics to gateway: {}", ExceptionUtils.getStackTrace(e));
            }
        }
    }

    @Override
    public String getTestcaseKey() {
        return null;
    }

    @Override
    public boolean markTestAsStarted() {
        // Accepts the start without recording anything; counting happens only in startTestcase.
        return true;
    }

    /**
     * Step and test status, comments, throwables and attachments are ignored; this reporter
     * records only the test-case and suite outcomes passed to its own methods.
     */
    @Override
    public void markStepAsSkipped(int stepNumber) {
        //NO-OP
    }

    @Override
    public void markStepAsPassed(int stepNumber) {
        //NO-OP
    }

    @Override
    public void markStepAsFailed(int stepNumber) {
        //NO-OP
    }

    @Override
    public void markTestAsPassed() {
        //NO-OP
    }

    @Override
    public void markTestAsFailed() {
        //NO-OP
    }

    @Override
    public void markStepAsStarted(int stepNumber) {
        //NO-OP
    }


    @Override
    public void addComment(String comment, Integer stepNumber) {
        //NO-OP
    }

    @Override
    public void addThrowable(Throwable throwable, Integer stepNumber) {
        //NO-OP
    }

    @Override
    public void attach(String name, String fileName, String type, InputStream inputStream, Integer stepNumber) {
        //NO-OP
    }

}
