/*
 * A REST application session whose prepareRequest starts a fluent request for a URL.
 */
package cz.melranor.pn5.remote.rest;

import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.EndpointDsl;
import cz.melranor.pn5.core.SessionManager;

public interface RestApplication extends EndpointDsl, CoreAccessor, SessionManager<RestApplication> {

  RestApplicationSupport.RequestBase prepareRequest(String url);

}
