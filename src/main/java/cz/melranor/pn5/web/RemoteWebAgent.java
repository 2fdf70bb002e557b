/*
 * Drives a browser on a remote WebDriver server through a Selenide driver. initDriver builds a
 * RemoteWebDriver from a capability map and the server URL. Every element action goes through
 * getElement, which maps the Lookup to a Selenium By with translateLookup and waits until the
 * element is visible before clicking, typing or selecting options on it. Window maximizing, page
 * opening and refreshing go to the wrapped driver directly.
 */
package cz.melranor.pn5.web;

import com.codeborne.selenide.Condition;
import com.codeborne.selenide.SelenideDriver;
import com.codeborne.selenide.SelenideElement;
import com.codeborne.selenide.ex.ElementNotFound;

import cz.melranor.pn5.PumpoException;
import cz.melranor.pn5.Utils;
import cz.melranor.pn5.config.Config;
import cz.melranor.pn5.core.Lookup;
import cz.melranor.pn5.selenide.AbstractSelenideAgent;

import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Level;

import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.logging.LoggingPreferences;
import org.openqa.selenium.remote.LocalFileDetector;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class represents Remote Web Agent
 * <p>
 * The agent which is able to run tests on remote web drivers. Such an agent should be used only indirectly via
 * {@link WebApplicationExtension} and related components.
 * <p>
 */
public class RemoteWebAgent extends AbstractSelenideAgent implements WebAgent {

    private static final Logger LOG = LoggerFactory.getLogger(RemoteWebAgent.class);

    /**
     * Wraps an already created Selenide driver instead of building one from capabilities, and is
     * visible only within the package.
     */
    RemoteWebAgent(SelenideDriver selenideDriver) {
        super(selenideDriver);
    }

    /**
     * Constructor
     * <p>
     * Agent which is able to run tests on remote web drivers. Such an agent should be used only indirectly via
     * {@link WebApplicationExtension} and related components.
     *
     * @param capabilities Capabilities (properties) of the remote driver
     * @param farmUrl URL to the remote driver farm which can generate a new remote WebDriver for the current run
     * @param config Accessor to the pn5 configuration
     */
    public RemoteWebAgent(Map<String, Object> capabilities, String farmUrl, Config config) {
        super(capabilities, farmUrl, config);
    }

    @Override
    protected RemoteWebDriver initDriver(Map<String, Object> capabilities, String farmUrl, Config config) {
        // Wraps the map in MutableCapabilities so Chrome logging preferences can be added before
        // the session is requested.
        MutableCapabilities mutableCapabilities = new MutableCapabilities(capabilities);
        addLoggingPreferences(mutableCapabilities);
        try {
            RemoteWebDriver driver = new RemoteWebDriver(URI.create(farmUrl).toURL(), mutableCapabilities, false);
            // LocalFileDetector makes file paths typed into file inputs get uploaded from this
            // machine to the remote node.
            driver.setFileDetector(new LocalFileDetector());
            return driver;
        } catch (Throwable e) {
            // Any failure, from a malformed farm URL to a refused session, surfaces as
            // IllegalStateException with the cause kept.
            throw new IllegalStateException("Cannot create Remote Web Driver", e);
        }
    }

    private void addLoggingPreferences(MutableCapabilities capabilities) {
        // Applies only to Chrome, and only when goog:loggingPrefs is not already set, so a value
        // the caller supplied is never overwritten. It then enables the performance and browser
        // logs at every level.
        if ("chrome".equals(capabilities.getCapability("browserName")) && capabilities.getCapability("goog:loggingPrefs") == null) {
            LoggingPreferences logPrefs = new LoggingPreferences();
            logPrefs.enable("performance", Level.ALL);
            logPrefs.enable("browser", Level.ALL);
            capabilities.setCapability("goog:loggingPrefs", logPrefs);
        }
    }

    @Override
    public void maximizeWindow() {
        // The maximize call is passed through runWithSelenideLog with the labels "pn5 action" and
        // "maximizeWindow".
        runWithSelenideLog("pn5 action", "maximizeWindow", driver -> driver.getWebDriver().manage().window().maximize());
    }

    @Override
    public void sendKeys(String selector, Lookup type, String keysToSend, int timeout) {
        SelenideElement element = getElement(selector, type, timeout);
        // Focus is judged by comparing the element with the browser's active element. If they
        // differ, a warning is logged and the element is clicked first so the keys land in it.
        if (!element.equals(selenideDriver.switchTo().activeElement())) {
            LOG.warn("The input is not in focus. When using @SendKeys annotation, make sure to focus on the input field first. The agent will first click on the element now.");
            element.click();
        }
        element.sendKeys(keysToSend);
    }

    @Override
    public void refreshPage() {
        // Refresh goes straight through the WebDriver navigation API, without looking up or
        // waiting for any element.
        getDriver().navigate().refresh();
    }

    @Override
    public void setValue(String selector, Lookup type, String value, int timeout, boolean byTyping) {
        SelenideElement element = getElement(selector, type, timeout);
        // Scrolls so the element's top lines up with the top of the viewport before any input.
        element.scrollIntoView(true);
        // Without byTyping, Selenide sets the value in one step. With byTyping, the field is
        // emptied three ways (clear, Ctrl+A then Delete, and an empty setValue), with a 200 ms
        // pause after each, 600 ms in all, and the text is then sent with sendKeys.
        if (!byTyping) {
            element.setValue(value);
        } else {
            try {
                element.clear();
                TimeUnit.MILLISECONDS.sleep(200);
                element.sendKeys(Keys.chord(Keys.CONTROL, "a"));
                element.sendKeys(Keys.DELETE);
                TimeUnit.MILLISECONDS.sleep(200);
                element.setValue("");
                TimeUnit.MILLISECONDS.sleep(200);
            } catch (InterruptedException ex) {
                // An interrupted pause aborts the edit and is wrapped in PumpoException.
                throw new PumpoException("Error trying to set value on element:", ex);
            }
            element.sendKeys(value);
        }
    }

    @Override
    public void selectOption(String selector, Lookup type, int timeout, int... indexes) {
        SelenideElement element = getElement(selector, type, timeout);
        // Selenide takes the first index on its own and the rest as varargs, so {2, 4, 5} becomes
        // selectOption(2, {4, 5}). At least one index is required, since indexes[0] is always
        // read.
        if (indexes.length == 1) {
            element.selectOption(indexes[0]);
        } else {
            element.selectOption(indexes[0], Arrays.copyOfRange(indexes, 1, indexes.length));
        }
    }

    @Override
    public void selectOption(String selector, Lookup type, int timeout, String... texts) {
        SelenideElement element = getElement(selector, type, timeout);
        // Uses the same split as the index variant: the first text is passed alone and the
        // remaining texts as an array.
        if (texts.length == 1) {
            element.selectOption(texts[0]);
        } else {
            element.selectOption(texts[0], Arrays.copyOfRange(texts, 1, texts.length));
        }
    }

    @Override
    public void selectOptionByValue(String selector, Lookup type, int timeout, String... values) {
        SelenideElement element = getElement(selector, type, timeout);
        // Uses the same first-and-rest split, matching options by their value attribute.
        if (values.length == 1) {
            element.selectOptionByValue(values[0]);
        } else {
            element.selectOptionByValue(values[0], Arrays.copyOfRange(values, 1, values.length));
        }
    }

    @Override
    public void open(String relativeOrAbsoluteUrl) {
        selenideDriver.open(relativeOrAbsoluteUrl);
    }

    @Override
    public WebDriver getDriver() {
        return selenideDriver.getWebDriver();
    }

    @Override
    public SelenideElement getElement(String selector, Lookup type, int timeout) {
        try {
            // The selector is turned into a By by translateLookup, then Selenide waits up to
            // timeout seconds for the element to become visible.
            return selenideDriver.$(translateLookup(type).apply(selector))
                    .shouldBe(Condition.visible, Duration.ofSeconds(timeout));
        } catch (ElementNotFound e) {
            // Selenide's ElementNotFound is rethrown as Selenium's NoSuchElementException with its
            // message and cause, so callers see a single exception type for a missing element.
            throw new NoSuchElementException(e.getMessage(), e);
        }
    }

    public String getReportsFolder() {
        return selenideDriver.config().reportsFolder();
    }

    public boolean isReportsFolderEnabled() {
        // True only when Selenide is configured to save both screenshots and page source.
        return selenideDriver.config().screenshots() && selenideDriver.config().savePageSource();
    }

    @Override
    public Function<String, By> translateLookup(Lookup lookup) {
        // The lookup is first resolved against the remote session's capabilities. The cast
        // requires the wrapped driver to be a RemoteWebDriver.
        lookup = Utils.getDefaultLookupValue(((RemoteWebDriver) selenideDriver.getWebDriver()).getCapabilities(), lookup);
        switch (lookup) {
            case NAME:
                return By::name;
            case XPATH:
                return By::xpath;
            case CLASS_NAME:
                return By::className;
            case ID:
            // DEFAULT falls through to ID, so a lookup that is still DEFAULT after resolution
            // locates the element by id.
            case DEFAULT:
                return By::id;
            default:
                // Any other Lookup value is rejected for web use.
                throw new UnsupportedOperationException(String.format("We do not support Lookup '%s' for web applications", lookup.name()));
        }
    }
}
