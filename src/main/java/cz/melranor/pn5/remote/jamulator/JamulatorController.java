/*
 * Single controller type combining endpoint, core access, session management and the rule
 * operations, redeclaring the two rule methods from JamulatorDsl with the same signatures.
 */
package cz.melranor.pn5.remote.jamulator;

import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.EndpointDsl;
import cz.melranor.pn5.core.SessionManager;

public interface JamulatorController extends
    EndpointDsl,
    CoreAccessor,
    JamulatorDsl,
    SessionManager<JamulatorController> {

  @Override
  JamulatorRuleBuilder createNewRule();

  @Override
  JamulatorEditResponse deleteRule(String ruleName, boolean ignoreMissing);
}
