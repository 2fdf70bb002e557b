/*
 * Asks Jira to start the next iteration of a TestFlo test plan, then waits for the iteration to be
 * built. Through a shared singleton and its flag this happens at most once per class loader.
 * ensureNewIteration first calls getAuthenticationToken, which GETs the next-iteration page to
 * collect the session cookies and the XSRF token. It then POSTs the iteration form with both. Next
 * it polls the plan's HTML browse page through getIssueAsUser until the "Creating next iteration"
 * text is gone or ten minutes pass. Request failures are logged and swallowed, so tests go on
 * whatever the outcome.
 */
package cz.melranor.pn5.reporting.testflo;

import cz.melranor.pn5.PumpoException;
import cz.melranor.pn5.Utils;
import cz.melranor.pn5.config.Config;
import cz.melranor.pn5.core.LogLevel;
import cz.melranor.pn5.core.PumpoEvents;
import cz.melranor.pn5.core.util.TestUtils;
import cz.melranor.pn5.integrations.JiraClient;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.glassfish.jersey.internal.util.collection.MultivaluedStringMap;

public class TestFloIterationManager {

    /**
     * Created lazily by getInstance; the synchronized getter stops two threads from building
     * separate managers, each with its own iterationCreated flag.
     */
    private static TestFloIterationManager instance;

    private static final String NEXT_ITERATIONS_URL = "secure/NextIteration.jspa";
    /**
     * 10 * 60 * 1000 = 600000 ms, ten minutes; with the 15 s sleep between polls this allows
     * roughly 40 checks of the plan page.
     */
    public static final int NEXT_ITERATION_WAIT_TIMEOUT = 10 * 60 * 1000;

    /**
     * Set after the first attempt whatever its outcome, so every later call to ensureNewIteration
     * does nothing, even when the request or the wait failed.
     */
    private boolean iterationCreated = false;
    /**
     * Filled by getAuthenticationToken and sent as the atl_token form field; stays null if no
     * Set-Cookie value contains atlassian.xsrf.token.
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
     * The flag check sits inside the synchronized method, so concurrent reporters block until the
     * first caller has finished waiting, and then they skip the work.
     */
    public synchronized void ensureNewIteration(PumpoEvents logger, JiraClient client, Config config, TestFloModel.TestPlan testPlan) {
        if (!iterationCreated) {
            logger.log(LogLevel.INFO, "Will try to request next iteration");
            // Must run before the POST below, since it supplies both the atl_token parameter and
            // the session cookies joined into the Cookie header.
            getAuthenticationToken(client);

            final MultivaluedMap<String, String> params = new MultivaluedStringMap();
            params.add("inline", "true");
            params.add("decorator", "dialog");
            // The city comes from the timeZoneCity setting, defaulting to Prague, and
            // Utils.zoneIdFrom turns it into the zone used for the iteration name.
            final String city = config.getOrDefault("timeZoneCity", "Prague");
            final ZoneId zoneId = Utils.zoneIdFrom(city);
            // The iteration is named after the current time in the configured zone, in the pattern
            // year-month-day hour:minute.
            params.add("iterationName", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(zoneId).format(LocalDateTime.now(zoneId)));
            params.add("nextIterationStrategy", "all-test-cases");
            params.add("testPlanId", testPlan.id);
            params.add("atl_token", atlToken);

            try {
                final Response response = client.target()
                        .path(NEXT_ITERATIONS_URL)
                        .request()
                        .header("Cookie", String.join("; ", sessionCookies))
                        .buildPost(Entity.form(params))
                        .invoke();

                // Integer division keeps only the hundreds digit: 204 / 100 = 2 passes, while 302
                // or 403 give 3 or 4 and throw with the response body in the message.
                if (response == null) {
                    throw new PumpoException("Did not get any response when requesting new iteration");
                } else if (response.getStatus() / 100 != 2) {
                    throw new PumpoException(String.format("Received status %d when requesting new iteration, body of the response is: %s",
                            response.getStatus(), response.readEntity(String.class)));
                }
                response.close();
            } catch (Exception e) {
                // Every failure is only logged, including the exceptions thrown just above, and
                // the wait below runs anyway to decide which outcome is logged next.
                logger.log(LogLevel.ERROR, "An exception was reported while requested next iteration. " +
                        "Will try to ignore that.");
            }

            if (waitUntilIterationCreated(logger, client, testPlan.key)) {
                logger.log(LogLevel.INFO, "Iteration created successfully will now proceed with tests");
            } else {
                logger.log(LogLevel.ERROR, "Iteration was not yet fully created but will not check anymore and will proceed with tests anyhow");
            }
            iterationCreated = true;
        }
    }

    /**
     * Loads the next iteration page to collect the session cookies and the atl_token
     * (from the atlassian.xsrf.token cookie) needed to submit the next iteration form.
     *
     * @param client JiraClient to extract client cookie and token from
     */
    private void getAuthenticationToken(final JiraClient client) {

        // Whole Set-Cookie values, attributes included, are kept and later joined with "; " into
        // the Cookie header of the POST. Only the headers are read, so the response is closed.
        final Response response = client.target()
                .path(NEXT_ITERATIONS_URL)
                .request()
                .get();
        sessionCookies = response.getHeaders().get("Set-Cookie").stream().map(Object::toString).collect(Collectors.toList());
        response.close();

        for (String cookieObject : sessionCookies) {
            if (cookieObject.contains("atlassian.xsrf.token")) {
                // For "atlassian.xsrf.token=T1; Path=/", splitting on "=" gives "T1; Path" at
                // index 1, and cutting at the first ";" leaves "T1"; the first matching cookie
                // wins.
                atlToken = cookieObject.split("=")[1].split(";")[0];
                break;
            }
        }
    }

    /**
     * Polls the plan page and returns true once it lacks the "Creating next iteration" marker, or
     * false on timeout or on any exception. The deadline is checked only before each fetch, so a
     * 15 s sleep can end past it, and the loop then exits without a final check.
     */
    private boolean waitUntilIterationCreated(PumpoEvents logger, JiraClient client, String testPlanKey) {
        final long start = System.currentTimeMillis();
        final long deadline = start + NEXT_ITERATION_WAIT_TIMEOUT;

        try {
            while (System.currentTimeMillis() < deadline) {
                final String fullPage = getIssueAsUser(client, testPlanKey);
                if (!fullPage.contains("Creating next iteration")) {
                    logger.log(LogLevel.INFO, "Iteration created in {}s", (System.currentTimeMillis() - start) / 1000);
                    return true;
                }
                logger.log(LogLevel.INFO, "Iteration still not created, remaining time to timeout: {}s",
                        (deadline - System.currentTimeMillis()) / 1000);
                TestUtils.threadSleep(15000L);
            }
            return false;
        } catch (Exception e) {
            logger.log(LogLevel.ERROR, "An error was reported while trying to check if iteration has been created: {}",
                    ExceptionUtils.getStackTrace(e));
            return false;
        }
    }

    /**
     * Fetches the plan's browse page as HTML over a plain HttpURLConnection, using the client's
     * base URL and Authorization header instead of the JAX-RS target. Lines are joined without
     * separators, which is enough for the substring search in waitUntilIterationCreated. For an
     * error status getInputStream throws IOException, which that caller turns into false.
     */
    private String getIssueAsUser(final JiraClient client, String testPlanKey) throws IOException {
        String ticketUrl = client.getUrl() + "/browse/{testPlanKey}";
        URL url = new URL(ticketUrl.replace("{testPlanKey}", testPlanKey));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Authorization", client.getAuthHeader());
        connection.setRequestMethod("GET");
        connection.connect();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        }
    }
}
