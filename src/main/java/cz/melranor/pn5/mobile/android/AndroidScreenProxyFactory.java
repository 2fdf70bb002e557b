/*
 * Screen-proxy factory for Android. It builds screen objects handled by
 * AndroidScreenProxyInvocationHandler and provides the mobile handling of action annotations. For
 * each proxied method, the handler first rejects @Click, @DoubleClick and @MaximizeWindow, then
 * performs every @Tap through the agent.
 */
package cz.melranor.pn5.mobile.android;

import cz.melranor.pn5.actions.Click;
import cz.melranor.pn5.actions.DoubleClick;
import cz.melranor.pn5.actions.MaximizeWindow;
import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.webdriver.ProxyFactory;
import cz.melranor.pn5.core.webdriver.PumpoProxy;
import cz.melranor.pn5.mobile.MobileAgent;
import cz.melranor.pn5.mobile.actions.Tap;

import java.lang.reflect.Method;
import java.util.Arrays;

public final class AndroidScreenProxyFactory extends ProxyFactory {
    private final MobileAgent agent;

    public AndroidScreenProxyFactory(MobileAgent agent, CoreAccessor core) {
        super(agent, core);
        this.agent = agent;
    }

    @Override
    protected PumpoProxy getInvocationHandler() {
        return new AndroidScreenProxyInvocationHandler(this, core, agent);
    }

    void doTap(Method method, Object[] args) {
        Arrays.stream(method.getAnnotationsByType(Tap.class))
                .forEach(annotation -> {
                    // The inherited processSelector fills the selector from the method arguments
                    // before it is used.
                    String finalSelector = processSelector(annotation.value(), args, 0, annotation);
                    LOG.debug(
                            "{} > @Tap for {} by {} for option with timeout {}s",
                            getAnnotatedElementShortName(method),
                            finalSelector, annotation.by(), annotation.timeout()
                    );
                    // tryCoordinates is passed as the agent's fallback flag. On AndroidAgent, a
                    // timeout of 0 becomes five seconds.
                    agent.click(finalSelector, annotation.by(), annotation.timeout(), annotation.tryCoordinates());
                });
    }

    void failDoingClick(Method method, Object[] args) {
        // Each check throws only when the method carries that annotation and otherwise does
        // nothing.
        if(method.getAnnotationsByType(Click.class).length > 0) {
            throw new UnsupportedOperationException("@Click is not supported on mobile devices, please use @Tap");
        }
    }

    void failDoingDoubleClick(Method method, Object[] args) {
        if (method.getAnnotationsByType(DoubleClick.class).length > 0) {
            throw new UnsupportedOperationException("@DoubleClick is not supported on mobile devices and there is no equivalent like double-tap...");
        }
    }

    void failDoingMaximizeWindow(Method method, Object[] args) {
        if (method.getAnnotationsByType(MaximizeWindow.class).length > 0) {
            throw new UnsupportedOperationException("@MaximizeWindow is not supported on mobile devices");
        }
    }

    /**
     * Delegates to the inherited send-keys handling unchanged.
     */
    @Override
    protected void doSendKeys(Method method, Object[] args) {
        super.doSendKeys(method, args);
    }

}
