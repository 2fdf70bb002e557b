/*
 * Type for the http remote agent, adding nothing to RemoteDriverAgent.
 */
package cz.melranor.pn5.remote.http;

import cz.melranor.pn5.core.webdriver.RemoteDriverAgent;

public interface HttpAgent extends RemoteDriverAgent
{
}
