/*
 * Handles calls on mobile screen-object proxies created by MobileProxyFactory. Accessor methods
 * are answered by a MobileSupport that wraps the agent, and calls to the deprecated driver
 * accessor also log a warning. Other methods go to the base handler, and
 * processFocusChangingAnnotations runs the factory's annotation-driven actions.
 */
package cz.melranor.pn5.mobile;

import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.webdriver.PumpoProxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobileProxyInvocationHandler extends PumpoProxy {
  protected static final Logger LOG = LoggerFactory.getLogger(MobileProxyInvocationHandler.class);

  private final MobileProxyFactory factory;
  private final MobileAgent agent;
  private final MobileSupport mobileSupport;

  public MobileProxyInvocationHandler(MobileProxyFactory factory, CoreAccessor core, MobileAgent agent) {
    super(factory, core);
    this.factory = factory;
    this.agent = agent;
    this.mobileSupport = new MobileSupport(agent);
  }

  @Override
  protected Optional<Object> processAdditionalDelegates(CoreAccessor core, Object proxy, Method method, Object[] args) throws InvocationTargetException, IllegalAccessException {
    // Only methods declared directly on MobileAgentAccessor or the deprecated MobileDriverAccessor
    // go to mobileSupport. Everything else is left to the base handler.
    if (MobileAgentAccessor.class.equals(method.getDeclaringClass())) {
      return Optional.of(method.invoke(mobileSupport, args));
    } else if (MobileDriverAccessor.class.equals(method.getDeclaringClass())) {
      // Logged on each call, naming the proxy's first implemented interface.
      LOG.warn("MobileDriverAccessor is deprecated and will be removed. Please fix your screen object {} by extending MobileAgentAccessor",
          proxy.getClass().getInterfaces()[0].getSimpleName());
      return Optional.of(method.invoke(mobileSupport, args));
    } else {
      return Optional.empty();
    }
  }

  @Override
  protected void processFocusChangingAnnotations(Method method, Object[] args) {
    // A method carrying several of these annotations gets them in this fixed order: scroll, click,
    // double click, select.
    factory.doScrollIntoView(method, args);
    factory.doClick(method, args);
    factory.doDoubleClick(method, args);
    factory.doSelect(method, args);
  }

}
