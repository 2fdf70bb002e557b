/*
 * Agent factory narrowed so that the remote agent it supplies is a RestAgent.
 */
package cz.melranor.pn5.remote.rest;

import cz.melranor.pn5.core.webdriver.RemoteDriverAgentService;

import java.util.Map;

public interface RestAgentService extends RemoteDriverAgentService {

    @Override
    RestAgent getRemoteAgent(Map<String, Object> capabilities, String farmUrl);
}
