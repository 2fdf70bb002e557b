/*
 * Extends Selenium's HTTP ClientConfig with an ignoreTls flag. from copies the base URI, timeouts,
 * filter, proxy and credentials of an existing config into a new instance.
 */
package cz.melranor.pn5.core.webdriver;

import java.net.Proxy;
import java.net.URI;
import java.time.Duration;

import org.openqa.selenium.Credentials;
import org.openqa.selenium.remote.http.ClientConfig;
import org.openqa.selenium.remote.http.Filter;

public class PumpoClientConfig extends ClientConfig {

    /**
     * Starts false; from does not copy or set it, so callers must call setIgnoreTls themselves.
     */
    private boolean ignoreTls;

    protected PumpoClientConfig(URI baseUri, Duration connectionTimeout, Duration readTimeout, Filter filters, Proxy proxy, Credentials credentials) {
        super(baseUri, connectionTimeout, readTimeout, filters, proxy, credentials);
    }

    public static PumpoClientConfig from(ClientConfig config) {
        return new PumpoClientConfig(config.baseUri(),
                config.connectionTimeout(),
                config.readTimeout(),
                config.filter(),
                config.proxy(),
                config.credentials());
    }

    public boolean isIgnoreTls() {
        return ignoreTls;
    }

    public void setIgnoreTls(boolean ignoreTls) {
        this.ignoreTls = ignoreTls;
    }
}
