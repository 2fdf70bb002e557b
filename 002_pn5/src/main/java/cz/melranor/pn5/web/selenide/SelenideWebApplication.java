/*
 * Opens a web application in a remote browser and hands out page-object proxies for it. The
 * constructor starts a RemoteWebDriver at the URL in the "webdriver.farm.url" config, using the
 * given capabilities, and wraps it in a SelenideDriver with default settings. open loads the base
 * URL and then builds a page proxy with SelenidePageProxyFactory. createProxy puts one instance
 * behind a user interface that extends WebApplication.
 */
package cz.melranor.pn5.web.selenide;

import com.codeborne.selenide.SelenideConfig;
import com.codeborne.selenide.SelenideDriver;

import cz.melranor.pn5.core.Core;
import cz.melranor.pn5.core.util.ReflectionUtils;
import cz.melranor.pn5.core.webdriver.ApplicationSupport;
import cz.melranor.pn5.web.WebApplication;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Map;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

public class SelenideWebApplication extends ApplicationSupport implements WebApplication {

  private final String url;
  private final SelenideDriver selenide;

  public SelenideWebApplication(String url, Map<String, Object> capabilities, Core core) {
    super(core);
    this.url = url;
    // Building the object opens the remote session at once. initDriver reads core, so it must run
    // after super(core).
    this.selenide = new SelenideDriver(new SelenideConfig(), initDriver(capabilities), null);
  }

  private WebDriver initDriver(Map<String, Object> capabilities) {
    try {
      // A URL with bad syntax makes URI.create throw IllegalArgumentException, while a
      // MalformedURLException from toURL is rethrown as IllegalStateException.
      return new RemoteWebDriver(
          URI.create(core.getConfig("webdriver.farm.url")).toURL(),
          new DesiredCapabilities(capabilities)
      );
    } catch (MalformedURLException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public SelenideDriver getSelenide() {
    return selenide;
  }

  @Override
  public WebDriver getWebDriver() {
    return selenide.getWebDriver();
  }

  @Override
  public <PAGE> PAGE open(Class<PAGE> page) {
    // Every open reloads the base URL, so any navigation since the last call is discarded before
    // the new page proxy is built.
    selenide.open(url);
    return SelenidePageProxyFactory.init(page, selenide, core);
  }

  public static <WA extends WebApplication> WA createProxy(Class<?> type, String url,
      Map<String, Object> capabilities, Core core) {
    if (!type.isInterface()) {
      throw new IllegalArgumentException(
          String.format("proxy type must be an interface but was %s", type.getSimpleName()));
    }
    if (!WebApplication.class.isAssignableFrom(type)) {
      throw new IllegalArgumentException("proxy type must extend WebApplication");
    }

    // Each call builds a new SelenideWebApplication, and so a new remote browser session, which
    // all calls on the returned proxy share.
    return (WA) Proxy.newProxyInstance(SelenideWebApplication.class.getClassLoader(),
        new Class<?>[]{type},
        new ProxyInvocationHandler(new SelenideWebApplication(url, capabilities, core)));
  }

  private static class ProxyInvocationHandler implements InvocationHandler {

    private final SelenideWebApplication application;

    ProxyInvocationHandler(final SelenideWebApplication application) {
      this.application = application;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      // Default methods of a subinterface run on the proxy. Methods that SelenideWebApplication
      // does not implement are rejected, and so are Object methods such as toString, equals and
      // hashCode.
      if (method.isDefault() && !method.getDeclaringClass().isInstance(application)) {
        return ReflectionUtils.invokeProxyDefaultMethod(proxy, method, args);
      }
      if (Object.class.equals(method.getDeclaringClass()) || !method.getDeclaringClass().isInstance(application)) {
        throw new IllegalStateException("Calling methods outside WebApplication are not supported by the proxy");
      }
      try {
        return method.invoke(application, args);
      } catch (InvocationTargetException e) {
        // Unwrapping means callers see the method's own exception rather than the reflection
        // wrapper.
        throw e.getTargetException();
      }
    }
  }
}
