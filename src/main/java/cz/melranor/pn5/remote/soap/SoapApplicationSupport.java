/*
 * Builds and sends SOAP requests over HTTP through an agent that lives only between session start
 * and session close. The staged interfaces RequestBase, WithAction and WithPayload fix the call
 * order: pick an action, optionally add auth and headers, set a payload, optionally fill
 * placeholders, then send. One builder object implements all three stages and keeps collecting
 * headers and the payload until send posts them through the owning application and wraps the reply
 * in a SoapResponse.
 */
package cz.melranor.pn5.remote.soap;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.SessionManager;
import cz.melranor.pn5.core.webdriver.ApplicationSupport;
import cz.melranor.pn5.core.webdriver.RemoteDriverAgent;
import cz.melranor.pn5.remote.http.HttpResponseOld;
import cz.melranor.pn5.remote.http.RemoteHttpAgentOld;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import static java.lang.String.format;

public class SoapApplicationSupport extends ApplicationSupport<SoapApplication>
		implements SoapApplication, SessionManager<SoapApplication> {

	/**
	 * Null before startSessionImplementation runs and again after closeSessionImplementation.
	 */
	protected RemoteHttpAgentOld agent;

	public SoapApplicationSupport(CoreAccessor core, String driverUrl, Map<String, Object> capabilities) {
		super(core, driverUrl, capabilities);
	}

	protected void startSessionImplementation() {
		agent = newAgent();
	}

	@Override
	public RemoteHttpAgentOld newAgent() {
		return new RemoteHttpAgentOld(getLogger(), capabilities, driverUrl);
	}

	public RemoteDriverAgent agent() {
		return agent;
	}

	protected void closeSessionImplementation() {
		if (agent != null) {
			attemptClosingSession(agent);
			this.agent = null;
		}
	}

	/**
	 * checkSessionStarted runs first because agent is null outside a session and the call below
	 * would otherwise fail.
	 */
	private HttpResponseOld post(String url, String payload, Map<String, Object> headers) {
		checkSessionStarted();
		return agent.post(url, payload, headers);
	}

	@Override
	public RequestBase prepareRequest(String url) {
		return new RequestBuilder(this, url);
	}

	/**
	 * Every stage method returns this; only the declared interface return types limit which calls
	 * come next.
	 */
	private static class RequestBuilder implements RequestBase, WithAction, WithPayload {

		private static final XmlMapper MAPPER = new XmlMapper();

		private final SoapApplicationSupport application;
		private final String url;
		/**
		 * Headers accumulate in call order, and a repeated key overwrites, so
		 * withHeader("SOAPAction", x) after withAction replaces the action.
		 */
		private Map<String, Object> headers = new HashMap<>();
		private String payload;

		public RequestBuilder(SoapApplicationSupport application, String url) {
			this.application = application;
			this.url = url;
		}

		@Override
		public RequestBuilder withBasicAuth(String user, String password) {
			// Example: user "a", password "b" gives "a:b", Base64 "YTpi", header "Basic YTpi".
			String encoded = Base64.getEncoder().encodeToString(format("%s:%s", user, password).getBytes());
			headers.put("Authorization", "Basic " + encoded);
			return this;
		}

		@Override
		public WithAction withAction(String soapAction) {
			this.headers.put("SOAPAction", soapAction);
			return this;
		}

		@Override
		public WithAction withAnyAction() {
			return this;
		}

		@Override
		public RequestBuilder withHeader(String key, Object value) {
			this.headers.put(key, value);
			return this;
		}

		@Override
		public RequestBuilder withXmlPayload(String xml) {
			payload = xml;
			return this;
		}

		@Override
		public RequestBuilder withPojoPayload(Object payload) {
			try {
				this.payload = MAPPER.writeValueAsString(payload);
				return this;
			} catch (JsonProcessingException e) {
				throw new IllegalStateException("Failed to serialize payload", e);
			}
		}

		@Override
		public RequestBuilder withPayloadFromFile(String path) {
			try {
				// The path is resolved on the classpath; a missing resource makes getResource
				// return null, and the resulting NullPointerException is rethrown as
				// IllegalArgumentException. Lines are rejoined with "\n", so the original line
				// endings are not kept and there is no trailing newline.
				payload = String.join("\n", Files.readAllLines(Paths.get(getClass().getClassLoader().getResource(path).toURI())));
				return this;
			} catch (NullPointerException | IOException | URISyntaxException e) {
				throw new IllegalArgumentException(format("Failed to read payload file '%s'", path), e);
			}
		}

		@Override
		public RequestBuilder replace(String placeholder, String value) {
			// Placeholder and value are taken literally: "id" matches "#{id}", and the value is
			// copied as given.
			payload = payload.replace("#{" + placeholder + "}", value);
			return this;
		}

		@Override
		public SoapResponse send() {
			// Posts the collected payload and headers to the URL given to prepareRequest.
			return new SoapResponse(application.post(url, payload, headers));
		}
	}

	public interface RequestBase {

		WithAction withAction(String soapAction);

		WithAction withAnyAction();
	}

	public interface WithAction {

		WithAction withBasicAuth(String user, String password);

		WithAction withHeader(String key, Object value);

		WithPayload withXmlPayload(String payload);

		WithPayload withPojoPayload(Object payload);

		WithPayload withPayloadFromFile(String path);
	}

	public interface WithPayload {

		WithPayload replace(String placeholder, String value);

		SoapResponse send();
	}
}
