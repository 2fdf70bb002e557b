/*
 * Fluent builder that fills a JamulatorRule and submits it through the controller that created it.
 * Each with-method sets one field and returns the builder. Function and resource values pass
 * through ResolutionUtils.resolvePathOrString with the controller's logger, so the caller may give
 * inline text or a value that method resolves. activateRule hands the rule to addRule, which
 * validates and sends it; the builder keeps referring to the same rule object afterwards.
 */
package cz.melranor.pn5.remote.jamulator;

import cz.melranor.pn5.core.util.ResolutionUtils;

import java.time.Duration;

public class JamulatorRuleBuilder {

  private final JamulatorControllerSupport jamulatorSupport;
  JamulatorRule rule;

  public JamulatorRuleBuilder(JamulatorControllerSupport jamulatorSupport) {
    this.jamulatorSupport = jamulatorSupport;
    this.rule = new JamulatorRule();
  }

  public JamulatorRuleBuilder withName(String name) {
    rule.setName(name);
    return this;
  }

  /**
   * Expiry is fixed when this is called, not at activation: 30 seconds set at time 1,000 gives
   * 31,000 however late activateRule runs.
   */
  public JamulatorRuleBuilder withTimeToLive(Duration duration) {
    rule.setValidUntil(System.currentTimeMillis() + duration.toMillis());
    return this;
  }

  /**
   * A count of zero is later replaced by 1 in validate.
   */
  public JamulatorRuleBuilder withTotalExecutionCount(int executionCount) {
    rule.setExecutionCount(executionCount);
    return this;
  }

  public JamulatorRuleBuilder withWhenFunction(String whenFunction) {
    String value = ResolutionUtils.resolvePathOrString(jamulatorSupport.getLogger(), this, whenFunction);
    rule.setWhenFunction(value);
    return this;
  }

  public JamulatorRuleBuilder withDoFunction(String pathOrString) {
    String value = ResolutionUtils.resolvePathOrString(jamulatorSupport.getLogger(), this, pathOrString);
    rule.setDoFunction(value);
    return this;
  }

  public JamulatorRuleBuilder withInitFunction(String pathOrString) {
    String value = ResolutionUtils.resolvePathOrString(jamulatorSupport.getLogger(), this, pathOrString);
    rule.setInitFunction(value);
    return this;
  }

  public JamulatorRuleBuilder withFinaliseFunction(String pathOrString) {
    String value = ResolutionUtils.resolvePathOrString(jamulatorSupport.getLogger(), this, pathOrString);
    rule.setFinaliseFunction(value);
    return this;
  }

  /**
   * Reusing a key replaces the earlier value.
   */
  public JamulatorRuleBuilder withStringResource(String key, String pathOrString) {
    String value = ResolutionUtils.resolvePathOrString(jamulatorSupport.getLogger(), this, pathOrString);
    rule.getResources().put(key, value);
    return this;
  }

  /**
   * Returns the controller, so further rules can be added in the same chain.
   */
  public JamulatorController activateRule(boolean replaceIfExists) {
    return jamulatorSupport.addRule(rule, replaceIfExists);
  }
}
