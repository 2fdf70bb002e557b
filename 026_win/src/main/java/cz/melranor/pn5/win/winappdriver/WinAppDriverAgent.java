/*
 * Drives a Windows application through a remote driver session built in the constructor, and
 * implements the agent's lookup, click, wait, clipboard and screenshot operations on top of it.
 * Every lookup turns the Lookup into an XPath By through translateLookup and polls once per second
 * against the one shared driver. The driver's command executor is extended with an extra clipboard
 * command, so getClipboard can reach an endpoint the stock driver has no method for. Several
 * interface operations throw UnsupportedOperationException instead of acting.
 */
package cz.melranor.pn5.win.winappdriver;

import cz.melranor.pn5.PumpoException;
import cz.melranor.pn5.core.Lookup;
import cz.melranor.pn5.core.util.FeatureMapUtils;
import cz.melranor.pn5.core.util.TestUtils;
import cz.melranor.pn5.win.WindowsAgent;
import cz.melranor.pn5.win.actions.ClickAt;
import cz.melranor.pn5.win.coordinates.Coordinates;

import io.appium.java_client.AppiumFluentWait;
import io.appium.java_client.windows.WindowsDriver;

import java.net.MalformedURLException;
import java.net.URI;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.SessionNotCreatedException;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.remote.CommandInfo;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.HttpCommandExecutor;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.http.HttpMethod;
import org.openqa.selenium.support.ui.FluentWait;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WinAppDriverAgent implements WindowsAgent {

    private static final Logger LOG = LoggerFactory.getLogger(WinAppDriverAgent.class);

    /**
     * Timeout in seconds for getSize and for the first, measuring lookup in clickAt.
     */
    public static final int DEFAULT_LOOKUP_TIMEOUT = 10;

    /**
     * Created once in the constructor and used by every operation and wait.
     */
    private final WindowsDriver driver;

    private static final String CLIPBOARD_COMMAND = "clipboard";

    /**
     * Maps a command name to an HTTP route for the executor. This lets
     * driver.execute(CLIPBOARD_COMMAND) become a GET on the clipboard path, with :sessionId filled
     * in from the current session.
     */
    private static final Map<String, CommandInfo> ADDITIONAL_COMMANDS = new HashMap<String, CommandInfo>() {
        {
            put(CLIPBOARD_COMMAND, new CommandInfo("/session/:sessionId/clipboard", HttpMethod.GET));
        }
    };

    public WinAppDriverAgent(Map<String, Object> capabilities, String farmUrl) {

        // initDriver runs from the constructor, so an override runs before any subclass field
        // initialisers.
        this.driver = initDriver(capabilities, farmUrl);
    }

    /**
     * Retries only when the server refuses to create a session. With the default of 2 retries, the
     * first failure leaves 1, the second leaves 0 and the third throws, so there are at most 3
     * attempts with a one-second sleep after each failure. A malformed URL is not retried.
     */
    protected WindowsDriver initDriver(Map<String, Object> capabilities, String farmUrl) {

        // The count comes from the pn5:retry-session entry. That entry also travels to the server
        // inside the capabilities built below.
        final int retries = FeatureMapUtils.getInt(capabilities, "pn5:retry-session", 2);

        LOG.info("Will try to initialize WindowsDriver with {} retries", retries);

        DesiredCapabilities desiredCapabilities = new DesiredCapabilities(capabilities);

        int triesRemaining = retries;

        while (true) {
            try {
                // Builds a fresh executor on each attempt, carrying the extra commands.
                final HttpCommandExecutor executor = new HttpCommandExecutor(getAdditionalCommands(), URI.create(farmUrl).toURL());
                return new WindowsDriver(executor, desiredCapabilities);
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            } catch (SessionNotCreatedException e) {
                if (triesRemaining <= 0) {
                    throw new IllegalStateException("Failed to initialize WindowsDriver", e);
                }

                triesRemaining--;
                LOG.warn("Failed to initialize WindowsDriver, attempts left: {}", triesRemaining);
            }

            // Reached only after a refused session; success returns and other errors throw.
            TestUtils.threadSleep(1000L);
        }
    }

    /**
     * Override hook for the command map used on each attempt.
     */
    protected Map<String, CommandInfo> getAdditionalCommands() { return ADDITIONAL_COMMANDS; }

    @Override
    public WindowsDriver getDriver() {
        return this.driver;
    }

    @Override
    public String getClipboard() {
        // The response value is cast to a map that carries either an error entry or a clipboard
        // entry.
        final Response response = driver.execute(CLIPBOARD_COMMAND);

        final Map<String, String> responseMap = (Map<String, String>) response.getValue();

        if (responseMap.get("error") != null) {
            LOG.error("Clipboard request returned error: {}", response);
            throw new PumpoException(String.format("Error while getting clipboard from remote driver: %s", response));
        }

        // Returns null if the map has no clipboard entry.
        return responseMap.get("clipboard");
    }

    @Override
    public Dimension getSize(String value, Lookup by) {
        return find(value, by, DEFAULT_LOOKUP_TIMEOUT).getSize();
    }

    @Override
    public void clickAt(String value, Lookup by, Coordinates coordinates, int timeout) {
        clickAt(value, by, coordinates, ClickAt.Corner.TOPLEFT, timeout);
    }

    @Override
    public void clickAt(String value, Lookup by, Coordinates coordinates, ClickAt.Corner relativeTo, int timeout) {
        // This lookup only measures the element. The click below looks it up again with the
        // caller's timeout.
        final WebElement webElement = find(value, by, DEFAULT_LOOKUP_TIMEOUT);

        final Dimension size = webElement.getSize();

        int dx = coordinates.dx;
        int dy = coordinates.dy;

        // Moves the offset's origin from the top-left to the chosen corner, so TOPLEFT needs no
        // case. For example, a 200x50 element with BOTTOMRIGHT, dx -10 and dy -5 gives 190, 45.
        switch (relativeTo) {
            case BOTTOMLEFT:
                dy += size.height;
                break;
            case BOTTOMRIGHT:
                dx += size.width;
                dy += size.height;
                break;
            case TOPRIGHT:
                dx += size.width;
                break;
        }

        // Moves to the element by the computed offset, pauses 500 ms, then clicks at the pointer.
        new Actions(driver)
            .moveToElement(find(value, by, timeout), dx, dy)
            .pause(Duration.ofMillis(500))
            .click()
            .perform();
    }

    @Override
    public WebElement find(String value, Lookup by, int timeoutSeconds) {
        return find(driver, value, by, timeoutSeconds);
    }

    @Override
    public Optional<WebElement> tryToFind(String value, Lookup by, Duration timeout) {
        return tryToFind(driver, value, by, timeout);
    }

    @Override
    public Optional<WebElement> tryToFind(String value, Lookup by, int timeoutSeconds) {
        return tryToFind(driver, value, by, Duration.ofSeconds(timeoutSeconds));
    }

    @Override
    public Optional<WebElement> tryToFind(SearchContext context, String value, Lookup by, Duration timeout) {
        // Unlike find, this ignores only NoSuchElementException, so other lookup errors propagate.
        // A timeout becomes an empty Optional rather than an exception.
        FluentWait<WindowsDriver> wait = new AppiumFluentWait<>(driver)
            .withTimeout(timeout)
            .pollingEvery(Duration.ofSeconds(1))
            .ignoring(NoSuchElementException.class);

        // Built once before polling, so an unsupported Lookup throws at once.
        By byLocator = translateLookup(by).apply(value);

        try {
            return Optional.of(wait.until((WindowsDriver d) -> context.findElement(byLocator)));
        } catch (TimeoutException ignored) {
            return Optional.empty();
        }
    }

    @Override
    public WebElement find(SearchContext context, String value, Lookup by, int timeoutSeconds) {
        // Checked up front because polling would otherwise swallow the failure.
        if (context == null) {
            throw new IllegalArgumentException("Cannot lookup element: SearchContext is null");
        }

        // Ignores every exception while polling once a second. When the timeout passes, until
        // throws TimeoutException.
        FluentWait<WebDriver> wait = new FluentWait<>(driver)
            .withTimeout(Duration.ofSeconds(timeoutSeconds))
            .pollingEvery(Duration.ofSeconds(1))
            .ignoring(Exception.class);

        // The locator is rebuilt on each poll inside the lambda, so an unsupported Lookup is
        // swallowed like other errors and shows up only as a timeout.
        return wait.until((WebDriver d) -> context.findElement(translateLookup(by).apply(value)));
    }

    @Override
    public void click(String value, Lookup by, int timeout, boolean tryCoordinates) {
        find(value, by, timeout).click();
    }

    @Override
    public void doubleClick(String value, Lookup by, int timeout, boolean tryCoordinates) {
        // Two separate lookups and clicks, each with the full timeout.
        click(value, by, timeout, false);
        click(value, by, timeout, false);
    }

    @Override
    public void click(SearchContext context, String value, Lookup by, int timeout, boolean tryCoordinates) {
        find(context, value, by, timeout).click();
    }

    public void scrollIntoView(String value, Lookup by, int timeout) {
        throw new UnsupportedOperationException("This agent does not support scrollIntoView() method");
    }

    public void maximizeWindow() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void sendKeys(String value, Lookup by, String keysToSend, int timeout) {
        find(value, by, timeout).sendKeys(keysToSend);
    }

    public void refreshPage() {
        throw new UnsupportedOperationException("This agent does not support refreshPage() method");
    }

    public void setValue(String value, Lookup by, String valueToSet, int timeout, boolean isLazy) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getText(String value, Lookup by, int timeout) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getAttribute(String value, Lookup by, String attr, int timeout) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void wait(String value, Lookup by, int timeout) {
        // Returns once the element is found, or throws TimeoutException from find.
        find(value, by, timeout);
    }

    @Override
    public void wait(Duration timeout, Function<? super WindowsAgent, Boolean> until) {
        // Applies the predicate to this agent once a second. A false result or any exception keeps
        // it polling until the timeout.
        FluentWait<WebDriver> wait = new FluentWait<>(driver)
            .withTimeout(timeout)
            .pollingEvery(Duration.ofSeconds(1))
            .ignoring(Exception.class);

        // Returns when the predicate yields true.
        wait.until((WebDriver d) -> until.apply(this));
    }

    @Override
    public boolean isPresent(String value, Lookup by) {
        try {
            // Single immediate lookup; if the element is absent, the NoSuchElementException it
            // throws becomes false.
            driver.findElement(translateLookup(by).apply(value));
            // A one-second polled lookup follows; its TimeoutException is not caught here.
            wait(value, by, 1);
            return true;
        } catch (NoSuchElementException ex) {
            return false;
        }
    }

    @Override
    public boolean notPresent(String value, Lookup by) {
        return !isPresent(value, by);
    }

    @Override
    public boolean gone(String value, Lookup by) {
        // Same check as notPresent, with no waiting for the element to disappear.
        return notPresent(value, by);
    }

    @Override
    public byte[] takeScreenshot() {
        return takeScreenshot(driver);
    }

    private byte[] takeScreenshot(TakesScreenshot takesScreenshot) {
        // Raw image bytes of the whole session screen.
        return takesScreenshot.getScreenshotAs(OutputType.BYTES);
    }

    @Override
    public byte[] takeScreenshot(String value, Lookup by) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    /**
     * Maps DEFAULT and XPATH to By.xpath. Every other Lookup throws UnsupportedOperationException
     * naming the constant.
     */
    Function<String, By> translateLookup(Lookup by) {
        switch (by) {
            case DEFAULT:
            case XPATH:
                return By::xpath;
            default:
                throw new UnsupportedOperationException(
                    String.format("We do not support Lookup '%s' for windows applications", by.name())
                );
        }
    }
}
