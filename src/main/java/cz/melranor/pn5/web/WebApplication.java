package cz.melranor.pn5.web;

import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.EndpointDsl;
import cz.melranor.pn5.core.SessionManager;

/**
 * This is Marker interface which is representing the Web Application, which is under test.
 * <p>
 * Implementations of this interface are generated during runtime.
 * <p>
 */
public interface WebApplication extends EndpointDsl, CoreAccessor, SessionManager<WebApplication>, WebAgentAccessor {
    /**
     * Method to open annotated page object in test
     *
     * @param page The class of the desired page object. If the given class is not an interface, the
     *             WebDriver will first open whatever value is defined by @Navigate annotation
     * @param <PAGE_OBJECT> Generics which extends Object and thus it can be any {@link java.lang.reflect.Proxy} object which is
     *                      representing some page object
     * @return Freshly opened page object proxy which will be easily accessible
     */
    <PAGE_OBJECT> PAGE_OBJECT open(Class<PAGE_OBJECT> page);

    /**
     * startSession and closeSession are narrowed to return WebApplication, so session calls can be
     * chained with open and other endpoint methods.
     */
    @Override
    WebApplication startSession();

    @Override
    WebApplication closeSession();
}
