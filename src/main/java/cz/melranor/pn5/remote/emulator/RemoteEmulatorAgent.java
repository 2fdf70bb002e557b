/*
 * A remote driver agent that adds one vendor command for sending emulator rules to the current
 * session.
 */
package cz.melranor.pn5.remote.emulator;

import cz.melranor.pn5.core.webdriver.AbstractRemoteDriverAgent;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.openqa.selenium.remote.CommandInfo;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.http.HttpMethod;

public class RemoteEmulatorAgent extends AbstractRemoteDriverAgent implements EmulatorAgent {

    private static final String SET_RULE_COMMAND = "set_rule";
    /**
     * The route is scoped to the session: the :sessionId placeholder is filled from the current
     * session when the command runs, and the method is POST.
     */
    private static final Map<String, CommandInfo> ADDITIONAL_COMMANDS = Collections.singletonMap(SET_RULE_COMMAND, new CommandInfo("/session/:sessionId/pn5-emu/set_rule", HttpMethod.POST));

    public RemoteEmulatorAgent(Map<String, Object> capabilities, String farmUrl) {
        super(capabilities, farmUrl);
    }

    protected Map<String, CommandInfo> getAdditionalCommands() {
        return ADDITIONAL_COMMANDS;
    }

    @Override
    public Response setRule(Rule rule) {
        // Sends the rule under the single key "rule"; a null response becomes an
        // IllegalStateException naming the rule.
        return Optional.ofNullable(driver.execute(SET_RULE_COMMAND, Collections.singletonMap("rule", rule)))
                .orElseThrow(() -> new IllegalStateException(String.format("Failed to set rule '%s'", rule)));
    }
}
