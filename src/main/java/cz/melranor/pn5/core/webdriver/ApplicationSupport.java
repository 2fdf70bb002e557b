package cz.melranor.pn5.core.webdriver;

import cz.melranor.pn5.config.Config;
import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.LogLevel;
import cz.melranor.pn5.core.Logger;
import cz.melranor.pn5.core.SessionManager;
import cz.melranor.pn5.core.Store;
import cz.melranor.pn5.reporting.Reporter;

import java.util.Map;
import java.util.Optional;

/**
 * Delegates every CoreAccessor call to the wrapped core, so subclasses share its stores, logging
 * and config. Subclasses create their agent when the session starts and drop it when it closes.
 */
public abstract class ApplicationSupport<T> implements CoreAccessor, SessionManager<T> {

    protected final CoreAccessor core;

    protected final String driverUrl;

    protected final Map<String, Object> capabilities;

    protected ApplicationSupport(CoreAccessor core, String driverUrl, Map<String, Object> capabilities) {
        this.core = core;
        this.driverUrl = driverUrl;
        this.capabilities = capabilities;
    }

    protected abstract void startSessionImplementation();

    protected abstract void closeSessionImplementation();

    public abstract RemoteDriverAgent newAgent();

    /**
     * The agent of the running session, null when none runs.
     */
    public abstract RemoteDriverAgent agent();

    @Override
    @SuppressWarnings("unchecked")
    public T startSession() {
        startSessionImplementation();
        return (T) this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T closeSession() {
        closeSessionImplementation();
        return (T) this;
    }

    public void checkSessionStarted() {
        if (agent() == null) {
            throw new IllegalStateException("Session has not been started: call startSession() first");
        }
    }

    /**
     * Quits the agent's driver; a failure is logged, so closing goes on.
     */
    protected void attemptClosingSession(RemoteDriverAgent agent) {
        try {
            agent.getDriver().quit();
        } catch (RuntimeException e) {
            getLogger().log(LogLevel.WARN, "Failed to close the session: {}", e.getMessage());
        }
    }

    @Override
    public Store getLocalStore() {
        return core.getLocalStore();
    }

    @Override
    public Store getGlobalStore() {
        return core.getGlobalStore();
    }

    @Override
    public Config getConfig() {
        return core.getConfig();
    }

    @Override
    public Logger getLogger() {
        return core.getLogger();
    }

    @Override
    public Optional<Reporter> getReporter() {
        return core.getReporter();
    }
}
