/*
 * Narrows the inherited getRemoteAgent return type to SftpAgent, so callers get an SFTP agent
 * without casting.
 */
package cz.melranor.pn5.webdriver.client;

import cz.melranor.pn5.core.webdriver.RemoteDriverAgentService;

import java.util.Map;

public interface SftpAgentService extends RemoteDriverAgentService {

    @Override
    SftpAgent getRemoteAgent(Map<String, Object> capabilities, String farmUrl);
}
