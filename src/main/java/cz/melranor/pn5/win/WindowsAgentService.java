/*
 * Narrows the remote driver agent service so that requesting a remote agent yields a WindowsAgent.
 */
package cz.melranor.pn5.win;

import cz.melranor.pn5.core.webdriver.RemoteDriverAgentService;

import java.util.Map;

public interface WindowsAgentService extends RemoteDriverAgentService {

    @Override
    WindowsAgent getRemoteAgent(Map<String, Object> capabilities, String farmUrl);
}
