/*
 * Outcome of a rule add or delete as parsed from the remote reply: a success flag, a message and a
 * rule id set through setters. The controller attached after parsing is what andThen returns, so
 * calls can continue on it.
 */
package cz.melranor.pn5.remote.jamulator;

public class JamulatorEditResponse {
  private JamulatorController jamulatorControllerClient;

  private boolean success;
  private String message;
  private int ruleId;

  public void setJamulatorClient(JamulatorController jamulatorControllerClient) {
    this.jamulatorControllerClient = jamulatorControllerClient;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public void setRuleId(int ruleId) {
    this.ruleId = ruleId;
  }

  /**
   * Returns null unless setJamulatorClient was called.
   */
  public JamulatorController andThen() {
    return jamulatorControllerClient;
  }

  public boolean success() {
    return success;
  }

  public String message() {
    return message;
  }

  public int ruleId() {
    return ruleId;
  }
}
