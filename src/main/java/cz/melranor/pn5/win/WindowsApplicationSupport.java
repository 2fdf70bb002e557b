/*
 * Backs dynamic proxies of WindowsApplication interfaces with a WinAppDriver session. createProxy
 * wraps a new instance in ApplicationProxyInvocationHandler. Starting a session builds a
 * WinAppDriverAgent and a WindowsProxyFactory around it, and find hands page interfaces to that
 * factory. factory is set only by startSessionImplementation, so find and close need a started
 * session. Closing the session drops both agent and factory.
 */
package cz.melranor.pn5.win;

import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.SessionManager;
import cz.melranor.pn5.core.webdriver.ApplicationProxyInvocationHandler;
import cz.melranor.pn5.core.webdriver.ApplicationSupport;
import cz.melranor.pn5.core.webdriver.RemoteDriverAgent;
import cz.melranor.pn5.remote.ocr.OcrAgent;
import cz.melranor.pn5.win.winappdriver.WinAppDriverAgent;

import java.lang.reflect.Proxy;
import java.util.Map;

public class WindowsApplicationSupport extends ApplicationSupport<WindowsApplication>
    implements WindowsApplication, WindowsAgentAccessor, SessionManager<WindowsApplication> {
  private WindowsProxyFactory factory;

  private WindowsAgent agent;

  public static <APPLICATION_OBJECT extends WindowsApplication> APPLICATION_OBJECT createProxy(final Class<?> type, final String driverUrl, final Map<String, Object> capabilities, final CoreAccessor core) {
    // Proxy.newProxyInstance accepts only interfaces, so any other type is rejected here with a
    // clearer message.
    if (!type.isInterface()) {
      throw new IllegalArgumentException(String.format("proxy type must be an interface but was %s", type.getSimpleName()));
    }
    if (!WindowsApplication.class.isAssignableFrom(type)) {
      throw new IllegalArgumentException("proxy type must extend WindowsApplication");
    }
    // The cast is unchecked, so the result is only as specific as type; assigning it to an
    // unrelated subtype fails at the caller.
    return (APPLICATION_OBJECT) Proxy.newProxyInstance(
        WindowsApplicationSupport.class.getClassLoader(),
        new Class[]{type},
        new ApplicationProxyInvocationHandler<>(type, new WindowsApplicationSupport(core, driverUrl, capabilities))
    );
  }

  private final OcrAgent ocrAgent = null;

  public WindowsApplicationSupport(final CoreAccessor core, final String driverUrl, final Map<String, Object> capabilities) {
    super(core, driverUrl, capabilities);
  }

  @Override
  protected void startSessionImplementation() {
    agent = newAgent();
    // Without an OCR agent the factory is built with the two-argument constructor, and its
    // @ClickImage handling then throws IllegalStateException.
    if (ocrAgent == null) {
      factory = new WindowsProxyFactory(agent, core);
    } else {
      factory = new WindowsProxyFactory(agent, ocrAgent, core);
    }
  }

  @Override
  public WinAppDriverAgent newAgent() {
    return new WinAppDriverAgent(capabilities, driverUrl);
  }

  @Override
  public RemoteDriverAgent agent() {
    return agent;
  }

  @Override
  protected void closeSessionImplementation() {
    // The null check makes a second close a no-op; after it, find needs a new session because
    // factory is cleared too.
    if (agent != null) {
      attemptClosingSession(agent);
      agent = null;
      factory = null;
    }
  }

  @Override
  public <WINDOW_OBJECT> WINDOW_OBJECT find(Class<WINDOW_OBJECT> page) {
    return factory.prepareProxy(page, true, core);
  }

  @Override
  public void close() {
    // Quits the driver through the factory without clearing agent or factory.
    factory.close();
  }

  @Override
  public WindowsAgent getAgent() {
    return agent;
  }
}
