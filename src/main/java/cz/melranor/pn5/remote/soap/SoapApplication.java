package cz.melranor.pn5.remote.soap;

import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.EndpointDsl;
import cz.melranor.pn5.core.SessionManager;

/**
 * SOAP application.
 */
public interface SoapApplication extends EndpointDsl, CoreAccessor, SessionManager<SoapApplication> {

	/**
	 * Prepare SOAP request to {@code url}.
	 *
	 * @param url Target URL.
	 * @return Request builder.
	 */
	SoapApplicationSupport.RequestBase prepareRequest(String url);
}
