/*
 * Controller that owns one JamulatorAgentSupport per session: startSessionImplementation creates
 * it, and closeSessionImplementation closes it and clears the field. addRule and deleteRule first
 * check that a session has started, then delegate to the agent, log the outcome, and turn an
 * unsuccessful reply into a RuntimeException carrying the server's message. createNewRule hands
 * out a builder bound to this controller, and the builder's activateRule calls back into addRule.
 */
package cz.melranor.pn5.remote.jamulator;

import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.webdriver.ApplicationSupport;
import cz.melranor.pn5.core.webdriver.RemoteDriverAgent;

import java.util.Map;

public class JamulatorControllerSupport
    extends
    ApplicationSupport<JamulatorController>
    implements JamulatorController {

  protected JamulatorAgentSupport agent;

  public JamulatorControllerSupport(CoreAccessor core, String driverUrl, Map<String, Object> capabilities) {
    super(core, driverUrl, capabilities);
  }

  @Override
  protected void startSessionImplementation() {
    agent = newAgent();
  }

  @Override
  public JamulatorAgentSupport newAgent() {
    return new JamulatorAgentSupport(this, capabilities, driverUrl);
  }

  @Override
  public RemoteDriverAgent agent() {
    return agent;
  }

  @Override
  protected void closeSessionImplementation() {
    // The null check makes closing without an open session, or closing twice, do nothing.
    if (agent != null) {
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
    checkSessionStarted();
    getLogger().log("Deleting rule " + ruleName);
    JamulatorEditResponse jamulatorEditResponse = agent.deleteRule(ruleName, ignoreMissing);
    if (jamulatorEditResponse.success()) {
      getLogger().log("Rule " + ruleName + " successfully deleted");
      return jamulatorEditResponse;
    } else {
      throw new RuntimeException("Could not delete the rule to Jamulator with reason received: " + jamulatorEditResponse.message());
    }
  }

  public JamulatorController addRule(JamulatorRule rule, boolean replaceIfExists) {
    checkSessionStarted();
    // validate throws if the name, when or do function is missing, and fills in the default expiry
    // and execution count before the rule is sent.
    rule.validate();
    getLogger().log("Adding rule " + rule.getName() + " to Jamulator");
    JamulatorEditResponse jamulatorEditResponse = agent.createRule(rule, replaceIfExists);
    if (jamulatorEditResponse.success()) {
      getLogger().log("Rule " + rule.getName() + " successfully added");
      // Returns the controller for chaining, whereas deleteRule returns the response itself.
      return this;
    } else {
      throw new RuntimeException("Could not add the rule to Jamulator with reason received: " + jamulatorEditResponse.message());
    }
  }
}
