/*
 * Adapts JUnit Jupiter's extension store to the project's Store interface by forwarding each call
 * to the wrapped store and casting the results to whatever type the caller expects.
 */
package cz.melranor.pn5.core;

import java.util.function.Function;

import org.junit.jupiter.api.extension.ExtensionContext;

public class StoreWrapper implements Store {

    private ExtensionContext.Store delegate;

    public StoreWrapper(ExtensionContext.Store delegate) {
        this.delegate = delegate;
    }

    @Override
    public <TYPE> TYPE get(String key) {
        // The cast is unchecked, so a mismatched type fails only where the caller uses the value,
        // as a ClassCastException.
        return (TYPE) delegate.get(key);
    }

    @Override
    public <TYPE> TYPE getOrCalculate(String key, Function<String, TYPE> initFunction) {
        // JUnit calls initFunction with the key only when no value is present yet, and keeps the
        // computed value for later lookups.
        return (TYPE) delegate.getOrComputeIfAbsent(key, initFunction);
    }

    @Override
    public void store(String key, Object value) {
        delegate.put(key, value);
    }
}
