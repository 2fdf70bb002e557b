/*
 * Handles calls on window-object proxies for Windows. Calls declared on WindowsAgentAccessor go to
 * a WindowsSupport that wraps the shared agent. Focus-changing and clipboard hooks go to the
 * matching factory methods.
 */
package cz.melranor.pn5.win;

import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.webdriver.PumpoProxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

public class WindowsProxyInvocationHandler extends PumpoProxy {
    private WindowsProxyFactory factory;
    private WindowsAgent agent;

    public WindowsProxyInvocationHandler(WindowsProxyFactory factory, CoreAccessor core, WindowsAgent agent) {
        super(factory, core);
        this.factory = factory;
        this.agent = agent;
    }

    @Override
    protected Optional<Object> processAdditionalDelegates(CoreAccessor core, Object proxy, Method method, Object[] args)
            throws InvocationTargetException, IllegalAccessException {

        // Any other declaring class yields empty, which leaves the call to other handling.
        if (WindowsAgentAccessor.class.equals(method.getDeclaringClass())) {
            return Optional.of(method
                    .invoke(new WindowsSupport(agent), args));
        }

        return Optional.empty();
    }

    /**
     * The order matters: the maximize check throws before any click. The clicks then run as plain,
     * double, offset and finally image-based.
     */
    @Override
    protected void processFocusChangingAnnotations(Method method, Object[] args) {
        factory.failDoingMaximizeWindow(method, args);
        factory.doClick(method, args);
        factory.doDoubleClick(method, args);
        factory.doClickAt(method, args);
        factory.doClickByImageLocation(method, args);
    }

    @Override
    protected void processClipboardAnnotations(Method method, Object[] args) {
        factory.doStoreClipboardContent(method, args);
    }
}
