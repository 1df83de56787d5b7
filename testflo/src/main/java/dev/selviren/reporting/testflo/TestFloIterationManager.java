/*
 * Requests a new testFLO iteration for a test plan at most once, then waits for Jira to finish
 * creating it. ensureNewIteration first reads an XSRF token from the cookies of a GET to the
 * iteration page. It then posts a form carrying that token, a timestamp name and the
 * all-test-cases strategy, and finally polls the plan's issue page until the "Creating next
 * iteration" text disappears. Once the token request has returned, failures of the post and of the
 * wait are logged rather than thrown, and the done flag is set either way, so later callers skip
 * the whole sequence.
 */
package dev.selviren.reporting.testflo;

import dev.selviren.PumpoException;
import dev.selviren.Utils;
import dev.selviren.config.Config;
import dev.selviren.core.LogLevel;
import dev.selviren.core.PumpoEvents;
import dev.selviren.core.util.TestUtils;
import dev.selviren.integrations.JiraClient;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.glassfish.jersey.internal.util.collection.MultivaluedStringMap;

/**
 * Singleton called {@link TestFloIterationManager} that requests the creation of a new iteration for a test plan,
 * at most once. The new iteration is requested with the strategy that includes all test cases.
 */
public class TestFloIterationManager {
    /**
     * Created lazily in getInstance, which is synchronized so that two threads cannot build two
     * instances and so request two iterations.
     */
    private static TestFloIterationManager instance;

    private static final String NEXT_ITERATIONS_URL = "secure/NextIteration.jspa";
    /**
     * Wait budget for waitUntilIterationCreated; with a 15 s sleep between checks that allows
     * roughly 40 polls before giving up.
     */
    public static final int NEXT_ITERATION_WAIT_TIMEOUT = 600000; // 10 min

    /**
     * Set at the end of ensureNewIteration even when the request or the wait failed, and never
     * reset, so this instance requests at most one iteration.
     */
    private boolean iterationCreated = false;
    /**
     * Filled by getAuthenticationToken and sent as atl_token; it stays null if no cookie carries
     * the XSRF token name.
     */
    private String atlToken = null;
    private List<String> sessionCookies = null;

    public static synchronized TestFloIterationManager getInstance() {
        if (instance == null) {
            instance = new TestFloIterationManager();
        }
        return instance;
    }

    private TestFloIterationManager() {
    }

    /**
     * Synchronized on the singleton, so concurrent callers block until the first caller finishes
     * waiting and then return at once from the flag check.
     */
    public synchronized void ensureNewIteration(PumpoEvents logger, final JiraClient client, final Config config, final TestFloModel.TestPlan testPlan) {
        if (iterationCreated) {
            return;
        }
        logger.log(LogLevel.INFO, "Will try to request next iteration");
        getAuthenticationToken(client);
        final MultivaluedMap<String, String> params = new MultivaluedStringMap();
        params.add("inline", "true");
        params.add("decorator", "dialog");
        // The name is the current wall-clock time in the zone resolved from the timeZoneCity
        // setting, formatted to the minute, so two requests within the same minute get the same
        // name.
        final String city = config.getOrDefault("timeZoneCity", "Prague");
        final ZoneId zoneId = Utils.zoneIdFrom(city);
        params.add("iterationName", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(zoneId).format(LocalDateTime.now(zoneId)));
        params.add("nextIterationStrategy", "all-test-cases");
        params.add("testPlanId", testPlan.id);
        // Must come from the GET made just above, since the post is sent with this token alone and
        // not with the stored cookies.
        params.add("atl_token", atlToken);

        try {
            final Response response = client
                    .target()
                    .path(NEXT_ITERATIONS_URL)
                    .request()
                    .buildPost(Entity.form(params))
                    .invoke();

            if (response == null) {
                throw new PumpoException("Did not get any response when requesting new iteration");
            }

            // Integer division keeps only the hundreds digit: 201 gives 2 and passes, while 302
            // gives 3 and 404 gives 4, and both throw with the response body in the message.
            if (response.getStatus() / 100 != 2) {
                throw new PumpoException(String.format("Received status %d when requesting new iteration, body of the response is: %s", response.getStatus(), response.readEntity(String.class)));
            }
            response.close();
        } catch (Exception e) {
            // Catching here lets a failed or rejected post still reach the wait below, whose
            // result only decides which message is logged.
            logger.log(LogLevel.ERROR, "An exception was reported while requested next iteration. Will try to ignore that: {}", ExceptionUtils.getStackTrace(e));
        }

        if (waitUntilIterationCreated(logger, client, testPlan.key)) {
            logger.log(LogLevel.INFO, "Iteration created successfully will now proceed with tests");
        } else {
            logger.log(LogLevel.ERROR, "Iteration was not yet fully created but will not check anymore and will proceed with tests anyhow");
        }

        // Reached on every path past the token request, success or not.
        iterationCreated = true;
    }

    /**
     * A GET of the iteration page returns the cookies, and the XSRF token is read from the
     * atlassian.xsrf.token cookie. A response that sets no cookies leaves the token as it is.
     */
    private void getAuthenticationToken(final JiraClient client) {
        final Response response = client.target()
                .path(NEXT_ITERATIONS_URL)
                .request()
                .get();
        // Each Set-Cookie header value is turned into text; a response without the header yields
        // an empty list and leaves atlToken unchanged.
        sessionCookies = response
                .getHeaders()
                .getOrDefault("Set-Cookie", List.of())
                .stream()
                .map(Object::toString)
                .collect(Collectors.toList());
        response.close();
        // The first cookie containing the name wins; e.g. "atlassian.xsrf.token=abc|lin; Path=/"
        // splits on '=' to give "abc|lin; Path", then on ';' to keep "abc|lin".
        for (final String cookieObject : sessionCookies) {
            if (cookieObject.contains("atlassian.xsrf.token")) {
                atlToken = cookieObject.split("=")[1].split(";")[0];
                break;
            }
        }
    }

    /**
     * Fetches the plan's issue page as the user until the marker text is gone (true) or the
     * deadline passes (false); any exception while fetching or sleeping ends the wait with false
     * instead of propagating.
     */
    private boolean waitUntilIterationCreated(final PumpoEvents logger, final JiraClient client, final String testPlanKey) {
        final long start = System.currentTimeMillis();
        final long deadline = start + NEXT_ITERATION_WAIT_TIMEOUT;

        try {
            while (System.currentTimeMillis() < deadline) {
                // pull entire page
                final String fullPage = client
                        .getIssueAsUser(testPlanKey);

                // now check if does not contain string Creating next iteration
                if (!fullPage.contains("Creating next iteration")) {
                    logger.log(LogLevel.INFO, "Iteration created in {}s", (System.currentTimeMillis() - start) / 1000);
                    return true;
                }
                // Whole seconds by integer division, e.g. 599500 ms left is logged as 599.
                logger.log(LogLevel.INFO, "Iteration still not created, remaining time to timeout: {}s", (deadline - System.currentTimeMillis()) / 1000);
                // The deadline is checked only before each fetch, so the final sleep can overrun
                // it by up to 15 s.
                TestUtils.threadSleep(15000);
            }
            return false;
        } catch (final Exception e) {
            logger.log(LogLevel.ERROR, "An error was reported while trying to check if iteration has been created: {}", ExceptionUtils.getStackTrace(e));
            return false;
        }
    }
}
