/*
 * Application handle for mobile tests: it combines endpoint, core access and session management,
 * and opens screen objects from their class.
 */
package cz.melranor.pn5.mobile;

import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.EndpointDsl;
import cz.melranor.pn5.core.SessionManager;

public interface MobileApplication extends EndpointDsl, CoreAccessor, SessionManager<MobileApplication> {
    
    <SCREEN_OBJECT> SCREEN_OBJECT open(Class<SCREEN_OBJECT> screen);
    
}
