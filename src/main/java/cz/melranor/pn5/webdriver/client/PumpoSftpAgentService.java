/*
 * Supplies SFTP agents for a remote driver farm, given the requested capabilities and the farm
 * URL.
 */
package cz.melranor.pn5.webdriver.client;

import java.util.Map;

public class PumpoSftpAgentService implements SftpAgentService {

    @Override
    public SftpAgent getRemoteAgent(Map<String, Object> capabilities, String farmUrl) {
        // A new agent is built on each call, and nothing is cached or shared between calls.
        return new RemoteSftpAgent(capabilities, farmUrl);
    }
}
