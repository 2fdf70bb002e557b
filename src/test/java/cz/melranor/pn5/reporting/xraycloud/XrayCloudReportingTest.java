/*
 * Runs the nested Reported class through the JUnit Platform test kit several times and checks what
 * the XrayServer recorded after each run. Before each run, run() rewrites the xray.* system
 * properties and empties the Typesafe Config cache, so the reporting extension reads only that
 * run's settings. The settings cover direct reporting to an execution, a report queue, and bad
 * credentials. The server starts once for the class and its state is shared by all three tests.
 * For that reason the queue's report count is compared against a baseline rather than against
 * zero.
 */
package cz.melranor.pn5.reporting.xraycloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.typesafe.config.ConfigFactory;

import cz.melranor.pn5.reporting.ReportTo;
import cz.melranor.pn5.reporting.junit.JUnitReportingExtension;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.testkit.engine.EngineTestKit;
import org.junit.platform.testkit.engine.Events;

import xray.XrayServer;

/**
 * Runs two reported tests through JUnit with the xray config section pointing at the Xray Cloud
 * stand-in, and reads what it holds afterwards.
 */
class XrayCloudReportingTest {

    /**
     * Two reported tests, one passing and one failing; every run() below expects exactly that
     * split unless the credentials are wrong.
     */
    @ExtendWith(JUnitReportingExtension.class)
    static class Reported {

        @Test
        @ReportTo("XT-1")
        void passes() {
        }

        @Test
        @ReportTo("XT-2")
        void fails() {
            // fail throws an AssertionError, so the extension reports XT-2 with the status FAILED.
            fail("boom");
        }
    }

    /**
     * Shared by all tests, so runs and queue reports from earlier tests stay on it.
     */
    private static XrayServer xray;

    @BeforeAll
    static void start() throws Exception {
        // These credentials must equal client.id, client.secret, jira.username and jira.token as
        // run() sets them; the last test changes only the secret to get a 401.
        xray = new XrayServer("client", "secret", "jira-user", "jira-token");
        // Registers every test and execution key the runs refer to.
        for (String key : List.of("XT-1", "XT-2", "XE-1", "XE-2", "XE-3")) xray.issue(key);
    }

    @AfterAll
    static void stop() {
        xray.stop();
        // Removes the last run's properties so they don't reach other test classes in the same
        // JVM.
        clear();
    }

    private static void clear() {
        // stringPropertyNames returns a snapshot set, so clearing properties while streaming over
        // it does not disturb the stream.
        System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("xray.")).forEach(System::clearProperty);
        // ConfigFactory caches what it read from system properties, so without this a later load
        // would still see the cleared values.
        ConfigFactory.invalidateCaches();
    }

    /**
     * Runs Reported with the xray keys of the stand-in, overridden by the given key-value pairs.
     */
    private static Events run(String... keyValues) {
        // Starting from cleared properties means a key such as que.reporting.url is absent unless
        // this run passes it again.
        clear();
        // Copied into a HashMap because Map.of is immutable and the overrides must replace
        // entries.
        Map<String, String> xrayConfig = new HashMap<>(Map.of("base.url", xray.url(), "api.suffix", "/api/v2",
                "client.id", "client", "client.secret", "secret", "jira.base.url", xray.url(),
                "jira.api.suffix", "/rest/api/2", "jira.username", "jira-user", "jira.token", "jira-token",
                "que.reporting.path", "/report"));
        // Arguments are read as key, value pairs; for example, run("test.exec.key", "XE-1") adds
        // test.exec.key=XE-1, which becomes the property xray.test.exec.key.
        for (int i = 0; i < keyValues.length; i += 2) xrayConfig.put(keyValues[i], keyValues[i + 1]);
        xrayConfig.forEach((k, v) -> System.setProperty("xray." + k, v));
        // Invalidated again so the extension's config load picks up the properties just set.
        ConfigFactory.invalidateCaches();
        // Only test events are kept, so the statistics count the two reported methods and not
        // their container.
        return EngineTestKit.engine("junit-jupiter").selectors(selectClass(Reported.class)).execute().testEvents();
    }

    @Test
    void directModeAddsTheTestsToTheExecutionAndSetsTheirRunsWithTheQueueUrlAbsentOrEmpty() {
        // With no queue URL, results go straight to XE-1 as one run per test key, with that test's
        // status.
        run("test.exec.key", "XE-1").assertStatistics(stats -> stats.succeeded(1).failed(1));
        assertEquals(Map.of("XT-1", "PASSED", "XT-2", "FAILED"), xray.runs("XE-1"));

        // An empty queue URL is treated like an absent one, so XE-2 also gets direct runs.
        run("test.exec.key", "XE-2", "que.reporting.url", "").assertStatistics(stats -> stats.succeeded(1).failed(1));
        assertEquals(Map.of("XT-1", "PASSED", "XT-2", "FAILED"), xray.runs("XE-2"));
    }

    @Test
    void queueModeSendsTheResultsToTheQueueAndAQueueFailureFailsNoTest() throws Exception {
        // With a queue URL, each result is posted there; the server keeps them under /que/report.
        run("test.exec.key", "XE-3", "que.reporting.url", xray.url() + "/que").assertStatistics(stats -> stats.succeeded(1).failed(1));
        assertEquals(Set.of(Map.of("test_id", "XT-1", "test_exec_id", "XE-3", "test_status", "PASSED"),
                Map.of("test_id", "XT-2", "test_exec_id", "XE-3", "test_status", "FAILED")), Set.copyOf(reports()));
        // Queue mode writes nothing to the execution itself.
        assertEquals(Map.of(), xray.runs("XE-3"));

        // The /missing endpoint cannot accept reports, yet the statistics stay at one success and
        // one failure, so a queue error changes no outcome.
        run("test.exec.key", "XE-3", "que.reporting.url", xray.url() + "/missing").assertStatistics(stats -> stats.succeeded(1).failed(1));
    }

    @Test
    void withoutAnExecutionKeyNothingIsReportedAndBadCredentialsFailWithTheClientsError() throws Exception {
        // Earlier tests may already have filled the queue, so the current count is the baseline.
        int reported = reports().size();
        run().assertStatistics(stats -> stats.succeeded(1).failed(1));
        // An empty execution key with a queue configured reports nothing either, which the
        // unchanged count below confirms.
        run("test.exec.key", "", "que.reporting.url", xray.url() + "/que").assertStatistics(stats -> stats.succeeded(1).failed(1));
        assertEquals(reported, reports().size());

        // A wrong secret makes both tests fail, even the passing one; the throwable of the first
        // failure is taken for inspection.
        Throwable error = run("test.exec.key", "XE-1", "client.secret", "wrong").assertStatistics(stats -> stats.failed(2))
                .failed().list().get(0).getRequiredPayload(TestExecutionResult.class).getThrowable().orElseThrow();
        assertInstanceOf(AssertionError.class, error);
        // The message carries the HTTP status line of the server's reply, which is shown if the
        // check fails.
        assertTrue(error.getMessage().contains("HTTP/1.1 401"), error.getMessage());
    }

    private static List<?> reports() throws Exception {
        // Fetches everything the queue has received, as a JSON array of report objects.
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(xray.url() + "/que/report")).build(), HttpResponse.BodyHandlers.ofString());
        // Read as a raw List of maps so entries compare equal to the Map.of values above.
        return new ObjectMapper().readValue(response.body(), List.class);
    }
}
