/*
 * Entry point for HTTP tests: each prepare method starts a new builder for one request, whether
 * plain, REST or SOAP.
 */
package cz.melranor.pn5.remote.http;

import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.EndpointDsl;
import cz.melranor.pn5.core.SessionManager;

public interface HttpApplication extends EndpointDsl, CoreAccessor, SessionManager<HttpApplication>
{
	HttpRequestBuilder prepareHttpRequest(String url, String method);

	RestRequestBuilder prepareRestRequest(String url, String method);

	SoapRequestBuilder prepareSoapRequest(String url);
}
