/*
 * A remote driver agent that can also send one emulator rule and return the response.
 */
package cz.melranor.pn5.remote.emulator;

import cz.melranor.pn5.core.webdriver.RemoteDriverAgent;

import org.openqa.selenium.remote.Response;

public interface EmulatorAgent extends RemoteDriverAgent {

    Response setRule(Rule rule);

}
