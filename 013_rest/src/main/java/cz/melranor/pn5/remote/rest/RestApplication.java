/*
 * Entry point for REST tests, giving a staged request builder for a URL.
 */
package cz.melranor.pn5.remote.rest;

import cz.melranor.pn5.core.CoreAccessor;

public interface RestApplication extends CoreAccessor {

    RestApplicationSupport.RequestBase prepareRequest(String url);
}
