package cz.melranor.pn5.mobile;

import org.openqa.selenium.WebDriver;

/**
 * Answers getAgent and the deprecated getDriver on screen-object proxies through
 * MobileProxyInvocationHandler.
 */
public class MobileSupport implements MobileAgentAccessor, MobileDriverAccessor {

  private final MobileAgent agent;

  public MobileSupport(MobileAgent agent) {
    this.agent = agent;
  }

  @Override
  public MobileAgent getAgent() {
    return agent;
  }

  /**
   * Asks the agent on every call rather than caching its driver.
   */
  @Override
  public WebDriver getDriver() {
    return agent.getDriver();
  }
}
