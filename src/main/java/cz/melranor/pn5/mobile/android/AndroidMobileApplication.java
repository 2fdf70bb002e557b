/*
 * Android-backed MobileApplication whose session lifecycle creates and tears down an AndroidAgent
 * and the factory that builds screen proxies. Tests receive a dynamic interface proxy from
 * createProxy, whose handler forwards calls to one instance of this class. open relies on the
 * factory, which is set only between session start and close.
 */
package cz.melranor.pn5.mobile.android;

import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.SessionManager;
import cz.melranor.pn5.core.util.ReflectionUtils;
import cz.melranor.pn5.core.webdriver.ApplicationSupport;
import cz.melranor.pn5.core.webdriver.RemoteDriverAgent;
import cz.melranor.pn5.mobile.MobileAgent;
import cz.melranor.pn5.mobile.MobileApplication;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

/**
 * a discussible implementation for an arbitrary application.
 * It uses Android Remote Driver as a starting point (Agent)
 */
public class AndroidMobileApplication extends ApplicationSupport<MobileApplication> implements MobileApplication, SessionManager<MobileApplication> {

    private AndroidScreenProxyFactory factory;
    protected MobileAgent agent;

    /**
     * Tests get an interface proxy, not this class. Methods this class implements are forwarded
     * and default methods of a subinterface run on the proxy. Other methods and those declared on
     * Object, such as toString, throw.
     */
    public static <MA extends MobileApplication> MA createProxy(Class<?> type, String driverUrl, Map<String, Object> capabilities, CoreAccessor core) {
        // Proxy.newProxyInstance accepts only interfaces, and the subtype check lets the proxy be
        // cast to MobileApplication. Both checks fail fast with IllegalArgumentException.
        if (!type.isInterface()) throw new IllegalArgumentException(String.format("proxy type must be an interface but was %s", type.getSimpleName()));
        if (!MobileApplication.class.isAssignableFrom(type)) throw new IllegalArgumentException("proxy type must extend MobileApplication");
        return (MA) Proxy.newProxyInstance(AndroidMobileApplication.class.getClassLoader(), new Class[] {type}, new ProxyInvocationHandler(new AndroidMobileApplication(core, driverUrl, capabilities)));
    }

    public AndroidMobileApplication(CoreAccessor core, String driverUrl, Map<String, Object> capabilities) {
        super(core, driverUrl, capabilities);
    }
    
    @Override
    protected void startSessionImplementation() {
        // The agent is created first because the factory is built around it.
        this.agent = newAgent();
        this.factory = new AndroidScreenProxyFactory(agent, core);
    }
    
    @Override
    public AndroidAgent newAgent() {
        return new AndroidAgent(capabilities, driverUrl);
    }

    @Override
    public RemoteDriverAgent agent() {
        return this.agent;
    }

    @Override
    protected void closeSessionImplementation() {
        // The null check makes closing without an open session, or closing twice, do nothing.
        if (agent != null) {
            attemptClosingSession(agent);
            agent = null;
			factory = null;
        }
    }

    /**
     * Builds from the given arguments instead of the instance fields.
     */
    MobileAgent newAgent(String driverUrl, Map<String, Object> capabilities) {
        return new AndroidAgent(capabilities, driverUrl);
    }

    @Override
    public <SCREEN> SCREEN open(Class<SCREEN> screen) {
        // Uses the current session's factory, so the screen drives that session's agent.
        return factory.prepareProxy(screen, true, core);
    }

    private static class ProxyInvocationHandler implements InvocationHandler {
        private final AndroidMobileApplication androidMobileApplication;

        ProxyInvocationHandler(AndroidMobileApplication androidMobileApplication) {
            this.androidMobileApplication = androidMobileApplication;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Default methods declared on a subinterface run on the proxy itself, so calls they
            // make come back through this handler. For example, a default login() on an interface
            // extending MobileApplication can call open() and have it forwarded. This check must
            // precede the rejection below, which would otherwise throw for these methods.
            if (method.isDefault() && !method.getDeclaringClass().isInstance(androidMobileApplication)) {
                return ReflectionUtils.invokeProxyDefaultMethod(proxy, method, args);
            }
            if (Object.class.equals(method.getDeclaringClass()) || !method.getDeclaringClass().isInstance(androidMobileApplication)) {
                throw new IllegalStateException("Calling methods outside MobileApplication are not supported by the proxy");
            }
            try {
                return method.invoke(androidMobileApplication, args);
            } catch (InvocationTargetException e) {
                // Unwrapping lets callers see the exception the application method threw rather
                // than the reflection wrapper.
                throw e.getTargetException();
            }
        }
    }
}
