/*
 * Marks an application type for the Windows driver and combines the endpoint DSL, core access, the
 * agent accessor and session management.
 */
package cz.melranor.pn5.win;

import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.EndpointDsl;
import cz.melranor.pn5.core.SessionManager;

public interface WindowsApplication extends EndpointDsl, CoreAccessor, WindowsAgentAccessor, SessionManager<WindowsApplication> {
    <WINDOW_OBJECT> WINDOW_OBJECT find(Class<WINDOW_OBJECT> page);
    /**
     * Simply runs the operation on the input, so steps can be written inline.
     */
    default <START, FINISH> FINISH then(START input, Task<START, FINISH> operation) {
        return operation.perform(input);
    }

    void close();
}
