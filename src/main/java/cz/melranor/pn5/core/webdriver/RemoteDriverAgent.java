package cz.melranor.pn5.core.webdriver;

import org.openqa.selenium.WebDriver;

/**
 * An agent that acts through one remote WebDriver session.
 */
public interface RemoteDriverAgent {

    WebDriver getDriver();
}
