/*
 * Builds a fresh RemoteSqlAgent from the given capabilities and farm URL on every call, keeping no
 * state between calls.
 */
package cz.melranor.pn5.remote.sql;

import java.util.Map;

/**
 * Factory for remote SQL agents.
 */
public class PumpoSqlAgentService implements SqlAgentService {

    @Override
    public SqlAgent getRemoteAgent(Map<String, Object> capabilities, String farmUrl) {
        return new RemoteSqlAgent(capabilities, farmUrl);
    }
}
