package cz.melranor.pn5.core.webdriver;

import cz.melranor.pn5.actions.ExtendedAction;
import cz.melranor.pn5.core.CoreAccessor;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

/**
 * Handler of page-object proxies. A call goes to the core (CoreAccessor methods), to a delegate of
 * the subclass, or through the page-object annotations in a fixed order: waits, assertions and
 * stores read the page before it is changed, values are set before clicks, and the URL is checked
 * last. The subclasses add the annotations of their kind of application through the process* hooks.
 */
public class PumpoProxy implements InvocationHandler {

    protected final ProxyFactory factory;

    protected final CoreAccessor core;

    public PumpoProxy(ProxyFactory factory, CoreAccessor core) {
        this.factory = factory;
        this.core = core;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (Object.class.equals(method.getDeclaringClass())) {
            return objectMethod(proxy, method, args, proxy.getClass().getInterfaces()[0].getSimpleName());
        }
        try {
            if (CoreAccessor.class.equals(method.getDeclaringClass())) {
                return method.invoke(core, args);
            }
            Optional<Object> delegated = processAdditionalDelegates(core, proxy, method, args);
            if (delegated.isPresent()) {
                return delegated.get();
            }
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
        factory.enterInvocation();
        try {
            factory.doWait(method, args);
            factory.assertElementPresent(method, args);
            factory.assertElementAbsent(method, args);
            factory.assertElementContent(method, args);
            factory.assertAttributeValue(method, args);
            factory.doStoreElementContent(method, args);
            factory.doStoreAttributeValue(method, args);
            factory.doLog(method, args);
            factory.doSetValue(method, args);
            factory.doSendKeys(method, args);
            processFocusChangingAnnotations(method, args);
            processClipboardAnnotations(method, args);
            Optional<Object> result = Optional.ofNullable(processSwitchAnnotation(method, args));
            if (result.isEmpty()) {
                result = Optional.ofNullable(processClickAndDownloadAnnotation(method, args));
            }
            factory.doAssertUrl(method, args);
            if (method.isAnnotationPresent(ExtendedAction.class)) {
                result = factory.doExtendedAction(proxy, method, args);
            } else if (method.isDefault()) {
                result = Optional.ofNullable(factory.invokeDefaultMethod(proxy, method, args));
            }
            if (method.getReturnType() == void.class) {
                return null;
            }
            return factory.handleReturnType(result, core, proxy, method, args);
        } finally {
            factory.exitInvocation();
        }
    }

    /**
     * Answers a method that the subclass serves itself; empty lets the annotations run.
     */
    protected Optional<Object> processAdditionalDelegates(CoreAccessor core, Object proxy, Method method, Object[] args)
            throws InvocationTargetException, IllegalAccessException {
        return Optional.empty();
    }

    /**
     * The value of a Switch annotation, null when the method has none.
     */
    protected Integer processSwitchAnnotation(Method method, Object[] args) {
        return null;
    }

    /**
     * The file of a ClickAndDownload annotation, null when the method has none.
     */
    protected File processClickAndDownloadAnnotation(Method method, Object[] args) {
        return null;
    }

    protected void processFocusChangingAnnotations(Method method, Object[] args) {
    }

    protected void processClipboardAnnotations(Method method, Object[] args) {
    }

    /**
     * equals, hashCode and toString of a proxy: equal only to itself, shown as "name proxy".
     */
    public static Object objectMethod(Object proxy, Method method, Object[] args, String name) {
        switch (method.getName()) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            default:
                return name + " proxy";
        }
    }
}
