package cz.melranor.pn5.core.webdriver;

import cz.melranor.pn5.core.util.ReflectionUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Handler of an application proxy: the user interface's default methods run on the proxy, every
 * other method on the support. A method that returns the support returns the proxy instead, so
 * calls such as startSession() can be chained with the user's own methods.
 */
public class ApplicationProxyInvocationHandler<T> implements InvocationHandler {

    private final Class<?> type;

    private final ApplicationSupport<T> support;

    public ApplicationProxyInvocationHandler(Class<?> type, ApplicationSupport<T> support) {
        this.type = type;
        this.support = support;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.isDefault() && !method.getDeclaringClass().isInstance(support)) {
            return ReflectionUtils.invokeProxyDefaultMethod(proxy, method, args);
        }
        if (method.getDeclaringClass() == Object.class) {
            return PumpoProxy.objectMethod(proxy, method, args, type.getSimpleName());
        }
        try {
            Object result = method.invoke(support, args);
            return result == support ? proxy : result;
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }
}
