/*
 * Adapts an Appium-based agent to Selenide: each instance owns one SelenideDriver, built from a
 * given driver or from capabilities through initDriver and a SelenideConfig read from pn5:selenide
 * capabilities. Element actions fetch a SelenideElement through the subclass's getElement, then
 * retry on invalid-state errors every 500 ms until a deadline, optionally falling back to a
 * pointer action. Lookups are recorded as SelenideLogger entries. Calls that need Selenide's
 * global WebDriverRunner go through enterSelenideContext and exitSelenideContext, which push the
 * previously active driver on a stack and restore it afterwards, so the two must come in pairs.
 */
package cz.melranor.pn5.selenide;

import com.codeborne.selenide.SelenideConfig;
import com.codeborne.selenide.SelenideDriver;
import com.codeborne.selenide.SelenideElement;
import com.codeborne.selenide.WebDriverRunner;
import com.codeborne.selenide.ex.InvalidStateException;
import com.codeborne.selenide.logevents.SelenideLogger;

import cz.melranor.pn5.PumpoException;
import cz.melranor.pn5.config.Config;
import cz.melranor.pn5.core.Lookup;
import cz.melranor.pn5.core.webdriver.AppiumAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.Deque;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.InvalidElementStateException;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSelenideAgent extends AppiumAgent implements SelenideAgent {

    private final static Logger LOG = LoggerFactory.getLogger(AbstractSelenideAgent.class);

    /**
     * Relative path, used when reports are enabled but pn5:selenide:reportsFolder is absent.
     */
    private static final String DEFAULT_REPORTS_FOLDER = "target/reports";

    protected final SelenideDriver selenideDriver;
    /**
     * Each entry holds the global driver that was active before an enterSelenideContext; an empty
     * Optional records that none had started, so the matching exit resets instead of restoring.
     */
    protected final Deque<Optional<WebDriver>> contexts = new ConcurrentLinkedDeque<>();

    /**
     * Wraps an already built driver; no capability-based SelenideConfig is applied on this path.
     */
    protected AbstractSelenideAgent(SelenideDriver selenideDriver) {
        this.selenideDriver = selenideDriver;
    }

    /**
     * The config is derived before initDriver creates the remote driver, and no proxy server is
     * passed to the SelenideDriver.
     */
    protected AbstractSelenideAgent(Map<String, Object> capabilities, String farmUrl, Config config) {
        SelenideConfig selenideConfig = getSelenideConfig(capabilities);
        this.selenideDriver = new SelenideDriver(selenideConfig, initDriver(capabilities, farmUrl, config), null);
    }

    /**
     * Subclasses create the remote driver from the capabilities and farmUrl passed to the
     * constructor.
     */
    protected abstract RemoteWebDriver initDriver(Map<String, Object> capabilities, String farmUrl, Config config);

    /**
     * Subclasses resolve target by lookup within timeout seconds; every element action below
     * starts from this.
     */
    public abstract SelenideElement getElement(String target, Lookup lookup, int timeout);

    @Override
    public void wait(String target, Lookup lookup, int timeout) {
        // Logged under Selenide with the translated selector, but the inherited find runs without
        // entering a Selenide context, so the global driver is not switched.
        runWithSelenideLog("pn5 selector: " + translateLookup(lookup).apply(target),
                String.format("wait [%d s.]", timeout), sd -> super.find(target, lookup, timeout));
    }

    @Override
    public String getUrl() {
        return getDriver().getCurrentUrl();
    }

    @Override
    public String getText(String selector, Lookup type, int timeout) {
        return getElement(selector, type, timeout).getText();
    }

    @Override
    public String getAttribute(String selector, Lookup type, String attributeName, int timeout) {
        String returnValue = getElement(selector, type, timeout).getAttribute(attributeName);
        // A missing attribute comes back as an empty string, so this method never returns null.
        return returnValue == null ? "" : returnValue;
    }

    @Override
    public Dimension getSize(final String target, final Lookup lookup) {
        // The timeout is fixed at 10 seconds, both in the logged subject and in the find.
        return this.getWithSelenideLog("pn5 selector: " + this.translateLookup(lookup).apply(target),
                String.format("getSize [%d s.]", 10), sd -> super.find(target, lookup, 10).getSize());
    }

    @Override
    public Optional<WebElement> tryToFind(SearchContext context, String target, Lookup lookup, Duration timeout) {
        // Runs inside a Selenide context; the log shows whole seconds, so a 1500 ms timeout is
        // logged as 1 s.
        return this.getWithSelenideLog("pn5 selector: " + this.translateLookup(lookup).apply(target),
                String.format("tryToFind [%d s.]", timeout.getSeconds()),
                sd -> super.tryToFind(context, target, lookup, timeout));
    }

    protected void runWithSelenideLog(String source, String subject, Consumer<SelenideDriver> action) {
        // Hands this agent's driver to action without entering a context.
        SelenideLogger.run(source, subject, () -> action.accept(selenideDriver));
    }

    protected <T> T getWithSelenideLog(String source, String subject, Function<SelenideDriver, T> action) {
        // Unlike runWithSelenideLog, the action runs between enter and exit of a Selenide context.
        return SelenideLogger.get(source, subject, () -> usingSelenideDoAndReturn(action));
    }

    @Override
    public <T> T usingSelenideDoAndReturn(Function<SelenideDriver, T> action) {
        // Entering before try and exiting in finally keeps the stack balanced even when action
        // throws.
        enterSelenideContext();

        try {
            return action.apply(getSelenideDriver());
        } finally {
            exitSelenideContext();
        }
    }

    @Override
    public void usingSelenideDo(Consumer<SelenideDriver> action) {
        usingSelenideDoAndReturn(sd -> {
            action.accept(sd);
            return null;
        });
    }

    @Override
    public void enterSelenideContext() {
        // Record the global driver Selenide had, or its absence, so exit can put it back; then
        // make this agent's driver the global one.
        if (WebDriverRunner.hasWebDriverStarted()) {
            contexts.push(Optional.of(WebDriverRunner.getWebDriver()));
        } else {
            contexts.push(Optional.empty());
        }

        WebDriverRunner.setWebDriver(getSelenideDriver().getWebDriver());
    }

    @Override
    public void exitSelenideContext() {
        // An unbalanced exit changes nothing and only logs a warning.
        if (!contexts.isEmpty()) {
            Optional<WebDriver> maybeWebDriver = contexts.pop();

            if (maybeWebDriver.isPresent()) {
                WebDriverRunner.setWebDriver(maybeWebDriver.get());
            } else {
                // No driver was active before entering, so the global container is reset rather
                // than left on this agent's driver.
                WebDriverRunner.webdriverContainer.resetWebDriver();
            }
        } else {
            LOG.warn("Calling exitSelenideContext(), but context stack is empty. " +
                    "Please make sure you use try {...} finally {...} with selenide context");
        }
    }

    @Override
    public SelenideDriver getSelenideDriver() {
        return selenideDriver;
    }

    @Override
    public void scrollIntoView(String target, Lookup lookup, int timeout) {
    	SelenideElement element = getElement(target, lookup, timeout);
        element.scrollIntoView(true);
    }

	@Override
    public void doubleClick(String target, Lookup lookup, int timeout, boolean tryCoordinates) {
        // The timeout in seconds becomes an absolute deadline, e.g. timeout 5 started at t ends at
        // t+5000 ms; it is taken before getElement, so time spent finding the element counts
        // against the same budget.
        var startTime = System.currentTimeMillis();
        var endTime = startTime + 1000L * timeout;

        var element = getElement(target, lookup, timeout);

        tryDoubleClickUntilTimeout(element, endTime, tryCoordinates);
    }

    private void tryDoubleClickUntilTimeout(SelenideElement element, long endTime, boolean tryCoordinates) {
        // Only invalid-state errors are retried, 500 ms apart, so a 2 s deadline allows about four
        // sleeps; any other exception propagates at once.
        boolean success = false;

        while (!success) {
            try {
                element.doubleClick();
                success = true;
            } catch (InvalidElementStateException | InvalidStateException e) {
                if (endTime > System.currentTimeMillis()) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(500);
                    } catch (InterruptedException e1) {
                        // Interruption ends the retry as a PumpoException.
                        throw new PumpoException("Error trying to double click on element:", e1);
                    }
                } else {
                    // Past the deadline, either use the pointer fallback or rethrow the last
                    // invalid-state error.
                    if (tryCoordinates) {
                        // The fallback double-clicks at the element's center, where Selenium's
                        // moveToElement puts the pointer. If the fallback throws, that exception
                        // propagates.
                        Actions actions = new Actions(selenideDriver.getWebDriver());
                        actions
                                .moveToElement(element)
                                .doubleClick()
                                .perform();
                    } else {
                        throw e;
                    }
                    // Reached only once the fallback ran without throwing, which ends the loop.
                    success = true;
                }
            }
        }
    }

	@Override
    public void click(String target, Lookup lookup, int timeout, boolean tryCoordinates) {
	    var startTime = System.currentTimeMillis();
	    // Same deadline arithmetic as doubleClick, also starting before the element lookup.
	    var endTime = startTime + 1000L * timeout;

    	SelenideElement element = getElement(target, lookup, timeout);

        tryClickUntilTimeout(element, endTime, tryCoordinates);
    }

    /**
     * Same retry scheme as tryDoubleClickUntilTimeout, with a plain pointer click as the fallback.
     */
    private void tryClickUntilTimeout(SelenideElement element, long endTime, boolean tryCoordinates) {
        boolean success = false;

        while (!success) {
            try {
                element.click();
                success = true;
            } catch (InvalidElementStateException | InvalidStateException e) {
                if (endTime > System.currentTimeMillis()) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(500);
                    } catch (InterruptedException e1) {
                        throw new PumpoException("Error trying to click on element:", e1);
                    }
                } else {
                    if (tryCoordinates) {
                        Actions actions = new Actions(selenideDriver.getWebDriver());
                        actions
                                .moveToElement(element)
                                .click()
                                .perform();
                    } else {
                        throw e;
                    }
                    success = true;
                }
            }
        }
    }

	@Override
	public File clickAndDownload(String target, Lookup lookup, int timeout) {
        var startTime = System.currentTimeMillis();
        var endTime = startTime + 1000L * timeout;

        SelenideElement element = getElement(target, lookup, timeout);

		return tryClickAndDownloadUntilTimeout(element, endTime);
	}

	/**
	 * A missing file fails at once as a PumpoException carrying the stack trace text;
	 * invalid-state errors are retried every 500 ms, with no coordinate fallback.
	 */
	private File tryClickAndDownloadUntilTimeout(SelenideElement element, long endTime) {
        boolean success = false;

        while (!success) {
			try {
				return element.download();
			} catch (FileNotFoundException e) {
				throw new PumpoException("No file was found to be downloaded while clicking on element: " + ExceptionUtils.getStackTrace(e));
			} catch (InvalidElementStateException | InvalidStateException e) {
				// The deadline is checked before sleeping, so past it the last error is rethrown.
				if (endTime <= System.currentTimeMillis()) {
					throw e;
                }

                try {
                    TimeUnit.MILLISECONDS.sleep(500);
                } catch (InterruptedException e1) {
                    throw new PumpoException("Error trying to click on element:", e1);
                }
            }
        }

        return null;
	}

    @Override
    public void sendKeys(String target, Lookup lookup, String value, int timeout) {
        SelenideElement element = getElement(target, lookup, timeout);
        // No retry loop here, unlike click and doubleClick.
        element.sendKeys(value);
    }

    private SelenideConfig getSelenideConfig(Map<String, Object> capabilities) {
        SelenideConfig selenideConfig = new SelenideConfig();

        // Reports stay on when the capability is absent; any value other than Boolean.TRUE turns
        // them off, e.g. the string "true".
        if (Boolean.TRUE.equals(capabilities.getOrDefault("pn5:selenide:reportsFolderEnabled", true))) {
            // A non-String value here fails the cast with a ClassCastException.
            String reportsFolder = (String) capabilities.getOrDefault("pn5:selenide:reportsFolder",
                    DEFAULT_REPORTS_FOLDER);

            selenideConfig.reportsFolder(reportsFolder);
        } else {
            // With reports off, screenshots and page source saving are disabled instead of being
            // given a folder.
            selenideConfig.screenshots(false);
            selenideConfig.savePageSource(false);
        }

        return selenideConfig;
    }

}
