package cz.melranor.pn5.web;

import org.openqa.selenium.WebDriver;

/**
 * Provides access to the {@link WebDriver} of the browser.
 *
 * @deprecated Use {@link WebAgentAccessor} and {@link WebAgent} to access the driver instead.
 */
@Deprecated(forRemoval = true)
public interface WebDriverAccessor {

    WebDriver getDriver();

}
