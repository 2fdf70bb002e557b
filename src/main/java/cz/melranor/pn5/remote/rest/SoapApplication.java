/*
 * Entry point for SOAP tests, giving a request builder for a URL.
 */
package cz.melranor.pn5.remote.rest;

import cz.melranor.pn5.core.CoreAccessor;

public interface SoapApplication extends CoreAccessor {

    SoapApplicationSupport.RequestBase prepareRequest(String url);
}
