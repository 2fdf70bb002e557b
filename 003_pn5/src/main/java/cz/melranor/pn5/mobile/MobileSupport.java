package cz.melranor.pn5.mobile;

import io.appium.java_client.AppiumDriver;

import org.openqa.selenium.WebElement;

/**
 * Mobile support.
 *
 * Mobile support provides access to mobile driver.
 *
 */
public interface MobileSupport {

    /**
     * Implementors expose the Appium driver behind the mobile application.
     */
    AppiumDriver<? extends WebElement> getMobileDriver();

}
