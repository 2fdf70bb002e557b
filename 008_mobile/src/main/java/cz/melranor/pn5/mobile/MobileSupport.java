/*
 * Exposes the Appium driver by delegating each call to the wrapped mobile agent.
 */
package cz.melranor.pn5.mobile;

import io.appium.java_client.AppiumDriver;

public class MobileSupport implements MobileDriverAccessor {

    private final MobileAgent agent;

    public MobileSupport(MobileAgent agent) {
        this.agent = agent;
    }

    @Override
    public AppiumDriver getDriver() {
        return agent.getDriver();
    }
    
}
