package cz.melranor.pn5.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import com.fasterxml.jackson.databind.JsonNode;
import com.typesafe.config.ConfigFactory;

import cz.melranor.pn5.config.Config;

import jakarta.ws.rs.client.Entity;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.testkit.engine.EngineTestKit;
import org.junit.platform.testkit.engine.Events;

/**
 * Runs @JiraTicket tests gated by EnableIfTicketPresentCondition against the Jira stand-in that
 * TestHosts starts, where GATE-1 exists and GATE-2 does not.
 */
class JiraTicketGateTest {

    /**
     * The tests have empty bodies, so their results show only what the condition decides and what
     * the extensions throw.
     */
    @ExtendWith({JiraClientExtension.class, EnableIfTicketPresentCondition.class})
    static class Gate {

        @Test
        @JiraTicket("GATE-1")
        void existing() {
        }

        @Test
        @JiraTicket("GATE-2")
        void missing() {
        }
    }

    @BeforeAll
    static void seed() {
        // Cleared so the Config built below reads the current system properties.
        ConfigFactory.invalidateCaches();
        // Minimal create-issue body for the Jira REST API v2: project key, summary and issue type.
        Map<String, Object> fields = Map.of("project", Map.of("key", "GATE"), "summary", "Gate", "issuetype", Map.of("name", "Task"));
        new JiraClient(new Config()).target().path("rest/api/2/issue").request().post(Entity.json(Map.of("fields", fields)), JsonNode.class);
    }

    private static Events run() {
        // Cleared before each run so that a jira.password the caller has just set reaches the
        // extensions' configuration.
        ConfigFactory.invalidateCaches();
        return EngineTestKit.engine("junit-jupiter").selectors(selectClass(Gate.class)).execute().testEvents();
    }

    @Test
    void runsWhenTheTicketExistsAndIsDisabledWhenItDoesNot() {
        // Each of the succeeded and skipped lists holds exactly one event here, so get(0) picks
        // the test named in the assertion.
        Events events = run().assertStatistics(stats -> stats.succeeded(1).skipped(1));
        assertEquals("existing()", events.succeeded().list().get(0).getTestDescriptor().getDisplayName());
        assertEquals("Test is mapped to non-existent jira ticket [GATE-2]", events.skipped().list().get(0).getRequiredPayload(String.class));
    }

    @Test
    void wrongCredentialsFailWithTheClientsError() {
        System.setProperty("jira.password", "wrong");
        try {
            // Each failure's throwable is unwrapped one level, because the 401 message sits on its
            // cause in both tests.
            List<String> causes = run().assertStatistics(stats -> stats.failed(2)).failed().stream()
                    .map(e -> e.getRequiredPayload(TestExecutionResult.class).getThrowable().orElseThrow().getCause().getMessage())
                    .collect(Collectors.toList());
            assertEquals(List.of("Jira server returned unexpected status code: 401", "Jira server returned unexpected status code: 401"), causes);
        } finally {
            // Runs in finally so that later tests get the valid credentials back even when an
            // assertion above fails.
            System.clearProperty("jira.password");
            ConfigFactory.invalidateCaches();
        }
    }
}
