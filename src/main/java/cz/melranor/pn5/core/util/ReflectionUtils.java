package cz.melranor.pn5.core.util;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * Runs the default method of a proxy's interface, also of a package-private one; what the
     * method throws comes out unwrapped.
     */
    @SuppressWarnings("unchecked")
    public static <T> T invokeProxyDefaultMethod(Object proxy, Method method, Object[] args) throws Throwable {
        Class<?> type = method.getDeclaringClass();
        return (T) MethodHandles.privateLookupIn(type, MethodHandles.lookup())
                .unreflectSpecial(method, type)
                .bindTo(proxy)
                .invokeWithArguments(args == null ? new Object[0] : args);
    }
}
