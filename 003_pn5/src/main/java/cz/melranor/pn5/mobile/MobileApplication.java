package cz.melranor.pn5.mobile;

import cz.melranor.pn5.core.CoreAccessor;

import io.appium.java_client.AppiumDriver;

import org.openqa.selenium.WebElement;

/**
 * Mobile application.
 *
 * Allows to access core things of PN5 - invocation context (test method, ...),
 * test context (test class, ...), configuration, utilities, and other goodies.
 * Aside from that, mobile applications have special methods to access mobile
 * elements (method argument).
 *
 */
public interface MobileApplication extends CoreAccessor {

    /**
     * Opens application screen.
     *
     * @param screenType type of the screen
     * @param <SCREEN>   screen type parameter
     * @return screen
     */
    <SCREEN> SCREEN open(Class<SCREEN> screenType);

    /**
     * Returns driver.
     *
     * @return driver
     */
    default AppiumDriver<? extends WebElement> getMobileDriver() {
        // Fallback for implementations that supply no driver. Callers get an exception rather than
        // null, so any implementation backed by Appium has to override this.
        throw new IllegalStateException("Selenium not found on classpath");
    }

}
