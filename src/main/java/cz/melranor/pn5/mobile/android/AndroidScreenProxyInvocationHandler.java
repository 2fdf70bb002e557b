/*
 * Invocation handler for Android screen proxies, adding driver access and mobile annotation
 * handling to the inherited PumpoProxy behaviour.
 */
package cz.melranor.pn5.mobile.android;

import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.webdriver.PumpoProxy;
import cz.melranor.pn5.mobile.MobileAgent;
import cz.melranor.pn5.mobile.MobileDriverAccessor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

public class AndroidScreenProxyInvocationHandler extends PumpoProxy {
    private final AndroidScreenProxyFactory factory;
    private final MobileAgent agent;

    public AndroidScreenProxyInvocationHandler(AndroidScreenProxyFactory factory, CoreAccessor core, MobileAgent agent) {
        super(factory, core);
        this.factory = factory;
        this.agent = agent;
    }

    /**
     * Screen interfaces that extend MobileDriverAccessor have getDriver answered from the agent;
     * every other method yields an empty result here.
     */
    @Override
    protected Optional<Object> processAdditionalDelegates(CoreAccessor core, Object proxy, Method method, Object[] args)
            throws InvocationTargetException, IllegalAccessException
    {
        //support additional delegate methods
        if (MobileDriverAccessor.class.equals(method.getDeclaringClass())) {
            return Optional.of(method.invoke(new AndroidMobileSupport(agent), args));
        }
        return Optional.empty();
    }

    @Override
    protected void processFocusChangingAnnotations(Method method, Object[] args) {
        // The rejection checks run before doTap, so a method carrying both @Click and @Tap throws
        // before any tap is sent.
        factory.failDoingClick(method, args);
        factory.failDoingDoubleClick(method, args);
        factory.failDoingMaximizeWindow(method, args);
        factory.doTap(method, args);
    }
}
