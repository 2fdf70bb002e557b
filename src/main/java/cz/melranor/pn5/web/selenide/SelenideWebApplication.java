/*
 * Drives one web application at a fixed base url through a SelenideDriver wrapped around a
 * RemoteWebDriver, and opens interface page objects through SelenidePageProxyFactory. createProxy
 * exposes an application-specific interface extending WebApplication as a dynamic proxy. Its
 * default methods run on the proxy, and methods that SelenideWebApplication implements go to a
 * single instance of it. The remote session is created in the constructor, so building the
 * application already contacts the farm url from the Core configuration.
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
import java.net.URI;
import java.util.Map;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * implementation of {@link WebApplication}.
 * 
 */
public class SelenideWebApplication extends ApplicationSupport implements WebApplication {

	private final String url;
	private final SelenideDriver selenide;
	private SelenidePageProxyFactory factory;

	public SelenideWebApplication(final String url, final Map<String, Object> capabilities, final Core core) {
		super(core);
		this.url = url;
		// The driver is created eagerly, and Selenide reports go to target/reports. A connection
		// failure reaches the caller as the IllegalStateException from initDriver.
		this.selenide = new SelenideDriver(new SelenideConfig().reportsFolder("target/reports"), initDriver(capabilities), null);
		this.factory = new SelenidePageProxyFactory();
	}

	private WebDriver initDriver(final Map<String, Object> capabilities) {
		// The farm url comes from the Core config key "webdriver.farm.url". A missing or malformed
		// url, or a failed session, is wrapped in IllegalStateException.
		try {
			return new RemoteWebDriver(URI.create(core.getConfig("webdriver.farm.url")).toURL(),
									   new DesiredCapabilities(capabilities));
		}
		catch (final Throwable e) {
			throw new IllegalStateException("Cannot create Remote Web Driver", e);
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
	public <PAGE> PAGE open(final Class<PAGE> page) {
		// Every open call first navigates to the base url, so each page object starts there before
		// its type-level waits run.
		this.selenide.open(this.url);
		return this.factory.init(page, this.selenide, this.core);
	}
	
	/**
	 * Both checks happen before any driver is created. Each call builds a new
	 * SelenideWebApplication and so a new remote session.
	 */
	public static <WA extends WebApplication> WA createProxy(final Class<?> type, final String url, final Map<String, Object> capabilities, final Core core) {
		if (!type.isInterface()) {
			throw new IllegalArgumentException(String.format("proxy type must be an interface but was %s", type.getSimpleName()));
		}
		if (!WebApplication.class.isAssignableFrom(type)) {
			throw new IllegalArgumentException("proxy type must extend WebApplication");
		}
		return (WA) Proxy.newProxyInstance(SelenideWebApplication.class.getClassLoader(), new Class<?>[] { type }, new ProxyInvocationHandler(new SelenideWebApplication(url, capabilities, core)));
	}
	
	private static class ProxyInvocationHandler implements InvocationHandler {
		
		private final SelenideWebApplication application;
		
		ProxyInvocationHandler(SelenideWebApplication application) {
			this.application = application;
		}
		
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// Default methods of a subinterface run on the proxy. Methods the application does not
			// implement are rejected, and so are those declared by Object, such as toString.
			if (method.isDefault() && !method.getDeclaringClass().isInstance(application)) {
				return ReflectionUtils.invokeProxyDefaultMethod(proxy, method, args);
			}
			if (Object.class.equals(method.getDeclaringClass()) || !method.getDeclaringClass().isInstance(application)) {
				throw new IllegalStateException("Calling methods outside WebApplication are not supported by the proxy");
			}
			try {
				return method.invoke(application, args);
			}
			catch (InvocationTargetException e) {
				// Unwraps the reflection wrapper so callers see the application's own exception.
				throw e.getTargetException();
			}
		}
		
	}

}
