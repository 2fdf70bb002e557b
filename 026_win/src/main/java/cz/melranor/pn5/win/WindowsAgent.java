/*
 * Declares what a Windows automation agent adds to an interactive remote driver agent: element
 * lookup by selector and lookup strategy, plain and offset clicks, condition waits, presence
 * checks, clipboard reads and screenshots. WindowsProxyFactory carries out annotated actions
 * through these methods, and WindowsApplicationSupport shuts the driver down through getDriver.
 */
package cz.melranor.pn5.win;

import cz.melranor.pn5.core.Lookup;
import cz.melranor.pn5.core.webdriver.InteractiveRemoteDriverAgent;
import cz.melranor.pn5.win.actions.ClickAt;
import cz.melranor.pn5.win.coordinates.Coordinates;

import io.appium.java_client.windows.WindowsDriver;

import java.time.Duration;
import java.util.Optional;
import java.util.function.Function;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;

public interface WindowsAgent extends InteractiveRemoteDriverAgent {
    /**
     * Narrows the return type to WindowsDriver, so callers get the Windows-specific driver without
     * a cast.
     */
    @Override
    WindowsDriver getDriver();

    Dimension getSize(String selector, Lookup by);

    String getClipboard();

    void clickAt(String selector, Lookup by, Coordinates coordinates, int timeout);

    /**
     * The coordinates are offsets measured from the given corner of the element rather than from
     * the default origin.
     */
    void clickAt(String selector, Lookup by, Coordinates coordinates, ClickAt.Corner corner, int timeout);

    WebElement find(String selector, Lookup by, int timeout);

    Optional<WebElement> tryToFind(SearchContext root, String selector, Lookup by, Duration delay);

    Optional<WebElement> tryToFind(String selector, Lookup by, Duration delay);

    Optional<WebElement> tryToFind(String selector, Lookup by, int timeout);

    WebElement find(SearchContext root, String selector, Lookup by, int timeout);

    void click(String selector, Lookup by, int timeout, boolean tryCoordinates);

    void click(SearchContext root, String selector, Lookup by, int timeout, boolean tryCoordinates);

    /**
     * The condition function receives this agent, so it can query elements through the same
     * session.
     */
    void wait(Duration timeout, Function<? super WindowsAgent, Boolean> wait);

    boolean isPresent(String selector, Lookup by);

    boolean notPresent(String selector, Lookup by);

    boolean gone(String selector, Lookup by);

    byte[] takeScreenshot();

    byte[] takeScreenshot(String selector, Lookup by);
}
