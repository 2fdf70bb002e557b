/*
 * Backs the generated WebApplication proxies. createProxy checks the requested interface and wraps
 * a new instance in an ApplicationProxyInvocationHandler, which handles the proxy's calls.
 * Starting a session creates a RemoteWebAgent and a WebProxyFactory bound to it, and closing
 * clears both. open hands page interfaces or classes to that factory, so it needs a started
 * session.
 */
package cz.melranor.pn5.web;

import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.webdriver.ApplicationProxyInvocationHandler;
import cz.melranor.pn5.core.webdriver.ApplicationSupport;
import cz.melranor.pn5.core.webdriver.RemoteDriverAgent;
import cz.melranor.pn5.web.actions.Navigate;

import java.lang.reflect.Proxy;
import java.util.Map;

public class WebApplicationSupport extends ApplicationSupport<WebApplication> implements WebApplication, WebAgentAccessor {

    private WebProxyFactory factory;

    private WebAgent agent;

    /**
     * Rejects classes, and interfaces that do not extend WebApplication, before building the
     * proxy. The result is cast unchecked to the caller's type.
     */
    public static <APPLICATION_OBJECT extends WebApplication> APPLICATION_OBJECT createProxy(Class<?> type, String driverUrl, Map<String, Object> capabilities, CoreAccessor core) {
        if (!type.isInterface()) {
            throw new IllegalArgumentException(String.format("proxy type must be an interface but was %s", type.getSimpleName()));
        }
        if (!WebApplication.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException("proxy type must extend WebApplication");
        }
        return (APPLICATION_OBJECT) Proxy.newProxyInstance(WebApplicationSupport.class.getClassLoader(),
                new Class[]{type},
                new ApplicationProxyInvocationHandler<>(type, new WebApplicationSupport(core, driverUrl, capabilities)));
    }

    private WebApplicationSupport(CoreAccessor core, String driverUrl, Map<String, Object> capabilities) {
        super(core, driverUrl, capabilities);
    }

    @Override
    protected void startSessionImplementation() {
        // Agent and factory are created together and the factory keeps this agent, so each new
        // session gets a fresh pair.
        agent = newAgent();
        factory = new WebProxyFactory(agent, core);
    }

    @Override
    public RemoteWebAgent newAgent() {
        // Each call builds a new remote agent from the stored capabilities and driver URL rather
        // than returning the current one.
        return new RemoteWebAgent(capabilities, driverUrl, core.getConfig());
    }

    @Override
    public RemoteDriverAgent agent() {
        return agent;
    }

    @Override
    protected void closeSessionImplementation() {
        // Closing without a started session does nothing. After closing, both fields stay null
        // until the next start.
        if (agent != null) {
            attemptClosingSession(agent);
            agent = null;
            factory = null;
        }
    }

    @Override
    public <PAGE_OBJECT> PAGE_OBJECT open(Class<PAGE_OBJECT> page) {
        checkSessionStarted();
        // if given argument is an interface => use proxy interface logic
        if (page.isInterface()) {
            return factory.prepareProxy(page, true, core);
        }
        // if given argument is a class => use class proxy logic
        Navigate[] navigateAnnotations = page.getAnnotationsByType(Navigate.class);
        // For class pages only the first @Navigate is used. Its value is looked up as a
        // configuration key and, if that key is absent, used as the URL itself. The page is opened
        // through the agent before the class proxy is built.
        if (navigateAnnotations.length >= 1) {
            Navigate navigateAnnotation = navigateAnnotations[0];
            String url = getConfig().getOrDefault(navigateAnnotation.value(), navigateAnnotation.value());
            agent.usingSelenideDo(selenideDriver -> agent.open(url));
        }
        return factory.prepareClassProxy(page);
    }

    @Override
    public WebAgent getAgent() {
        // Returns the same instance as agent(), typed as a WebAgent.
        return agent;
    }
}
