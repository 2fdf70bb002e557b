/*
 * Marker type for the Jamulator agent; it adds no members to RemoteDriverAgent.
 */
package cz.melranor.pn5.remote.jamulator;

import cz.melranor.pn5.core.webdriver.RemoteDriverAgent;

public interface JamulatorAgent extends RemoteDriverAgent {

}
