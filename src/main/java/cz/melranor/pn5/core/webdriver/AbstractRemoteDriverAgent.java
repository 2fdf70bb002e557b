/*
 * Opens a remote WebDriver session on the farm when an agent is constructed. All three
 * constructors end in the four-argument one, which sets logger and config and then builds the
 * driver. initDriver hands the subclass's extra commands to an HttpCommandExecutor for the farm
 * URL, and creating the RemoteWebDriver starts the session.
 */
package cz.melranor.pn5.core.webdriver;

import cz.melranor.pn5.config.Config;
import cz.melranor.pn5.core.Logger;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.Map;

import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.remote.CommandExecutor;
import org.openqa.selenium.remote.CommandInfo;
import org.openqa.selenium.remote.HttpCommandExecutor;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.Response;

/**
 * Agent whose session on the farm is opened on creation and answers the agent's own commands,
 * which subclasses name in getAdditionalCommands.
 */
public abstract class AbstractRemoteDriverAgent implements RemoteDriverAgent {

    protected final Driver driver;

    protected final Logger logger;

    protected final Config config;

    protected AbstractRemoteDriverAgent(Map<String, Object> capabilities, String farmUrl) {
        // The anonymous Logger logs under Logger's own name.
        this(new Logger() {
        }, capabilities, farmUrl);
    }

    protected AbstractRemoteDriverAgent(Logger logger, Map<String, Object> capabilities, String farmUrl) {
        // Agents built this way have a null config.
        this(logger, null, capabilities, farmUrl);
    }

    protected AbstractRemoteDriverAgent(Logger logger, Config config, Map<String, Object> capabilities, String farmUrl) {
        this.logger = logger;
        this.config = config;
        this.driver = initDriver(capabilities, farmUrl);
    }

    private Driver initDriver(Map<String, Object> capabilities, String farmUrl) {
        try {
            // A syntax error in farmUrl throws IllegalArgumentException from URI.create,
            // unwrapped; only toURL's MalformedURLException becomes the IllegalStateException
            // below.
            CommandExecutor executor = new HttpCommandExecutor(getAdditionalCommands(), URI.create(farmUrl).toURL());
            return new Driver(executor, new MutableCapabilities(capabilities));
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Called from the constructor, before a subclass's own fields are assigned, so an
     * implementation must not read them.
     */
    protected abstract Map<String, CommandInfo> getAdditionalCommands();

    @Override
    public RemoteWebDriver getDriver() {
        return driver;
    }

    protected static class Driver extends RemoteWebDriver {

        public Driver(CommandExecutor executor, MutableCapabilities capabilities) {
            super(executor, capabilities);
        }

        /**
         * Widens RemoteWebDriver's protected execute to public so agents can send their
         * additional commands.
         */
        @Override
        public Response execute(String driverCommand, Map<String, ?> parameters) {
            return super.execute(driverCommand, parameters);
        }
    }
}
