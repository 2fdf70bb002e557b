/*
 * Android implementation of the mobile agent: it owns one AndroidDriver connected to a remote
 * Appium server and performs element actions on it. Each action waits for its element through
 * waitTillDisplayed. That method polls with a UiAutomator selector built by translateLookup from
 * the lookup kind and the selector text. Window, page and scroll operations with no mobile
 * counterpart throw UnsupportedOperationException.
 */
package cz.melranor.pn5.mobile.android;

import cz.melranor.pn5.core.Lookup;
import cz.melranor.pn5.mobile.MobileAgent;
import cz.melranor.pn5.mobile.android.uiautomator.Select;

import io.appium.java_client.AppiumBy;
import io.appium.java_client.AppiumDriver;
import io.appium.java_client.AppiumFluentWait;
import io.appium.java_client.android.AndroidDriver;

import java.net.MalformedURLException;
import java.net.URI;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.openqa.selenium.NotFoundException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.DesiredCapabilities;

public class AndroidAgent implements MobileAgent {

    /**
     * Seconds; used by click and sendKeys when the caller passes zero or a negative timeout.
     */
    public static final int DEFAULT_LOOKUP_TIMEOUT = 5;

    private final AndroidDriver driver;

    /**
     * URI.create rejects malformed syntax with IllegalArgumentException. A URI that cannot become
     * a URL is rethrown as IllegalStateException, so the constructor declares no checked
     * exception. Creating the driver opens the remote session here.
     */
    public AndroidAgent(Map<String, Object> capabilities, String farmUrl) {
        try {
            driver = new AndroidDriver(URI.create(farmUrl).toURL(), new DesiredCapabilities(capabilities));
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public AppiumDriver getDriver() {
        return driver;
    }

    /**
     * getText, getAttribute, wait and setValue pass the timeout through unchanged, without the
     * default fallback.
     */
    public String getText(String selector, Lookup lookup, int timeout) {
        return waitTillDisplayed(selector, lookup, timeout).getText();
    }

    public String getAttribute(String selector, Lookup lookup, String attributeName, int timeout) {
        return waitTillDisplayed(selector, lookup, timeout).getAttribute(attributeName);
    }

    @Override
    public void wait(String value, Lookup lookup, int timeout) {
        waitTillDisplayed(value, lookup, timeout);
    }

    @Override
    public void setValue(String value, Lookup lookup, String newValue, int timeout, boolean monitorForMasking) {
        waitTillDisplayed(value, lookup, timeout).sendKeys(newValue);
    }
    
    @Override
    public void click(String value, Lookup lookup, int timeout, boolean doMouseFallback) {
        // Example: a timeout of 0 becomes 5 seconds, while 10 stays 10.
        int lookupTimeout = timeout > 0 ? timeout : DEFAULT_LOOKUP_TIMEOUT;
        waitTillDisplayed(value, lookup, lookupTimeout).click();
    }
    
    /**
     * Two separate taps, each with its own wait and the same timeout rule.
     */
    public void doubleClick(String value, Lookup lookup, int timeout, boolean doMouseFallback) {
        click(value, lookup, timeout, false);
        click(value, lookup, timeout, false);
    }

    /**
     * Not supported on Android
     */
    public void scrollIntoView(String value, Lookup lookup, int timeout) {
        throw new UnsupportedOperationException("This agent does not support scrollIntoView() method");
    }
    
    /**
     * Not supported on Android
     */
    public void maximizeWindow() {
        throw new UnsupportedOperationException("This agent does not support maximizeWindow() method");
    }
    
    @Override
    public void sendKeys(String value, Lookup lookup, String keysToSend, int timeout) {
        int lookupTimeout = timeout > 0 ? timeout : DEFAULT_LOOKUP_TIMEOUT;
        waitTillDisplayed(value, lookup, lookupTimeout).sendKeys(keysToSend);
    }
    
    /**
     * Not supported on Android
     */
    public void refreshPage() {
        throw new UnsupportedOperationException("This agent does not support refreshPage() method");
    }

    /**
     * Each poll builds a fresh selector, so XPath lookups are resolved again every time. A found
     * but hidden element maps to null, which keeps the wait polling.
     */
    private WebElement waitTillDisplayed(String value,
                                         Lookup lookup,
                                         int timeout
    ) {
        return waitUntil(timeout,
                srcDriver -> Optional.ofNullable(
                        srcDriver.findElement(new AppiumBy.ByAndroidUIAutomator(
                                translateLookup(
                                        lookup,
                                        driver
                                ).apply(value)
                                .build()
                        ))
                ).filter(WebElement::isDisplayed).orElse(null)
        );
    }

    /**
     * Polls every 200 ms for up to timeout seconds. NotFoundException, which covers missing
     * elements, is ignored, so a miss is retried. A timeout of 5 allows about 25 polls before the
     * wait fails.
     */
    private WebElement waitUntil(
            int timeout,
            Function<AndroidDriver, WebElement> eval
    ) {
        return (WebElement) new AppiumFluentWait(driver)
                .pollingEvery(Duration.ofMillis(200))
                .ignoring(NotFoundException.class)
                .withTimeout(Duration.ofSeconds(timeout))
                .until(eval);
    }

    /**
     * Maps each lookup kind to a builder from selector text to a UiAutomator selector; ID and
     * DEFAULT both match by resource id. Kinds not listed throw on the first poll, and the wait
     * does not ignore that exception.
     */
    private Function<String, Select> translateLookup(
            Lookup lookup,
            AndroidDriver androidDriver
    ) {
        switch (lookup) {
            case DEFAULT:
            case ID:
                return value -> new Select().resourceId(value);
            case TEXT:
                return value -> new Select().text(value);
            // XPath is not handed to UiAutomator. The element is first found by XPath without
            // waiting, and its resource id becomes a resourceId selector. A miss throws inside the
            // poll and is retried.
            case XPATH:
                return value -> {
                    String idFromXpath = androidDriver.findElement(AppiumBy
                            .xpath(value)).getAttribute("resourceId");
                    return new Select().resourceId(idFromXpath);
                };
            // The value is taken as a complete UiAutomator command and passed to the Select
            // constructor as it stands.
            case AUTOMATOR_COMMAND:
                return Select::new;
            case CLASS_NAME:
                return value -> new Select().className(value);
            case DESCRIPTION:
                return value -> new Select().description(value);
            default:
                throw new UnsupportedOperationException(String.format(
                        "We do not support Lookup '%s' for android applications",
                        lookup.name()
                ));
        }
    }
}
