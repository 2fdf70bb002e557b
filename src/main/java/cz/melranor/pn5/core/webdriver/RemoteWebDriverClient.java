/*
 * Base for clients that talk to a remote WebDriver endpoint. The driver is built eagerly in the
 * constructor from the farm URL in config and the given capabilities, so a missing or malformed
 * URL fails construction. Subclasses supply extra commands for the HTTP executor. The nested
 * handler forwards proxy calls to a client instance.
 */
package cz.melranor.pn5.core.webdriver;

import cz.melranor.pn5.core.Core;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Map;

import org.openqa.selenium.remote.CommandExecutor;
import org.openqa.selenium.remote.CommandInfo;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.HttpCommandExecutor;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.Response;

public abstract class RemoteWebDriverClient implements WebDriverClient {

    protected final Driver driver;

    private final Core core;

    public RemoteWebDriverClient(Map<String, Object> capabilities, Core core) {
        // Must precede initDriver, which reads the URL through core.
        this.core = core;
        this.driver = initDriver(capabilities);
    }

    private Driver initDriver(Map<String, Object> capabilities) {
        try {
            CommandExecutor executor = new HttpCommandExecutor(
                    getAdditionalCommands(),
                    URI.create(core.getConfig("webdriver.farm.url")).toURL()
            );
            return new Driver(executor, new DesiredCapabilities(capabilities));
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Extra command names mapped to their HTTP method and path, registered alongside the
     * executor's standard commands.
     */
    protected abstract Map<String, CommandInfo> getAdditionalCommands();

    protected static class Driver extends RemoteWebDriver {

        public Driver(CommandExecutor executor, DesiredCapabilities desiredCapabilities) {
            super(executor, desiredCapabilities);
        }

        /**
         * Overridden only to widen access to public, so code outside RemoteWebDriver's hierarchy
         * can issue commands by name, including the additional ones.
         */
        @Override
        public Response execute(String driverCommand, Map<String, ?> parameters) {
            return super.execute(driverCommand, parameters);
        }
    }

    /**
     * Backs a java.lang.reflect.Proxy: each proxied call is rerun reflectively on the wrapped
     * client, so the proxy behaves as that client.
     */
    protected static class ClientProxyInvocationHandler<CLIENT extends WebDriverClient> implements InvocationHandler {

        private final CLIENT client;

        public ClientProxyInvocationHandler(CLIENT client) {
            this.client = client;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // only methods declared by the client's class or its supertypes are allowed
            if (!method.getDeclaringClass().isAssignableFrom(client.getClass())) {
                // E.g. a method from an interface the client does not implement ends here.
                throw new IllegalStateException(String.format(
                        "Calling methods outside %s are not supported by the proxy",
                        client.getClass().getSimpleName()
                ));
            }

            // Exceptions thrown by the client arrive wrapped in InvocationTargetException and are
            // unwrapped, so callers see the client's own exception.
            try {
                return method.invoke(client, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }
    }
}
