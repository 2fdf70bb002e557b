/*
 * Data object describing one rule: its name, expiry, execution count, four function texts and
 * string resources. validate is called before the rule is sent; it rejects a rule lacking a name,
 * when function or do function, and replaces zero expiry or count with defaults. Because validate
 * writes those defaults into the fields, a rule validated once keeps the expiry computed at that
 * first call.
 */
package cz.melranor.pn5.remote.jamulator;

import java.util.HashMap;

public class JamulatorRule {

  private String name;

  /**
   * Epoch milliseconds, as produced by System.currentTimeMillis in the builder and in validate; 0
   * means unset.
   */
  private long validUntil;
  private int executionCount;

  private String whenFunction;
  private String doFunction;
  private String initFunction;
  private String finaliseFunction;

  /**
   * Starts as an empty map so the builder can add entries directly through getResources.
   */
  private HashMap<String, String> resources = new HashMap<>();

  public String getName () {
    return name;
  }


  public long getValidUntil () {
    return validUntil;
  }


  public int getExecutionCount () {
    return executionCount;
  }


  public String getWhenFunction () {
    return whenFunction;
  }


  public String getDoFunction () {
    return doFunction;
  }


  public String getInitFunction () {
    return initFunction;
  }


  public String getFinaliseFunction () {
    return finaliseFunction;
  }


  public HashMap<String, String> getResources () {
    return resources;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setValidUntil(long validUntil) {
    this.validUntil = validUntil;
  }

  public void setExecutionCount(int executionCount) {
    this.executionCount = executionCount;
  }


  public void setWhenFunction(String whenFunction) {
    this.whenFunction = whenFunction;
  }


  public void setDoFunction(String doFunction) {
    this.doFunction = doFunction;
  }


  public void setInitFunction(String initFunction) {
    this.initFunction = initFunction;
  }


  public void setFinaliseFunction(String finaliseFunction) {
    this.finaliseFunction = finaliseFunction;
  }


  public void setResources(HashMap<String, String> resources) {
    this.resources = resources;
  }

  void validate() {
    // Checks run in order and the first missing field throws; isBlank also treats whitespace-only
    // text as missing.
    if (name == null || name.isBlank()) {
      throw new IllegalStateException("A rule needs to have a name set and the name needs to be unique");
    } else if (whenFunction == null || whenFunction.isBlank()) {
      throw new IllegalStateException("A rule needs to have a whenFunction defined");
    } else if (doFunction == null || doFunction.isBlank()) {
      throw new IllegalStateException("A rule needs to have a doFunction defined");
    }

    // Default expiry is one minute from validation: at time 1,000,000 ms the rule gets 1,060,000.
    if (validUntil == 0) {
      validUntil = System.currentTimeMillis() + (60 * 1000);
    }
    // Zero becomes a single execution; negative counts are left unchanged.
    if (executionCount == 0) {
      executionCount = 1;
    }
  }
}
