/*
 * Creates a plan, two templates and two test cases on the Jira server, runs the nested Reported
 * tests through the JUnit test kit, and reads the issues back. It then checks statuses, step rows,
 * comments, attachments and plan iterations. The plan key and iteration autostart are set as
 * system properties before the client is built and cleared after all tests, and the Typesafe
 * Config caches are cleared each time. The nested throughTemplate test reads the static
 * templateCaseFails flag, so the outer test can switch its outcome between runs.
 */
package cz.melranor.pn5.reporting.testflo;

import static jira.JiraServer.STEPS_FIELD;
import static jira.JiraServer.TEMPLATE_FIELD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import com.fasterxml.jackson.databind.JsonNode;
import com.typesafe.config.ConfigFactory;

import cz.melranor.pn5.config.Config;
import cz.melranor.pn5.integrations.JiraClient;
import cz.melranor.pn5.integrations.JiraClientExtension;
import cz.melranor.pn5.reporting.ReportTo;
import cz.melranor.pn5.reporting.Reporter;
import cz.melranor.pn5.reporting.junit.JUnitReportingExtension;
import cz.melranor.pn5.reporting.junit.JUnitReportingParameterResolverExtension;

import jakarta.ws.rs.client.Entity;

import java.io.ByteArrayInputStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.testkit.engine.EngineTestKit;

/**
 * Runs @ReportTo tests through JUnitReportingExtension with JiraClientExtension and the testflo
 * config (plan PLAN-1, iteration autostart) against the Jira + TestFlo stand-in that TestHosts
 * starts, and reads the reported issues back from it.
 */
class TestFloReporterTest {

    /**
     * Used by the seeding helpers and by the nested tests, which read issues through it while they
     * run.
     */
    private static JiraClient jira;
    /**
     * The outer test sets this before each run to decide whether throughTemplate fails.
     */
    private static boolean templateCaseFails;

    @ExtendWith({JiraClientExtension.class, JUnitReportingExtension.class, JUnitReportingParameterResolverExtension.class})
    static class Reported {

        @Test
        @ReportTo("TC-1")
        void direct(Reporter reporter) {
            // Step 0 gets the comment and the attachment and passes. Step 1 is skipped, which
            // moves the reporter on to step 2.
            reporter.addComment("checked").attach("log", "txt", "text/plain", new ByteArrayInputStream("hello".getBytes()))
                    .completeStepPassed().skipStep();
            // While the test runs, the third step row already reads In Progress on the server.
            assertEquals("In Progress", rows("TC-1").get(2).path("status").asText());
        }

        @Test
        @ReportTo("TPL-1")
        void throughTemplate() {
            // This test reports to TC-2, the case in the plan that is based on TPL-1.
            if (templateCaseFails) fail("boom");
        }

        // TPL-2 has no case in PLAN-1, so reporting fails this test even though its body is empty.
        @Test
        @ReportTo("TPL-2")
        void templateWithoutCaseInPlan() {
        }
    }

    @BeforeAll
    static void seed() {
        System.setProperty("testflo.testplan.key", "PLAN-1");
        System.setProperty("testflo.iteration.autostart", "true");
        ConfigFactory.invalidateCaches();
        jira = new JiraClient(new Config());
        // The assertions rely on keys following creation order within each project: PLAN-1, then
        // TPL-1 and TPL-2, then TC-1 with three steps and TC-2 with two steps based on TPL-1.
        create("PLAN", "Test Plan", Map.of());
        create("TPL", "Test Case Template", Map.of());
        create("TPL", "Test Case Template", Map.of());
        create("TC", "Test Case", Map.of("parent", Map.of("key", "PLAN-1"), STEPS_FIELD, steps(3)));
        create("TC", "Test Case", Map.of("parent", Map.of("key", "PLAN-1"), STEPS_FIELD, steps(2), TEMPLATE_FIELD, "TPL-1"));
    }

    @AfterAll
    static void clear() {
        System.clearProperty("testflo.testplan.key");
        System.clearProperty("testflo.iteration.autostart");
        ConfigFactory.invalidateCaches();
    }

    @Test
    void reportsStepsCommentsAttachmentsAndTransitionsToTheCaseOrTheTemplatesCaseInThePlan() {
        String before = pragueMinute();
        templateCaseFails = true;
        // One test passes (direct) and two fail: throughTemplate by its own assertion, and
        // templateWithoutCaseInPlan through reporting.
        Map<String, String> failures = run(1, 2);
        // The iteration may be named in the minute before or after the run, so both minutes around
        // the run are accepted.
        List<String> minutes = List.of(before, pragueMinute());

        assertEquals("Pass", status("TC-1"));
        // The skipped step 1 stays To do while the case and its other steps end Pass.
        assertEquals(List.of("Pass", "To do", "Pass"), statuses("TC-1"));
        assertEquals("checked", rows("TC-1").get(0).path("comment").asText());
        assertEquals("{\"filename\":\"log.txt\",\"type\":\"text/plain\",\"content\":\"hello\"}",
                rows("TC-1").get(0).path("attachments").get(0).toString());

        assertEquals("Fail", status("TC-2"));
        // TC-2 fails on its first step and never reaches the second.
        assertEquals(List.of("Fail", "To do"), statuses("TC-2"));
        // The failure comment is the throwable's string form, starting with its class name and
        // message.
        assertTrue(rows("TC-2").get(0).path("comment").asText().startsWith("org.opentest4j.AssertionFailedError: boom"));
        assertEquals("boom", failures.get("throughTemplate()"));
        assertEquals("Cannot report results: There are no Test Cases based on Template TPL-2 in Test Plan PLAN-1",
                failures.get("templateWithoutCaseInPlan()"));

        // One iteration, named by the minute in the default zone city (Prague).
        JsonNode iterations = issue("PLAN-1").at("/fields/iterations");
        assertEquals(1, iterations.size());
        assertTrue(minutes.contains(iterations.get(0).asText()), iterations.toString());

        // A second run restarts the finished cases (Retest) and asks for no further iteration.
        templateCaseFails = false;
        // Now direct and throughTemplate pass and templateWithoutCaseInPlan still fails.
        run(2, 1);
        assertEquals("Pass", status("TC-2"));
        assertEquals(List.of("Pass", "To do"), statuses("TC-2"));
        // The iteration count stays at one after the second run.
        assertEquals(1, issue("PLAN-1").at("/fields/iterations").size());
    }

    @Test
    void wrongCredentialsFailTheReportedTestsWithTheClientsError() {
        System.setProperty("jira.password", "wrong");
        try {
            // Every reported test fails with the client's 401 message, including direct, which
            // passes otherwise; Set.copyOf folds the three equal messages into one.
            assertEquals(Set.of("Jira server returned unexpected status code: 401"), Set.copyOf(run(0, 3).values()));
        } finally {
            System.clearProperty("jira.password");
            // Clears the cache so later config reads no longer see the wrong password.
            ConfigFactory.invalidateCaches();
        }
    }

    private static Map<String, String> run(int succeeded, int failed) {
        // Clears cached config so that system properties set since the last load take effect in
        // the nested tests.
        ConfigFactory.invalidateCaches();
        return EngineTestKit.engine("junit-jupiter").selectors(selectClass(Reported.class)).execute().testEvents()
                .assertStatistics(stats -> stats.succeeded(succeeded).failed(failed)).failed().stream()
                .collect(Collectors.toMap(e -> e.getTestDescriptor().getDisplayName(),
                        e -> e.getRequiredPayload(TestExecutionResult.class).getThrowable().orElseThrow().getMessage()));
    }

    /**
     * Builds the Jira REST v2 issue fields: the project key, a summary equal to the type name, the
     * issue type and any extra fields, which are copied first so they can be extended.
     */
    private static void create(String project, String type, Map<String, Object> more) {
        Map<String, Object> fields = new HashMap<>(more);
        fields.put("project", Map.of("key", project));
        fields.put("summary", type);
        fields.put("issuetype", Map.of("name", type));
        jira.target().path("rest/api/2/issue").request().post(Entity.json(Map.of("fields", fields)), JsonNode.class);
    }

    private static Map<String, Object> steps(int count) {
        // Builds count identical step rows, each with an action and an expected text.
        return Map.of("stepsRows", Collections.nCopies(count, Map.of("action", "do", "expected", "done")));
    }

    private static JsonNode issue(String key) {
        return jira.fetchJiraTicketByKey(key, JsonNode.class);
    }

    private static String status(String key) {
        return issue(key).at("/fields/status/name").asText();
    }

    private static JsonNode rows(String key) {
        return issue(key).at("/fields/" + STEPS_FIELD + "/stepsRows");
    }

    private static List<String> statuses(String key) {
        return StreamSupport.stream(rows(key).spliterator(), false).map(row -> row.path("status").asText()).collect(Collectors.toList());
    }

    private static String pragueMinute() {
        // Formats the current Prague time to the minute, the form the plan's iteration name is
        // compared in.
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(LocalDateTime.now(ZoneId.of("Europe/Prague")));
    }
}
