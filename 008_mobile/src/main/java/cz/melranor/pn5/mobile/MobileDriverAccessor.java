/*
 * Gives screen objects access to the underlying Appium driver.
 */
package cz.melranor.pn5.mobile;

import io.appium.java_client.AppiumDriver;

public interface MobileDriverAccessor {

    AppiumDriver getDriver();

}
