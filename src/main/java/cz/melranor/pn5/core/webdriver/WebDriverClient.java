/*
 * Client contract whose getWebDriver throws IllegalStateException unless an implementation
 * overrides it.
 */
package cz.melranor.pn5.core.webdriver;

import org.openqa.selenium.WebDriver;

public interface WebDriverClient {

    default public WebDriver getWebDriver() {
        throw new IllegalStateException("Selenium not found on classpath");
    }
}
