/*
 * Opens an Appium Android session against the farm URL held in configuration and offers it as a
 * MobileApplication, either directly or behind a dynamic proxy for a caller's own subinterface.
 * The constructor starts the session at once, so a session exists as soon as an instance does.
 * open hands each screen interface, together with this one driver and core, to
 * AndroidScreenProxyFactory, so all screens opened from one application share the same session.
 */
package cz.melranor.pn5.mobile.android;

import cz.melranor.pn5.core.Core;
import cz.melranor.pn5.core.LogLevel;
import cz.melranor.pn5.core.util.ReflectionUtils;
import cz.melranor.pn5.core.webdriver.ApplicationSupport;
import cz.melranor.pn5.mobile.MobileApplication;

import io.appium.java_client.AppiumDriver;
import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.android.AndroidElement;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Map;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.DesiredCapabilities;

public class AndroidMobileApplication extends ApplicationSupport implements MobileApplication {

    /**
     * Read by initDriver, so it must be assigned before the driver is built.
     */
    private final Map<String, Object> capabilities;
    private final AndroidDriver<AndroidElement> driver;

    public AndroidMobileApplication(Map<String, Object> capabilities, Core core) {
        super(core);
        this.capabilities = capabilities;
        // initDriver reads both core and capabilities, so this call has to come after super(core)
        // and the capabilities assignment.
        this.driver = initDriver();
        System.out.println("Session id: " + driver.getSessionId());
    }

    private AndroidDriver<AndroidElement> initDriver() {
        try {
            // URI.create rejects bad syntax with IllegalArgumentException, while toURL throws
            // MalformedURLException, for example for a scheme with no URL handler; only the latter
            // is wrapped below.
            return new AndroidDriver<>(URI.create(this.core.getConfig("webdriver.farm.url")).toURL(), new DesiredCapabilities(capabilities));
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <SCREEN> SCREEN open(Class<SCREEN> screen) {
        // Each call builds a new screen proxy, and its class-level @Wait and @StoreElementContent
        // annotations run during this call.
        return AndroidScreenProxyFactory.init(screen, driver, core);
    }

    @Override
    public AppiumDriver<AndroidElement> getMobileDriver() {
        return driver;
    }

    public WebDriver getWebDriver() {
        return driver;
    }

    public void log(String template, Object... args) {
        core.log(template, args);
    }

    public void log(LogLevel level, String template, Object... args) {
        core.log(level, template, args);
    }

    public String getConfig(String key) {
        return core.getConfig(key);
    }

    /**
     * Each call builds a new AndroidMobileApplication and so opens a new session. The cast to MA
     * is unchecked, so an MA that does not match type fails only where the caller assigns the
     * result.
     */
    public static <MA extends MobileApplication> MA createProxy(Class<?> type, Map<String, Object> capabilities, Core core) {
        if (!type.isInterface()) {
            throw new IllegalArgumentException(String.format("proxy type must be an interface but was %s", type.getSimpleName()));
        }
        if (!MobileApplication.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException("proxy type must extend MobileApplication");
        }

        // Proxy.newProxyInstance throws IllegalArgumentException if type is not visible from this
        // class loader.
        return (MA) Proxy.newProxyInstance(AndroidMobileApplication.class.getClassLoader(),
                new Class[]{type},
                new ProxyInvocationHandler(new AndroidMobileApplication(capabilities, core)));
    }

    private static class ProxyInvocationHandler implements InvocationHandler {

        private final AndroidMobileApplication androidMobileApplication;

        ProxyInvocationHandler(AndroidMobileApplication androidMobileApplication) {
            this.androidMobileApplication = androidMobileApplication;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

            // Default methods of a subinterface run on the proxy. Methods the application does not
            // implement are rejected, including Object's equals, hashCode and toString.
            if (method.isDefault() && !method.getDeclaringClass().isInstance(androidMobileApplication)) {
                return ReflectionUtils.invokeProxyDefaultMethod(proxy, method, args);
            }
            if (Object.class.equals(method.getDeclaringClass()) || !method.getDeclaringClass().isInstance(androidMobileApplication)) {
                throw new IllegalStateException("Calling methods outside MobileApplication are not supported by the proxy");
            }

            try {
                // Reached only when the declaring interface is one this instance implements, so
                // the reflective call lands on its own method.
                return method.invoke(androidMobileApplication, args);
            } catch (InvocationTargetException e) {
                // Rethrows the original exception so callers of the proxy see it rather than
                // InvocationTargetException.
                throw e.getTargetException();
            }
        }

    }
}
