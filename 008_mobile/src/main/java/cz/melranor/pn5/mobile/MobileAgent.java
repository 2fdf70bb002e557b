/*
 * Mobile agent contract: an interactive remote driver agent whose driver is narrowed to
 * AppiumDriver.
 */
package cz.melranor.pn5.mobile;

import cz.melranor.pn5.core.webdriver.InteractiveRemoteDriverAgent;

import io.appium.java_client.AppiumDriver;

public interface MobileAgent extends InteractiveRemoteDriverAgent {

    @Override
    AppiumDriver getDriver();

}
