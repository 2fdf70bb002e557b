package cz.melranor.pn5.core;

import java.util.function.Function;

/**
 * Key-value storage of a test (local) or of the whole run (global).
 */
public interface Store {

    <TYPE> TYPE get(String key);

    <TYPE> TYPE getOrCalculate(String key, Function<String, TYPE> initFunction);

    void store(String key, Object value);
}
