/*
 * Holds an agent so the invocation handler can answer WindowsAgentAccessor calls.
 */
package cz.melranor.pn5.win;

public class WindowsSupport implements WindowsAgentAccessor {
    private WindowsAgent agent;

    public WindowsSupport(WindowsAgent agent) {
        this.agent = agent;
    }

    @Override
    public WindowsAgent getAgent() {
        return agent;
    }
}
