/*
 * Declares the two rule operations: starting a rule builder and deleting a named rule.
 */
package cz.melranor.pn5.remote.jamulator;

public interface JamulatorDsl {
  JamulatorRuleBuilder createNewRule();
  JamulatorEditResponse deleteRule(String ruleName, boolean ignoreMissing);
}
