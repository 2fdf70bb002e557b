package cz.melranor.pn5.core;

import java.util.function.Function;

/**
 * Key-value storage scoped to the current context or the whole run, plus logging and config
 * lookup.
 */
public interface CoreAccessor {

    public <TYPE> TYPE get(String key);

    public <TYPE> TYPE getOrCalculate(String key, Function<String, TYPE> initFunction);

    public void store(String key, Object value);

    public <TYPE> TYPE getGlobal(String key);

    public <TYPE> TYPE getOrCalculateGlobal(String key, Function<String, TYPE> initFunction);

    public void storeGlobal(String key, Object value);

    public void log(String template, Object... value);

    public void log(LogLevel level, String template, Object... value);

    public String getConfig(String key);
}
