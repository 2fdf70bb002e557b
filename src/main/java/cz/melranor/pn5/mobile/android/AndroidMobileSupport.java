/*
 * Bridges screen-proxy calls declared on MobileDriverAccessor to the agent's Appium driver; the
 * screen handler creates one instance per such call.
 */
package cz.melranor.pn5.mobile.android;

import cz.melranor.pn5.mobile.MobileAgent;
import cz.melranor.pn5.mobile.MobileDriverAccessor;

import io.appium.java_client.AppiumDriver;

public class AndroidMobileSupport implements MobileDriverAccessor {

    private final MobileAgent agent;

    public AndroidMobileSupport(MobileAgent agent) {
        this.agent = agent;
    }

    @Override
    public AppiumDriver getDriver() {
        return agent.getDriver();
    }

}
