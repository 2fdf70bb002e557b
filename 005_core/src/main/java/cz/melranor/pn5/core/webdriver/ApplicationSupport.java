package cz.melranor.pn5.core.webdriver;

import cz.melranor.pn5.core.Core;
import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.LogLevel;

import java.util.function.Function;

import org.openqa.selenium.WebDriver;

/**
 * Delegates every CoreAccessor call to the wrapped Core, so subclasses share its stores, logging
 * and config. Only getWebDriver is left to them.
 */
public abstract class ApplicationSupport implements CoreAccessor {

    protected final Core core;

    public ApplicationSupport(Core core) {
        this.core = core;
    }

    public abstract WebDriver getWebDriver();

    @Override
    public <TYPE> TYPE get(String key) {
        return core.get(key);
    }

    @Override
    public <TYPE> TYPE getOrCalculate(String key, Function<String, TYPE> initFunction) {
        return core.getOrCalculate(key, initFunction);
    }

    @Override
    public void store(String key, Object value) {
        core.store(key, value);
    }

    @Override
    public <TYPE> TYPE getGlobal(String key) {
        return core.getGlobal(key);
    }

    @Override
    public <TYPE> TYPE getOrCalculateGlobal(String key, Function<String, TYPE> initFunction) {
        return core.getOrCalculateGlobal(key, initFunction);
    }

    @Override
    public void storeGlobal(String key, Object value) {
        core.storeGlobal(key, value);
    }

    @Override
    public void log(String template, Object... args) {
        core.log(template, args);
    }

    @Override
    public void log(LogLevel level, String template, Object... args) {
        // The level is forwarded, but Core prints every level the same way.
        core.log(level, template, args);
    }

    @Override
    public String getConfig(String key) {
        return core.getConfig(key);
    }
}
