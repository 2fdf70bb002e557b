/*
 * Supplies Windows agents, building each from the given capabilities and farm URL.
 */
package cz.melranor.pn5.win.winappdriver;

import cz.melranor.pn5.win.WindowsAgent;
import cz.melranor.pn5.win.WindowsAgentService;

import java.util.Map;

public class WinAppDriverAgentService implements WindowsAgentService {

    @Override
    public WindowsAgent getRemoteAgent(Map<String, Object> capabilities, String farmUrl) {
        // Each call builds a new agent; none are cached or reused.
        return new WinAppDriverAgent(capabilities, farmUrl);
    }
}
