/*
 * Backs key-value access with JUnit's extension stores in the GLOBAL namespace. The plain methods
 * use the store of the context passed in, and the Global ones use the root context's store, which
 * every context of the run can see. Values come back with an unchecked cast to the caller's type,
 * so a wrong type fails only where the result is used. Logging formats with String.format and
 * prints to standard output, and config reads go through ConfigHelper.
 */
package cz.melranor.pn5.core;

import static org.junit.jupiter.api.extension.ExtensionContext.Namespace.GLOBAL;

import java.util.function.Function;

import org.junit.jupiter.api.extension.ExtensionContext;

public class Core implements CoreAccessor {

    private final ExtensionContext extensionContext;

    public Core(ExtensionContext extensionContext) {
        this.extensionContext = extensionContext;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <TYPE> TYPE get(String key) {
        return (TYPE) extensionContext.getStore(GLOBAL).get(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <TYPE> TYPE getOrCalculate(String key, Function<String, TYPE> initFunction) {
        // initFunction receives the key and runs only when no value is stored under it.
        return (TYPE) extensionContext.getStore(GLOBAL).getOrComputeIfAbsent(key, initFunction);
    }

    @Override
    public void store(String key, Object value) {
        extensionContext.getStore(GLOBAL).put(key, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <TYPE> TYPE getGlobal(String key) {
        return (TYPE) extensionContext.getRoot().getStore(GLOBAL).get(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <TYPE> TYPE getOrCalculateGlobal(String key, Function<String, TYPE> initFunction) {
        return (TYPE) extensionContext.getRoot().getStore(GLOBAL).getOrComputeIfAbsent(key, initFunction);
    }

    @Override
    public void storeGlobal(String key, Object value) {
        extensionContext.getRoot().getStore(GLOBAL).put(key, value);
    }

    @Override
    public void log(String template, Object... args) {
        System.out.println(String.format(template, args));
    }

    @Override
    public void log(LogLevel level, String template, Object... args) {
        System.out.println(String.format(template, args));
    }

    @Override
    public String getConfig(String key) {
        return ConfigHelper.getConfig(extensionContext).get(key);
    }
}
