/*
 * Drives a browser through Selenide to fulfil the WebAgent contract. Each element action turns the
 * selector into a Selenium By according to the Lookup, waits up to the given number of seconds for
 * the element to be visible, and then clicks, types, selects, scrolls or reads it. The public
 * constructor opens a RemoteWebDriver at the farm URL and wraps it in a SelenideDriver that writes
 * reports to target/reports. The package-private constructor takes an existing driver instead.
 * Click and double-click retry invalid-state errors until a deadline counted from the start of the
 * call, so the visibility wait and the retries share one timeout.
 */
package cz.melranor.pn5.web.selenide;

import com.codeborne.selenide.Condition;
import com.codeborne.selenide.SelenideConfig;
import com.codeborne.selenide.SelenideDriver;
import com.codeborne.selenide.SelenideElement;
import com.codeborne.selenide.ex.InvalidStateException;

import cz.melranor.pn5.core.Lookup;
import cz.melranor.pn5.web.WebAgent;

import java.net.URI;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.openqa.selenium.By;
import org.openqa.selenium.InvalidElementStateException;
import org.openqa.selenium.Keys;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.LocalFileDetector;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelenideAgent implements WebAgent {

    /**
     * The one browser session behind every method of this agent.
     */
    private final SelenideDriver selenide;

    private static final Logger LOG = LoggerFactory.getLogger(SelenideAgent.class);

    SelenideAgent(SelenideDriver selenide) {
        this.selenide = selenide;
    }

    public SelenideAgent(Map<String, Object> capabilities, String farmUrl) {
        this.selenide = new SelenideDriver(new SelenideConfig().reportsFolder("target/reports"),
                initDriver(capabilities, farmUrl), null);
    }

    /**
     * Any failure is wrapped in IllegalStateException, including a malformed farm URL rejected by
     * URI.create or toURL.
     */
    protected WebDriver initDriver(Map<String, Object> capabilities, String farmUrl) {

        try {
            RemoteWebDriver driver = new RemoteWebDriver(URI.create(farmUrl).toURL(), new DesiredCapabilities(capabilities));
            // lets the remote browser receive files from the local file system.
            driver.setFileDetector(new LocalFileDetector());
            return driver;
        } catch (Throwable e) {
            throw new IllegalStateException("Cannot create Remote Web Driver", e);
        }
    }

    @Override
    public void click(String selector, Lookup type, int timeout, boolean tryCoordinates) {
        long startTime = System.currentTimeMillis();
        // The deadline is set before the visibility wait and is computed in long, so large
        // timeouts cannot overflow int. Example: timeout 30 at start 1000 gives endTime 31000; if
        // the element takes 20 s to appear, only about 10 s remain for click retries.
        long endTime = startTime + (timeout * 1_000L);
        SelenideElement element = getElement(selector, type, timeout);
        tryClickUntilTimeout(element, endTime, tryCoordinates);
    }

    private void tryClickUntilTimeout(SelenideElement element, long endTime, boolean tryCoordinates) {
        // The loop ends only on a successful click, on the coordinate fallback, or on a rethrow.
        // Exceptions other than the two invalid-state types escape on the first attempt.
        while (true) {
            try {
                element.click();
                return;
                // invalid state exception is thrown by selenide. invalid element state by Selenium.
            } catch (InvalidElementStateException | InvalidStateException e) {
                // After the deadline, the coordinate fallback clicks through Actions at the
                // element's center. Without the fallback, the last exception is rethrown.
                if (endTime <= System.currentTimeMillis()) {
                    if (tryCoordinates) {
                        Actions actions = new Actions(selenide.getWebDriver());
                        actions.moveToElement(element).click().perform();
                        return;
                    } else {
                        throw e;
                    }
                } else {
                    try {
                        // Attempts are half a second apart, so 10 s of remaining budget allows
                        // about 20 further tries. Interruption is rethrown as an unchecked
                        // RuntimeException.
                        TimeUnit.MILLISECONDS.sleep(500);
                    } catch (InterruptedException e1) {
                        throw new RuntimeException(e1);
                    }
                }
            }
        }
    }

    @Override
    public void doubleClick(String selector, Lookup type, int timeout, boolean tryCoordinates) {
        long startTime = System.currentTimeMillis();
        long endTime = startTime + (timeout * 1_000L);
        SelenideElement element = getElement(selector, type, timeout);
        // Uses the same deadline arithmetic as click, so visibility waiting and retries again
        // share the timeout.
        tryDoubleClickUntilTimeout(element, endTime, tryCoordinates);
    }

    private void tryDoubleClickUntilTimeout(SelenideElement element, long endTime, boolean tryCoordinates) {
        while (true) {
            try {
                element.doubleClick();
                return;
                // invalid state exception is thrown by selenide. invalid element state by Selenium.
            } catch (InvalidElementStateException | InvalidStateException e) {
                // Follows the same rule as click: once the deadline has passed, the fallback
                // double-clicks the element's center through Actions; without the fallback, the
                // last exception is rethrown.
                if (endTime <= System.currentTimeMillis()) {
                    if (tryCoordinates) {
                        Actions actions = new Actions(selenide.getWebDriver());
                        actions.moveToElement(element).doubleClick().perform();
                        return;
                    } else {
                        throw e;
                    }
                } else {
                    try {
                        TimeUnit.MILLISECONDS.sleep(500);
                    } catch (InterruptedException e1) {
                        throw new RuntimeException(e1);
                    }
                }
            }
        }
    }

    @Override
    public void scrollIntoView(String selector, Lookup type, int timeoutSeconds) {
        SelenideElement element = getElement(selector, type, timeoutSeconds);
        // Passing true aligns the element's top edge with the top of the visible area.
        element.scrollIntoView(true);
    }

    @Override
    public void maximizeWindow() {
        getDriver().manage().window().maximize();
    }


    public void sendKeys(String selector, Lookup type, String keysToSend, int timeout) {
        SelenideElement element = getElement(selector, type, timeout);
        // The located element is compared with the browser's focused element. If they differ, it
        // is clicked first so the keys reach this input rather than whatever had focus.
        if (!element.equals(selenide.switchTo().activeElement())) {
            LOG.warn("The input is not in focus. When using @SendKeys annotation, make sure to focus on the input field first."
                    +
                    " The agent will first click on the element now.");
            element.click();
        }
        element.sendKeys(keysToSend);
    }

    @Override
    public void refreshPage() {
        getDriver().navigate().refresh();
    }

    public String getText(String selector, Lookup type, int timeout) {
        return getElement(selector, type, timeout).getText();
    }

    public String getAttribute(String selector, Lookup type, String attributeName, int timeout) {
        String returnValue = getElement(selector, type, timeout).getAttribute(attributeName);
        // A missing attribute comes back as null and is turned into an empty string, so callers
        // never receive null.
        return returnValue == null ? "" : returnValue;
    }

    public void setValue(String selector, Lookup type, String value, int timeout, boolean byTyping) {
        SelenideElement element = getElement(selector, type, timeout);
        // Scrolling first brings the field into view before any value is set or typed.
        element.scrollIntoView(true);
        // Without byTyping, Selenide's setValue replaces the content in one step. With byTyping,
        // the field is emptied three ways in turn and then the text is sent as keystrokes.
        if (!byTyping) {
            element.setValue(value);
        } else {
            try {
                // we need to clear field first - there might be some pre-filled values there and this is achieved by ctrl + a
                // + delete
                element.clear();
                // A 200 ms pause separates each clearing step from the next.
                TimeUnit.MILLISECONDS.sleep(200);
                element.sendKeys(Keys.chord(Keys.CONTROL, "a"));
                element.sendKeys(Keys.DELETE);
                TimeUnit.MILLISECONDS.sleep(200);
                element.setValue("");
                TimeUnit.MILLISECONDS.sleep(200);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }

            element.sendKeys(value);
        }
    }

    /**
     * Useful only for its wait: getElement fails if the element is not visible within
     * timeoutSeconds, and the element found is discarded.
     */
    public void wait(String selector, Lookup type, int timeoutSeconds) {
        getElement(selector, type, timeoutSeconds);
    }

    @Override
    public void selectOption(String selector, Lookup type, int timeout, int... indexes) {
        SelenideElement element = getElement(selector, type, timeout);
        element.selectOption(indexes);
    }

    @Override
    public void selectOption(String selector, Lookup type, int timeout, String... texts) {
        SelenideElement element = getElement(selector, type, timeout);
        element.selectOption(texts);
    }

    @Override
    public void selectOptionByValue(String selector, Lookup type, int timeout, String... values) {
        SelenideElement element = getElement(selector, type, timeout);
        element.selectOptionByValue(values);
    }

    @Override
    public byte[] takeScreenshot() {
        // The raw image bytes come from Selenium's TakesScreenshot, which the driver must
        // implement.
        return ((TakesScreenshot)getDriver()).getScreenshotAs(OutputType.BYTES);
    }

    @Override
    public void open(String relativeOrAbsoluteUrl) {
        // The URL is passed unchanged to Selenide, which opens absolute URLs as given and resolves
        // relative ones against its base URL.
        selenide.open(relativeOrAbsoluteUrl);
    }

    @Override
    public WebDriver getDriver() {
        return selenide.getWebDriver();
    }

    /**
     * Every element action goes through here. It throws if the element is not visible before
     * timeoutSeconds elapse, so no action ever runs on a hidden element.
     */
    private SelenideElement getElement(String selector, Lookup type, int timeoutSeconds) {
        return selenide.$(translateLookup(type).apply(selector))
                .shouldBe(Condition.visible, Duration.ofSeconds(timeoutSeconds));
    }

    /**
     * DEFAULT maps to id, the same as ID. Any other Lookup constant throws
     * UnsupportedOperationException naming that constant, and a null type fails at the switch.
     */
    Function<String, By> translateLookup(Lookup type) {
        return switch (type) {
            case ID -> By::id;
            case NAME -> By::name;
            case XPATH -> By::xpath;
            case DEFAULT -> By::id;   // by id is our default.
            default -> throw new UnsupportedOperationException(String.format(
                    "We do not support Lookup '%s' for web applications", type.name()));
        };
    }

}
