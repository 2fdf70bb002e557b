/*
 * Owns the session with the remote http agent and turns builder state into typed responses.
 * Starting the session creates the HttpAgentSupport, closing it releases and clears it, and the
 * prepare methods hand out builders bound to this instance. Builders call sendRequest, which
 * forwards to the agent and converts the agent's reply into the requested HttpResponse subclass.
 * It then attaches the request record and the back-reference that andThen returns.
 */
package cz.melranor.pn5.remote.http;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.SessionManager;
import cz.melranor.pn5.core.webdriver.ApplicationSupport;
import cz.melranor.pn5.core.webdriver.RemoteDriverAgent;

import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.remote.Response;

public class HttpApplicationSupport extends ApplicationSupport<HttpApplication> implements HttpApplication, SessionManager<HttpApplication>
{
	/**
	 * Fields in the agent's reply that have no match are ignored, and JavaTimeModule allows
	 * java.time types to be mapped.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JavaTimeModule())
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * Null until startSessionImplementation runs, and null again after closeSessionImplementation.
	 */
	protected HttpAgentSupport agent;

	public HttpApplicationSupport(CoreAccessor core, String driverUrl, Map<String, Object> capabilities) {
		super(core, driverUrl, capabilities);
	}

	@Override
	protected void startSessionImplementation() {
		agent = newAgent();
	}

	@Override
	public HttpAgentSupport newAgent() {
		return new HttpAgentSupport(getLogger(), capabilities, driverUrl);
	}

	@Override
	public RemoteDriverAgent agent() {
		return agent;
	}

	@Override
	protected void closeSessionImplementation() {
		if (agent != null) {
			attemptClosingSession(agent);
			agent = null;
		}
	}

	@Override
	public HttpRequestBuilder prepareHttpRequest(String url, String method) {
		return new HttpRequestBuilder(this, url, method);
	}

	@Override
	public RestRequestBuilder prepareRestRequest(String url, String method) {
		return new RestRequestBuilder(this, url, method);
	}

	@Override
	public SoapRequestBuilder prepareSoapRequest(String url) {
		return new SoapRequestBuilder(this, url);
	}

	<T extends HttpResponse> T sendRequest(String url, String method, Map<String, String> headers,
										   String httpAuthentication, String authUsername, String authPassword, String authToken, String authDomain, String authWorkstation,
										   String certificate, String key, String payload, boolean payloadIsBinary, Class<T> tClass)
	{
		// Must run first, because agent is only assigned once a session starts.
		checkSessionStarted();

		Response webDriverResponse = agent.getWebDriverResponse(url, method, headers,
				httpAuthentication, authUsername, authPassword, authToken, authDomain, authWorkstation,
				certificate, key, payload, payloadIsBinary);

		T specificResponse;
		try {
			// The reply value is a generic structure of maps and lists; converting it to a tree
			// and then to tClass fills the public fields by name, such as status, headers and
			// payload.
			specificResponse = MAPPER.treeToValue(MAPPER.valueToTree(webDriverResponse.getValue()), tClass);
		} catch (Exception e) {
			throw new RuntimeException("Exception thrown while parsing the response received by the the remote http agent after sending a request to url " + url + " with method " + method
					+ ", exception thrown by our response parser is: " + ExceptionUtils.getStackTrace(e));
		}
		if (specificResponse == null)
			throw new RuntimeException("Null value returned by our parser when parsing the http response received by the remote http agent when after sending a request to url " + url + " with method " + method
					+ ", the raw WebDriverResponse was: " + webDriverResponse);

		// The request record keeps the headers map the builder sent.
		specificResponse.initialRequest = new HttpResponse.InitialHttpRequest(url, method,
				headers, payload);
		// Without this, andThen on the returned response would give null.
		specificResponse.setHttpApplication(this);

		return specificResponse;
	}
}
