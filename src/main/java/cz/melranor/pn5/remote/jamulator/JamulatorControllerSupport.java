/*
 * Runs Jamulator as a session-based application that starts a JamulatorAgentSupport when a session
 * opens and drops it on close. Rule calls check that a session is running and log the action. They
 * then delegate to the agent and throw an unchecked exception when the server reports failure. On
 * success they log and return normally.
 */
package cz.melranor.pn5.remote.jamulator;

import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.webdriver.ApplicationSupport;
import cz.melranor.pn5.core.webdriver.RemoteDriverAgent;

import java.util.Map;

public class JamulatorControllerSupport extends ApplicationSupport<JamulatorController> implements JamulatorController
{

    protected JamulatorAgentSupport agent;

    public JamulatorControllerSupport(
        CoreAccessor core,
        String driverUrl,
        Map<String, Object> capabilities
    )
    {
        super(core, driverUrl, capabilities);
    }

    @Override
    protected void startSessionImplementation()
    {
        // The agent exists only between session start and close, and it is null at all other
        // times.
        agent = newAgent();
    }

    @Override
    public JamulatorAgentSupport newAgent()
    {
        return new JamulatorAgentSupport(
            this,
            capabilities,
            driverUrl
        );
    }

    @Override
    public RemoteDriverAgent agent()
    {
        return agent;
    }

    @Override
    protected void closeSessionImplementation()
    {
        // The null check makes a repeated close harmless. Clearing the field stops later calls
        // from using a closed session.
        if(agent != null)
        {
            attemptClosingSession(agent);
            agent = null;
        }
    }

    @Override
    public JamulatorRuleBuilder createNewRule() {
        return new JamulatorRuleBuilder(this);
    }

    @Override
    public JamulatorEditResponse deleteRule(String ruleName, boolean ignoreMissing) {

        // Must come before touching agent, which is null outside a session.
        checkSessionStarted();

        getLogger().log("Deleting rule " + ruleName);
        JamulatorEditResponse jamulatorEditResponse = agent.deleteRule(ruleName, ignoreMissing);

        if(jamulatorEditResponse.success())
        {
            getLogger().log("Rule " + ruleName + " successfully deleted");
        }
        else
        {
            // A reply whose success() is false always ends in an exception carrying the server's
            // message, so the return below only ever returns successful replies.
            throw new RuntimeException("Could not delete the rule to Jamulator with reason received: " + jamulatorEditResponse.message());
        }
        return jamulatorEditResponse;
    }

    /**
     * Validates the rule locally before any network call. Returns the controller instead of the
     * reply so calls can be chained.
     */
    public JamulatorController addRule(JamulatorRule rule, boolean replaceIfExists) {

        checkSessionStarted();
        rule.validate();
        getLogger().log("Adding rule " + rule.getName() + " to Jamulator");

        JamulatorEditResponse jamulatorEditResponse = agent.createRule(rule, replaceIfExists);

        if(jamulatorEditResponse.success())
        {
            getLogger().log("Rule " + rule.getName() + " successfully added");
            return this;
        }
        else
        {
            throw new RuntimeException("Could not add the rule to Jamulator with reason received: " + jamulatorEditResponse.message());
        }

    }

}
