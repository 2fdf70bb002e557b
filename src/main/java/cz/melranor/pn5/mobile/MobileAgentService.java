/*
 * Narrows the inherited remote agent lookup so implementations must return a MobileAgent for the
 * given capabilities.
 */
package cz.melranor.pn5.mobile;

import cz.melranor.pn5.core.webdriver.RemoteDriverAgentService;

import java.util.Map;

public interface MobileAgentService extends RemoteDriverAgentService {

    @Override
    MobileAgent getRemoteAgent(Map<String, Object> capabilities, String farmUrl);
}
