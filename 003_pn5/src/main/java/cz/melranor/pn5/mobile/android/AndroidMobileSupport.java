/*
 * Wraps an already open Appium driver so that MobileSupport's getMobileDriver can return it; the
 * screen proxy handler creates one for each MobileSupport call.
 */
package cz.melranor.pn5.mobile.android;

import cz.melranor.pn5.mobile.MobileSupport;

import io.appium.java_client.AppiumDriver;
import io.appium.java_client.android.AndroidElement;

public class AndroidMobileSupport implements MobileSupport {

    private final AppiumDriver<AndroidElement> driver;

    public AndroidMobileSupport(AppiumDriver<AndroidElement> driver) {
        this.driver = driver;
    }

    @Override
    public AppiumDriver<AndroidElement> getMobileDriver() {
        return driver;
    }

}
