package cz.melranor.pn5.web;

import com.codeborne.selenide.SelenideDriver;

/**
 * Auxiliary methods for web based applications providing basic action and assertion support.
 */
public interface WebSupport {

    boolean isElementVisible(final String value);

    void click(final String selector);

    String getValue(final String value);

    /**
     * Returns SelenideDriver, so every implementation depends on Selenide being on the classpath.
     */
    SelenideDriver getDriver();

}
