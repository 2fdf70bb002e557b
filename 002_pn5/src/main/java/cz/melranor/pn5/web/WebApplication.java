package cz.melranor.pn5.web;

import com.codeborne.selenide.SelenideDriver;

import cz.melranor.pn5.core.CoreAccessor;

import org.openqa.selenium.WebDriver;

/**
 * A web application under test, accessed through pages opened by their class.
 * <p>
 * Access to the underlying {@link WebDriver} or {@link SelenideDriver} is only available when the respective library is on the classpath.
 */
public interface WebApplication extends CoreAccessor {
    <PAGE> PAGE open(Class<PAGE> clazz);

    /**
     * Might be available if Selenium lib is on classpath
     */
    default WebDriver getWebDriver() {
        // Implementations without Selenium leave this default, so callers get
        // IllegalStateException instead of null.
        throw new IllegalStateException("Selenium not found on classpath");
    }

    /**
     * Might be available if Selenide lib is on classpath
     */
    default SelenideDriver getSelenide() {
        // Implementations without Selenide leave this default, so callers get
        // IllegalStateException instead of null.
        throw new IllegalStateException("Selenide not found on classpath");
    }
}
