package cz.melranor.pn5.web;

import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.webdriver.PumpoProxy;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The invocation handler which is responsible to handle annotations which are specific for Web Clients.
 * It uses WebProxyFactory logic.
 */
public class PageProxyInvocationHandler extends PumpoProxy {

    protected static final Logger LOG = LoggerFactory.getLogger(PageProxyInvocationHandler.class);

    /**
     * This is the same object passed to super, kept with its concrete type so the do* calls need
     * no cast.
     */
    private final WebProxyFactory factory;
    private final WebAgent agent;

    /**
     * Constructor
     * <p>
     * Page proxy invocation handler, which handles all annotations from Web package related to {@link WebProxyFactory}.
     * Initiating page object's proxy can be done by {@link WebProxyFactory#prepareProxy(Class, boolean, CoreAccessor)}
     *
     * @param proxyFactory Factory which was responsible to build this proxy
     * @param core Core Accessor of current proxy
     * @param agent Web agent used by given proxy
     */
    public PageProxyInvocationHandler(WebProxyFactory proxyFactory, CoreAccessor core, WebAgent agent) {
        super(proxyFactory, core);
        this.factory = proxyFactory;
        this.agent = agent;
    }

    @Override
    protected Optional<Object> processAdditionalDelegates(CoreAccessor core, Object proxy, Method method, Object[] args)
            throws InvocationTargetException, IllegalAccessException {
        // Methods declared on WebAgentAccessor are answered by a new WebSupport that wraps this
        // proxy's agent, not by the page object. An empty Optional at the end lets the base class
        // go on with its own handling.
        if (WebAgentAccessor.class.equals(method.getDeclaringClass())) {
            return Optional.of(method.invoke(new WebSupport(agent), args));
        }
        if (WebDriverAccessor.class.equals(method.getDeclaringClass())) {
            // The deprecated accessor is still routed to the same WebSupport, so older page
            // objects keep working. Each such call logs this warning.
            LOG.warn(
                    "WebDriverAccessor is deprecated and will be removed. Please fix your page object {} by extending WebAgentAccessor",
                    proxy.getClass().getInterfaces()[0].getSimpleName());
            return Optional.of(method.invoke(new WebSupport(agent), args));
        }
        return Optional.empty();
    }

    @Override
    protected Integer processSwitchAnnotation(Method method, Object[] args) {
        return this.factory.doSwitch(method, args);
    }

    @Override
    protected File processClickAndDownloadAnnotation(Method method, Object[] args) {
        return this.factory.doClickAndDownload(method, args);
    }

    @Override
    protected void processFocusChangingAnnotations(Method method, Object[] args) {
        // All six calls run for every method passed here, in this fixed order. Reordering them
        // changes the sequence of scroll, click, double-click, select, maximize and refresh.
        this.factory.doScrollIntoView(method, args);
        this.factory.doClick(method, args);
        this.factory.doDoubleClick(method, args);
        this.factory.doSelect(method, args);
        this.factory.doMaximizeWindow(method);
        this.factory.doRefreshPage(method);
    }
}
