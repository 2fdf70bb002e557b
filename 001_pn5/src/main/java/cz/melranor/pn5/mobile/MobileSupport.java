package cz.melranor.pn5.mobile;

/**
 * Answers getAgent on screen-object proxies through MobileProxyInvocationHandler.
 */
public class MobileSupport implements MobileAgentAccessor {

  private final MobileAgent agent;

  public MobileSupport(MobileAgent agent) {
    this.agent = agent;
  }

  @Override
  public MobileAgent getAgent() {
    return agent;
  }
}
