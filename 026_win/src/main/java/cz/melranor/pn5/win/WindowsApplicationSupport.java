/*
 * Serves as the runtime behind a user-declared WindowsApplication interface. createProxy checks
 * the interface and wraps an instance of this class in a dynamic proxy. Starting a session builds
 * a WinAppDriver agent and a proxy factory that share it. find then returns window objects from
 * that factory. Closing the session drops both, and the next start creates them again.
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

    /**
     * Rejects anything that is not an interface extending WindowsApplication, because
     * Proxy.newProxyInstance can only implement interfaces and the handler relies on
     * WindowsApplication methods.
     */
    public static <APPLICATION_OBJECT extends WindowsApplication> APPLICATION_OBJECT createProxy(Class<?> proxyType,
                                                                                                 String driverUrl,
                                                                                                 Map<String, Object> capabilities,
                                                                                                 CoreAccessor core) {
        if (!proxyType.isInterface())
            throw new IllegalArgumentException(String.format("proxy type must be an interface but was %s", proxyType.getSimpleName()));
        if (!WindowsApplication.class.isAssignableFrom(proxyType)) {
            throw new IllegalArgumentException("proxy type must extend WindowsApplication");
        }

        // Each proxy gets its own support instance, so separate applications never share an agent
        // or a factory.
        WindowsApplicationSupport pageSupport = new WindowsApplicationSupport(core, driverUrl, capabilities);
        return (APPLICATION_OBJECT) Proxy.newProxyInstance(
                WindowsApplicationSupport.class.getClassLoader(),
                new Class[]{proxyType},
                new ApplicationProxyInvocationHandler(proxyType, pageSupport));
    }

    private final OcrAgent ocrAgent;

    public WindowsApplicationSupport(CoreAccessor core, String driverUrl, Map<String, Object> capabilities) {
        super(core, driverUrl, capabilities);
        this.ocrAgent = null;
    }

    @Override
    protected void startSessionImplementation() {
        // A new agent is created on every session start, and the factory is rebuilt around it so
        // both use the same driver.
        this.agent = newAgent();

        if (ocrAgent == null) {
            this.factory = new WindowsProxyFactory(agent, core);
        } else {
            this.factory = new WindowsProxyFactory(agent, ocrAgent, core);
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

    /**
     * Clearing agent and factory makes the next startSessionImplementation create fresh ones
     * instead of reusing a closed driver.
     */
    @Override
    protected void closeSessionImplementation() {
        if (agent != null) {
            attemptClosingSession(agent);
            agent = null;
            factory = null;
        }
    }

    /**
     * Works only after a session has started, since factory is assigned in
     * startSessionImplementation.
     */
    @Override
    public <WINDOW_OBJECT> WINDOW_OBJECT find(Class<WINDOW_OBJECT> page) {
        return factory.prepareProxy(page, true, core);
    }

    /**
     * Quits the driver through the factory but leaves the agent and factory fields set.
     */
    @Override
    public void close() {
        factory.close();
    }

    @Override
    public WindowsAgent getAgent() {
        return agent;
    }
}
