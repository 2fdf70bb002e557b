/*
 * Tests build Jamulator rules from JavaScript when, do and init functions, resources, execution
 * counts and time to live, then call the jamulator.url address with the JDK HTTP client. Requests
 * that no active rule takes get 404. The boolean on activateRule decides whether a rule with the
 * same name may be replaced, and the one on deleteRule whether a missing rule is tolerated. Each
 * test starts a session on the shared controller and closes it in finally.
 */
package cz.melranor.pn5.remote.jamulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.melranor.pn5.core.spring.Core;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JamulatorControllerTest {

    private final JamulatorControllerSupport jamulator = new JamulatorControllerSupport(new Core(), System.getProperty("webdriver.farm.url"), Map.of());

    @Test
    void ruleAnswersTheRequestsItsWhenFunctionTakes() throws Exception {
        jamulator.startSession();
        try {
            // Worked example: the init function sets greetings to 0, and the do function comes
            // from the classpath file jamulator/greet.js. Ann's call gets 201 and "Hello Ann". The
            // next call, from Bob, carries X-Greetings 2.
            JamulatorController controller = jamulator.createNewRule()
                    .withName("greet")
                    .withWhenFunction("function (request) { return request.path == '/greet'; }")
                    .withDoFunction("jamulator/greet.js")
                    .withInitFunction("function () { greetings = 0; }")
                    .withStringResource("greeting", "Hello")
                    .withTotalExecutionCount(5)
                    .activateRule(false);
            // activateRule returns the controller itself, not a new object.
            assertSame(jamulator, controller);

            HttpResponse<String> first = get("/greet", "Ann");
            assertEquals(201, first.statusCode());
            assertEquals("Hello Ann", first.body());
            assertEquals("2", get("/greet", "Bob").headers().firstValue("X-Greetings").orElseThrow());
            assertEquals(404, get("/other", "Ann").statusCode());

            // Deleting returns a result whose andThen leads back to the same controller, and the
            // deleted rule stops answering.
            assertSame(jamulator, jamulator.deleteRule("greet", false).andThen());
            assertEquals(404, get("/greet", "Ann").statusCode());
        } finally {
            jamulator.closeSession();
        }
    }

    @Test
    void ruleStopsAfterItsCountOrItsTimeToLive() throws Exception {
        jamulator.startSession();
        try {
            // A count of 2 lets the third call fall through to 404.
            rule("twice", "ok").withTotalExecutionCount(2).activateRule(false);
            // The rule expires after one second even though its count is not used up; the sleep
            // below waits past that.
            rule("brief", "ok").withTotalExecutionCount(10).withTimeToLive(Duration.ofSeconds(1)).activateRule(false);

            assertEquals("ok", get("/twice", null).body());
            assertEquals("ok", get("/twice", null).body());
            assertEquals(404, get("/twice", null).statusCode());
            assertEquals("ok", get("/brief", null).body());
            Thread.sleep(1200);
            assertEquals(404, get("/brief", null).statusCode());
        } finally {
            jamulator.closeSession();
        }
    }

    @Test
    void nameClashesMissingRulesAndIncompleteRulesFail() throws Exception {
        // Activating a rule before the session starts is refused.
        assertThrows(IllegalStateException.class, () -> rule("early", "ok").activateRule(false));
        jamulator.startSession();
        try {
            rule("clash", "first").activateRule(false);
            // A second rule with the same name is rejected when replacing is off, and the remote
            // reason appears in the message.
            RuntimeException clash = assertThrows(RuntimeException.class, () -> rule("clash", "second").activateRule(false));
            assertEquals("Could not add the rule to Jamulator with reason received: Rule clash already exists", clash.getMessage());
            rule("clash", "second").activateRule(true);
            assertEquals("second", get("/clash", null).body());
            // Without withTotalExecutionCount, the replacing rule answered only once here.
            assertEquals(404, get("/clash", null).statusCode());

            RuntimeException missing = assertThrows(RuntimeException.class, () -> jamulator.deleteRule("clash", false));
            assertEquals("Could not delete the rule to Jamulator with reason received: Rule clash does not exist", missing.getMessage());
            // With the tolerate flag, deleting a missing rule still reports success.
            assertTrue(jamulator.deleteRule("clash", true).success());
            // A rule with no do function is rejected locally with IllegalStateException.
            assertThrows(IllegalStateException.class, () -> jamulator.createNewRule().withName("nothing to do")
                    .withWhenFunction("function () { return true; }").activateRule(false));
        } finally {
            jamulator.closeSession();
        }
    }

    /**
     * Builds a rule answering only the path "/" plus name with a fixed reply. Both strings are
     * pasted into JavaScript source, so they must not contain quotes.
     */
    private JamulatorRuleBuilder rule(String name, String reply) {
        return jamulator.createNewRule()
                .withName(name)
                .withWhenFunction("function (request) { return request.path == '/" + name + "'; }")
                .withDoFunction("function () { return '" + reply + "'; }");
    }

    /**
     * X-User is sent only when a user is given.
     */
    private HttpResponse<String> get(String path, String user) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(jamulator.getConfig().get("jamulator.url") + path));
        if (user != null) request.header("X-User", user);
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
