/*
 * Hooks Windows behaviour into the generic PumpoProxy call handling. Calls to methods declared
 * directly on WindowsAgentAccessor go reflectively to a new WindowsSupport that wraps the agent.
 * Other calls get an empty result, so the base handler goes on. Focus-changing and clipboard hooks
 * forward to the factory.
 */
package cz.melranor.pn5.win;

import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.webdriver.PumpoProxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

public class WindowsProxyInvocationHandler extends PumpoProxy {
  private WindowsProxyFactory factory;
  private WindowsAgent agent;

  public WindowsProxyInvocationHandler(final WindowsProxyFactory factory, final CoreAccessor core, final WindowsAgent agent) {
    super(factory, core);
    this.factory = factory;
    this.agent = agent;
  }

  @Override
  protected Optional<Object> processAdditionalDelegates(CoreAccessor core, Object proxy, Method method, Object[] args) throws InvocationTargetException, IllegalAccessException {
    if (WindowsAgentAccessor.class.equals(method.getDeclaringClass())) {
      return Optional.of(method.invoke(new WindowsSupport(agent), args));
    }
    return Optional.empty();
  }

  @Override
  protected void processFocusChangingAnnotations(Method method, Object[] args) {
    // Order matters: the @MaximizeWindow check throws before any click, double click, offset click
    // or image click runs.
    factory.failDoingMaximizeWindow(method, args);
    factory.doClick(method, args);
    factory.doDoubleClick(method, args);
    factory.doClickAt(method, args);
    factory.doClickByImageLocation(method, args);
  }

  @Override
  protected void processClipboardAnnotations(Method method, Object[] args) {
    factory.doStoreClipboardContent(method, args);
  }
}
