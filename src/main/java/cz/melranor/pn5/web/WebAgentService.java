/*
 * Narrows the inherited remote-agent factory method so that its result is typed as a WebAgent.
 */
package cz.melranor.pn5.web;

import cz.melranor.pn5.core.webdriver.RemoteDriverAgentService;

import java.util.Map;

public interface WebAgentService extends RemoteDriverAgentService {
	@Override
	WebAgent getRemoteAgent(Map<String, Object> capabilities, String farmUrl);
}
