/*
 * Declares the element-level operations a browser-driving agent offers on top of its driver, with
 * default methods that route short overloads into a few core calls. Lookup strategies become
 * Selenium locators through translateLookup, which find and isPresent depend on and which throws
 * unless an implementation overrides it. find retries about once per second until a deadline,
 * tryToFind reports absence as an empty Optional, isPresent checks once without retrying, and a
 * generic wait polls a predicate against this agent. Overloads without a timeout use 10 seconds,
 * and those without a lookup use Lookup.DEFAULT.
 */
package cz.melranor.pn5.core.webdriver;

import cz.melranor.pn5.core.Lookup;
import cz.melranor.pn5.core.util.TestUtils;

import java.io.File;
import java.time.Duration;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.FluentWait;

public interface InteractiveRemoteDriverAgent extends RemoteDriverAgent {
    String getText(String text, Lookup lookup, int timeout);

    String getUrl();

    String getAttribute(String text, Lookup lookup, String attribute, int timeout);

    void wait(String text, Lookup lookup, int timeout);

    void setValue(String text, Lookup lookup, String value, int timeout, boolean byTyping);

    Dimension getSize(String text, Lookup lookup);

    void scrollIntoView(String text, Lookup lookup, int timeout);

    void sendKeys(String text, Lookup lookup, String keys, int timeout);

    /**
     * Throws by default, so only agents that override it can download files.
     */
    default File clickAndDownload(String text, Lookup lookup, int timeout) {
        throw new UnsupportedOperationException("This agent does not support clickAndDownload(String text, Lookup lookup, int timeout) method");
    }

    void doubleClick(String text, Lookup lookup, int timeout, boolean waitUntilClickable);

    default void click(String text, Lookup lookup, int timeout, boolean waitUntilClickable) {
        throw new UnsupportedOperationException("This agent does not support click(String text, Lookup lookup, int timeout, boolean waitUntilClickable) method");
    }

    default Function<String, By> translateLookup(Lookup lookup) {
        throw new UnsupportedOperationException("This agent does not support translateLookup(Lookup lookup) method");
    }

    default WebElement find(SearchContext context, String selector, Lookup lookup, int timeout) {
        if (context == null) {
            throw new IllegalArgumentException("Cannot lookup element: SearchContext is null");
        }
        long startTime = System.currentTimeMillis();
        // The timeout is in seconds and is turned into an absolute millisecond deadline: a timeout
        // of 3 started at time t gives t + 3000, while 0 allows exactly one attempt before the
        // miss is rethrown.
        long deadline = startTime + timeout * 1000L;
        do {
            long iterationStartTime = System.currentTimeMillis();
            try {
                // translateLookup runs on every attempt; its UnsupportedOperationException is not
                // caught here and escapes at once.
                return context.findElement(translateLookup(lookup).apply(selector));
            } catch (NoSuchElementException e) {
                // The check uses the time the attempt started, so an attempt that begins just
                // before the deadline is still made even if it ends after it.
                if (iterationStartTime >= deadline) {
                    throw e;
                }
                // Pads each attempt to a one-second slot: if findElement failed after 300 ms the
                // loop sleeps 700 ms, and if it took longer than a second the next attempt starts
                // immediately.
                long timeToSleep = (iterationStartTime + 1000) - System.currentTimeMillis();
                if (timeToSleep > 0) {
                    TestUtils.threadSleep(timeToSleep);
                }
            }
        } while (true);
    }

    default WebElement find(String selector, Lookup lookup, int timeout) {
        return find(getDriver(), selector, lookup, timeout);
    }

    default WebElement find(String selector, Lookup lookup) {
        return find(getDriver(), selector, lookup, 10);
    }

    default WebElement find(String selector) {
        return find(getDriver(), selector, Lookup.DEFAULT, 10);
    }

    /**
     * These short overloads pass waitUntilClickable as false and reach the four-argument click,
     * which throws unless overridden.
     */
    default void click(String text, Lookup lookup, int timeout) {
        click(text, lookup, timeout, false);
    }

    default void click(String text, Lookup lookup) {
        click(text, lookup, 10, false);
    }

    default void click(String text) {
        click(text, Lookup.DEFAULT, 10, false);
    }

    default void sendKeys(String text, Lookup lookup, String keys) {
        sendKeys(text, lookup, keys, 10);
    }

    default void sendKeys(String text, String keys) {
        sendKeys(text, Lookup.DEFAULT, keys, 10);
    }

    Optional<WebElement> tryToFind(SearchContext context, String selector, Lookup lookup, Duration timeout);

    default Optional<WebElement> tryToFind(String selector, Lookup lookup, Duration timeout) {
        return tryToFind(getDriver(), selector, lookup, timeout);
    }

    default Optional<WebElement> tryToFind(String selector, Lookup lookup, int timeoutInSeconds) {
        return tryToFind(getDriver(), selector, lookup, Duration.ofSeconds(timeoutInSeconds));
    }

    default Optional<WebElement> tryToFind(String selector, Lookup lookup) {
        return tryToFind(getDriver(), selector, lookup, Duration.ofSeconds(10));
    }

    default Optional<WebElement> tryToFind(String selector) {
        return tryToFind(getDriver(), selector, Lookup.DEFAULT, Duration.ofSeconds(10));
    }

    default boolean isPresent(String text, Lookup lookup) {
        try {
            // A single immediate lookup with no retry; if the wait below throws
            // NoSuchElementException the result is also false, while any other exception
            // propagates.
            getDriver().findElement(translateLookup(lookup).apply(text));
            wait(text, lookup, 1);
            return true;
        } catch (NoSuchElementException ex) {
            return false;
        }
    }

    default boolean isPresent(String text) {
        return isPresent(text, Lookup.DEFAULT);
    }

    default boolean notPresent(String text, Lookup lookup) {
        return !isPresent(text, lookup);
    }

    /**
     * Same result as notPresent at this instant; it does not wait for the element to disappear.
     */
    default boolean gone(String text, Lookup lookup) {
        return notPresent(text, lookup);
    }

    default void wait(Duration timeout, Predicate<? super InteractiveRemoteDriverAgent> until) {
        // Polls once per second and ignores every Exception, so a predicate that throws counts as
        // not yet true; when the timeout passes FluentWait throws instead of returning. The
        // predicate is given this agent, not the driver.
        FluentWait<WebDriver> wait = new FluentWait(getDriver())
                .withTimeout(timeout)
                .pollingEvery(Duration.ofSeconds(1))
                .ignoring(Exception.class);
        wait.until(webDriver -> until.test(this));
    }

    default byte[] takeScreenshot() {
        // Casts the driver, so a driver that does not implement TakesScreenshot fails with
        // ClassCastException.
        return takeScreenshot((TakesScreenshot) getDriver());
    }

    default byte[] takeScreenshot(TakesScreenshot screenshotContext) {
        return screenshotContext.getScreenshotAs(OutputType.BYTES);
    }

    default byte[] takeScreenshot(String selector, Lookup lookup) {
        // Element-level screenshots are unsupported unless an implementation overrides this.
        throw new UnsupportedOperationException("This agent does not support takeScreenshot(String selector, Lookup type) method");
    }
}
