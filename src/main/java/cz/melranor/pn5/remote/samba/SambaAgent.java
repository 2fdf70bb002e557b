package cz.melranor.pn5.remote.samba;

import cz.melranor.pn5.core.webdriver.RemoteDriverAgent;

/**
 * Interface for communication with remote proxy agent component dealing with Samba server operations.
 */
public interface SambaAgent extends RemoteDriverAgent, SambaDsl {

}
