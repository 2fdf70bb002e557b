/*
 * Gives access to the WindowsAgent behind an application or window object.
 */
package cz.melranor.pn5.win;

public interface WindowsAgentAccessor {
    WindowsAgent getAgent();
}
