package cz.melranor.pn5.mobile;

import com.codeborne.selenide.Condition;
import com.codeborne.selenide.ElementsCollection;
import com.codeborne.selenide.SelenideElement;
import com.codeborne.selenide.ex.ElementNotFound;

import cz.melranor.pn5.Utils;
import cz.melranor.pn5.config.Config;
import cz.melranor.pn5.core.Lookup;
import cz.melranor.pn5.mobile.android.uiautomator.Scroll;
import cz.melranor.pn5.mobile.android.uiautomator.Select;
import cz.melranor.pn5.selenide.AbstractSelenideAgent;

import io.appium.java_client.AppiumBy;
import io.appium.java_client.AppiumDriver;

import java.net.URI;
import java.time.Duration;
import java.util.Map;
import java.util.function.Function;

import org.openqa.selenium.By;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Class represents Remote Mobile Agent
 * <p>
 * The agent which runs tests on a remote Appium (Android) session. Such an agent should be used only indirectly via
 * {@link MobileApplicationExtension} and related components. Elements are looked up through UiAutomator selectors
 * (see {@link Select}), XPath excepted; a native screen runs no JavaScript, so scrolling goes through UiScrollable
 * and options are chosen by clicking them.
 */
public class RemoteMobileAgent extends AbstractSelenideAgent implements MobileAgent {

    /**
     * Swipes UiScrollable may make while scrolling an element into view (its own default).
     */
    public static final int MAX_SEARCH_SWIPES = 30;

    /**
     * Constructor
     *
     * @param capabilities Capabilities (properties) of the remote driver
     * @param farmUrl URL of the Appium server or farm which creates the session
     * @param config Accessor to the pn5 configuration
     */
    public RemoteMobileAgent(Map<String, Object> capabilities, String farmUrl, Config config) {
        super(capabilities, farmUrl, config);
    }

    @Override
    protected RemoteWebDriver initDriver(Map<String, Object> capabilities, String farmUrl, Config config) {
        // Any failure, including a malformed farmUrl, surfaces as an IllegalStateException with
        // the cause attached.
        try {
            return new AppiumDriver(URI.create(farmUrl).toURL(), new MutableCapabilities(capabilities));
        } catch (Throwable e) {
            throw new IllegalStateException("Cannot create Appium Driver", e);
        }
    }

    @Override
    public void setValue(String selector, Lookup type, String value, int timeout, boolean byTyping) {
        // Selenide clears the field and types the value, the only way into a native field, so
        // byTyping changes nothing here.
        getElement(selector, type, timeout).setValue(value);
    }

    @Override
    public void scrollIntoView(String selector, Lookup type, int timeout) {
        // The element is found by the UiScrollable command, which swipes the scrollable container
        // until the element is shown.
        Select item = toSelect(Utils.getDefaultLookupValue(getCapabilities(), type)).apply(selector);
        getElement(new Scroll(MAX_SEARCH_SWIPES).toItem(item), Lookup.AUTOMATOR_COMMAND, timeout);
    }

    /**
     * The options are the children of the element, clicked in the order given (0 is the first).
     */
    @Override
    public void selectOption(String selector, Lookup type, int timeout, int... indexes) {
        ElementsCollection options = getElement(selector, type, timeout).$$(By.xpath("./*"));
        for (int index : indexes) {
            options.get(index).click();
        }
    }

    /**
     * The options are the elements inside the element showing the given texts.
     */
    @Override
    public void selectOption(String selector, Lookup type, int timeout, String... texts) {
        SelenideElement element = getElement(selector, type, timeout);
        for (String text : texts) {
            element.$(AppiumBy.androidUIAutomator(new Select().text(text).build())).click();
        }
    }

    /**
     * A native option has no value: the options are the elements inside the element whose content
     * description is the given value.
     */
    @Override
    public void selectOptionByValue(String selector, Lookup type, int timeout, String... values) {
        SelenideElement element = getElement(selector, type, timeout);
        for (String value : values) {
            element.$(AppiumBy.androidUIAutomator(new Select().description(value).build())).click();
        }
    }

    @Override
    public WebDriver getDriver() {
        return selenideDriver.getWebDriver();
    }

    @Override
    public SelenideElement getElement(String selector, Lookup type, int timeout) {
        try {
            // The timeout is in seconds and the element must become visible within it. Selenide's
            // ElementNotFound is turned into Selenium's NoSuchElementException.
            return selenideDriver.$(translateLookup(type).apply(selector))
                    .shouldBe(Condition.visible, Duration.ofSeconds(timeout));
        } catch (ElementNotFound e) {
            throw new NoSuchElementException(e.getMessage(), e);
        }
    }

    @Override
    public Function<String, By> translateLookup(Lookup lookup) {
        // DEFAULT is first resolved from the capabilities, and a DEFAULT still left over is a
        // resource id like ID. XPath goes to the server as it is, the rest as UiSelector commands.
        lookup = Utils.getDefaultLookupValue(getCapabilities(), lookup);
        if (lookup == Lookup.XPATH) {
            return AppiumBy::xpath;
        }
        Function<String, Select> select = toSelect(lookup);
        return value -> AppiumBy.androidUIAutomator(select.apply(value).build());
    }

    private Function<String, Select> toSelect(Lookup lookup) {
        switch (lookup) {
            case ID:
            case DEFAULT:
                return value -> new Select().resourceId(value);
            case TEXT:
                return value -> new Select().text(value);
            case CLASS_NAME:
                return value -> new Select().className(value);
            case DESCRIPTION:
                return value -> new Select().description(value);
            case AUTOMATOR_COMMAND:
                // The value is a complete UiSelector (or UiScrollable) command.
                return Select::new;
            default:
                throw new UnsupportedOperationException(String.format("We do not support Lookup '%s' for UiAutomator selectors of mobile applications", lookup.name()));
        }
    }

    private Capabilities getCapabilities() {
        return ((RemoteWebDriver) selenideDriver.getWebDriver()).getCapabilities();
    }
}
