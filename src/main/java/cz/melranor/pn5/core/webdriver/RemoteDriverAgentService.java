/*
 * Declares one lookup that returns a RemoteDriverAgent for given capabilities and browser name.
 */
package cz.melranor.pn5.core.webdriver;

import java.util.Map;

public interface RemoteDriverAgentService {
    RemoteDriverAgent getRemoteAgent(Map<String, Object> desiredCapabilities, String browserName);
}
