package cz.melranor.pn5.core.webdriver;

import cz.melranor.pn5.core.Lookup;

import io.appium.java_client.AppiumFluentWait;

import java.time.Duration;
import java.util.Optional;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.FluentWait;

/**
 * Base of the agents that look elements up through an Appium wait: every second until the
 * timeout, retrying only while the element is missing.
 */
public abstract class AppiumAgent implements InteractiveRemoteDriverAgent {

    @Override
    public Optional<WebElement> tryToFind(SearchContext context, String selector, Lookup lookup, Duration timeout) {
        FluentWait<WebDriver> wait = new AppiumFluentWait<>(getDriver())
                .withTimeout(timeout)
                .pollingEvery(Duration.ofSeconds(1))
                .ignoring(NoSuchElementException.class);
        // Translated once before waiting, so an unsupported Lookup throws at once.
        By by = translateLookup(lookup).apply(selector);
        try {
            return Optional.of(wait.until(driver -> context.findElement(by)));
        } catch (TimeoutException e) {
            return Optional.empty();
        }
    }

    @Override
    public void wait(String selector, Lookup lookup, int timeout) {
        find(selector, lookup, timeout);
    }
}
