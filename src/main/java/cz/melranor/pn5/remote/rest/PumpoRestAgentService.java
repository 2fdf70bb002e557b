/*
 * Factory giving a RemoteRestAgent built from the given capabilities and farm URL.
 */
package cz.melranor.pn5.remote.rest;

import java.util.Map;

public class PumpoRestAgentService implements RestAgentService {

    @Override
    public RestAgent getRemoteAgent(Map<String, Object> capabilities, String farmUrl) {
        return new RemoteRestAgent(capabilities, farmUrl);
    }
}
