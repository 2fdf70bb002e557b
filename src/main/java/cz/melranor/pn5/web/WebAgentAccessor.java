package cz.melranor.pn5.web;

/**
 * Provides client code with access to the {@link WebAgent} of the running session.
 */
public interface WebAgentAccessor {

    /**
     * WebApplicationSupport returns null here until a session has been started.
     */
    WebAgent getAgent();

}
