/*
 * Joins endpoint, core, session and agent access in one type whose open returns a screen object of
 * the requested class.
 */
package cz.melranor.pn5.mobile;

import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.EndpointDsl;
import cz.melranor.pn5.core.SessionManager;

public interface MobileApplication extends EndpointDsl, CoreAccessor, SessionManager<MobileApplication>, MobileAgentAccessor {

  <SCREEN_OBJECT> SCREEN_OBJECT open(Class<SCREEN_OBJECT> page);
}
