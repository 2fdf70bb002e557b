/*
 * Narrows the inherited remote-agent lookup so callers using this service get an SqlAgent
 * directly, without casting.
 */
package cz.melranor.pn5.remote.sql;

import cz.melranor.pn5.core.webdriver.RemoteDriverAgentService;

import java.util.Map;

/**
 * Service providing remote SQL agents.
 */
public interface SqlAgentService extends RemoteDriverAgentService {
    @Override SqlAgent getRemoteAgent(Map<String, Object> capabilities, String farmUrl);
}
