package cz.melranor.pn5.web;

import cz.melranor.pn5.core.Lookup;
import cz.melranor.pn5.selenide.SelenideAgent;

import org.openqa.selenium.WebDriver;

/**
 * Web agent representation
 * <p>
 */
@SuppressWarnings({"unused"})
public interface WebAgent extends SelenideAgent {

    /**
     * Method to open the web page with the given URL
     * <p>
     * Wrapper of {@link WebDriver}'s get function. Very generic way of navigating through a site.
     *
     * @param relativeOrAbsoluteUrl Target URL. If the base url is defined, the absolute or relative url can be given
     */
    void open(String relativeOrAbsoluteUrl);

    /**
     * Method to select the <code>&lt;option&gt;</code> WebElement in select
     * <p>
     * Using indexes to specify which Web Element is about to be clicked
     *
     * @param selector Selector to identify the intended element.
     * @param type Lookup to identify which locator strategy should be used to locate element on the page.
     * @param timeout Timeout to be used for the operation
     * @param indexes Indexes (one or more) of options which should be selected
     */
    void selectOption(String selector, Lookup type, int timeout, int... indexes);

    /**
     * Method to select the <code>&lt;option&gt;</code> WebElement in select
     * <p>
     * Using visible text to specify which Web Element is about to be clicked
     *
     * @param selector Selector to identify the intended element.
     * @param type Lookup to identify which locator strategy should be used to locate element on the page.
     * @param timeout Timeout to be used for the operation
     * @param texts Visible text of {@code <option>} WebElement which should be selected
     */
    void selectOption(String selector, Lookup type, int timeout, String... texts);

    /**
     * Method to select the <code>&lt;option&gt;</code> WebElement in select
     * <p>
     * Using value to specify which Web Element is about to be clicked
     *
     * @param selector Selector to identify the intended element.
     * @param type Lookup to identify which locator strategy should be used to locate element on the page.
     * @param timeout Timeout to be used for the operation
     * @param values Values (one or more) of options which should be selected
     */
    void selectOptionByValue(String selector, Lookup type, int timeout, String... values);

    /**
     * Method to be used to refresh current page
     */
    void refreshPage();

    /**
     * Method which maximizes the browser window of the {@link #getDriver()}'s driver
     */
    void maximizeWindow();

    // Redeclared so that callers holding a WebAgent get a plain Selenium WebDriver. RemoteWebAgent
    // returns the driver underlying its SelenideDriver, so commands sent through it bypass
    // Selenide's waiting and logging. The window, refresh and URL operations of RemoteWebAgent go
    // through this same driver.
    @Override
    WebDriver getDriver();
}
