/*
 * Requests a new test-plan iteration once per process, then blocks until the tracker's issue page
 * no longer shows that creation is in progress. A lazily created singleton holds the one-shot
 * flag. ensureNewIteration posts a form through the client's REST target, then calls
 * waitUntilIterationCreated. That method polls getIssueAsUser, which fetches the plan's browse
 * page as HTML using the client's auth header.
 */
package cz.melranor.pn5.reporting.testflo;

import cz.melranor.pn5.Utils;
import cz.melranor.pn5.config.Config;
import cz.melranor.pn5.core.LogLevel;
import cz.melranor.pn5.core.PumpoEvents;
import cz.melranor.pn5.core.util.TestUtils;
import cz.melranor.pn5.integrations.JiraClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.glassfish.jersey.internal.util.collection.MultivaluedStringMap;

public class TestFloIterationManager {

    /**
     * Created on the first getInstance call; the synchronized getter stops two concurrent first
     * calls from each building a manager.
     */
    private static TestFloIterationManager instance;

    private static final String NEXT_ITERATIONS_URL = "secure/NextIteration.jspa";
    /**
     * 600,000 ms of polling budget; with 15 s between checks this allows roughly 40 page fetches.
     */
    public static final int NEXT_ITERATION_WAIT_TIMEOUT = 10 * 60 * 1_000; // 10mins
    /**
     * Set after the first attempt whatever its outcome, so every later call on the singleton
     * returns at once without posting again.
     */
    private boolean iterationCreated = false;

    public static synchronized TestFloIterationManager getInstance() {
        if (instance == null) {
            instance = new TestFloIterationManager();
        }
        return instance;
    }

    private TestFloIterationManager() {}

    /**
     * Synchronized on the singleton, so concurrent callers wait until the first caller has
     * finished polling instead of posting a second request.
     */
    public synchronized void ensureNewIteration(final PumpoEvents logger, final JiraClient client, final Config config,
                                                final TestFloModel.TestPlan testPlan) {
        if (!iterationCreated) {
            logger.log(LogLevel.INFO, "Will try to request next iteration");

            final MultivaluedMap<String, String> params = new MultivaluedStringMap();
            params.add("inline", "true");
            params.add("decorator", "dialog");

            // The iteration name is the current wall-clock time in the configured city's zone,
            // formatted as year-month-day hour:minute.
            final String city = config.getOrDefault("timeZoneCity", "Prague");
            final ZoneId zoneId = Utils.zoneIdFrom(city);

            params.add("iterationName",
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(zoneId).format(LocalDateTime.now(zoneId)));
            params.add("nextIterationStrategy", "all-test-cases");
            params.add("testPlanId", testPlan.id);

            // The returned response is discarded and its status is not checked. Only exceptions
            // reach the catch, where they are logged and ignored, so the page check below decides
            // success.
            try {
                client.target()
                    .path(NEXT_ITERATIONS_URL)
                    .request()
                    .buildPost(Entity.form(params))
                    .invoke();

            } catch (Exception e) {
                logger.log(LogLevel.ERROR, "An exception was reported while requested next iteration. Will try to ignore that.");
                // Ignore exception
            }

            if (waitUntilIterationCreated(logger, client, testPlan.key)) {
                logger.log(LogLevel.INFO, "Iteration created successfully will now proceed with tests");
            }
            else {
                logger.log(LogLevel.ERROR, "Iteration was not yet fully created but will not check anymore and " +
                    "will proceed with tests anyhow");
            }

            iterationCreated = true;
        }

    }

    /**
     * Returns true once the page lacks the in-progress marker text. Returns false when the
     * deadline passes or when any fetch or sleep throws. Time is checked only before each fetch,
     * so the last fetch can start just before the deadline and end after it.
     */
    private boolean waitUntilIterationCreated(final PumpoEvents logger, final JiraClient client, final String testPlanKey) {
        final long start = System.currentTimeMillis();
        final long deadline = start + NEXT_ITERATION_WAIT_TIMEOUT;
        try {
            while (System.currentTimeMillis() < deadline) {
                String fullPage = getIssueAsUser(client, testPlanKey);
                if (!fullPage.contains("Creating next iteration")) {
                    logger.log(LogLevel.INFO, "Iteration created in {}s", (System.currentTimeMillis() - start) / 1000);
                    return true;
                }
                logger.log(LogLevel.INFO, "Iteration still not created, remaining time to timeout: {}s", (deadline - System.currentTimeMillis()) / 1000);
                TestUtils.threadSleep(15 * 1000);
            }
            return false;
        } catch (Exception e) {
            logger.log(LogLevel.ERROR, "An error was reported while trying to check if iteration has been created: {}",
                ExceptionUtils.getStackTrace(e));
            return false;
        }
    }

    private String getIssueAsUser(final JiraClient client, final String testPlanKey) throws IOException {
        // The plan key is substituted into the browse path as it is, without URL encoding.
        String ticketUrl = client.getUrl() + "/browse/{testPlanKey}";
        URL url = new URL(ticketUrl.replace("{testPlanKey}", testPlanKey));

        // Uses a raw connection rather than the client's REST target to get the HTML page a user
        // would see, sending the same Authorization header value.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Authorization", client.getAuthHeader());
        connection.setRequestMethod("GET");
        connection.connect();
        BufferedReader r = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        // Lines are joined without separators. The caller only tests for a substring, which finds
        // the marker as long as it does not span a line break.
        while ((line = r.readLine()) != null) {
            sb.append(line);
        }
        r.close();

        return sb.toString();
    }
}
