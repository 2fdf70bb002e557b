/*
 * Talks to a remote http agent through the WebDriver protocol. A custom command is registered with
 * the driver, and each request is packed into a parameter map, executed as that command and
 * returned as the raw WebDriver Response. The constructor hands the logger, capabilities and farm
 * URL to the base class, whose inherited driver is the one that execute is called on.
 */
package cz.melranor.pn5.remote.http;

import cz.melranor.pn5.core.Logger;
import cz.melranor.pn5.core.webdriver.AbstractRemoteDriverAgent;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.remote.CommandInfo;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.http.HttpMethod;

public class HttpAgentSupport extends AbstractRemoteDriverAgent implements HttpAgent
{
	private static final String FETCH = "http_fetch";
	/**
	 * Maps the command name to a POST on the agent's session-scoped fetch path; the base class
	 * gets it through getAdditionalCommands, so the FETCH key here must match the name passed to
	 * execute.
	 */
	private static final Map<String, CommandInfo> ADDITIONAL_COMMANDS = new HashMap<String, CommandInfo>()
	{{
		put(FETCH, new CommandInfo("/session/:sessionId/pn5-http/fetch", HttpMethod.POST));
	}};

	public HttpAgentSupport(Logger logger, Map<String, Object> capabilities, String farmUrl) {
		super(logger, capabilities, farmUrl);
	}

	@Override
	protected Map<String, CommandInfo> getAdditionalCommands() {
		return ADDITIONAL_COMMANDS;
	}

	// Asks the remote http agent to perform the request and returns its raw WebDriver response
	public Response getWebDriverResponse(String url, String method, Map<String, String> headers,
										 String httpAuthentication, String authUsername, String authPassword, String authToken, String authDomain, String authWorkstation,
										 String certificate, String key, String payload, boolean payloadIsBinary)
	{
		// Every key except payload is always sent, even when its value is null; payloadIsBinary
		// marks a payload that holds Base64 text.
		Map<String, Object> map = new HashMap<>();
		map.put("url", url);
		map.put("method", method);
		map.put("headers", headers);

		map.put("httpAuthentication", httpAuthentication);
		map.put("authUsername", authUsername);
		map.put("authPassword", authPassword);
		map.put("authToken", authToken);
		map.put("authDomain", authDomain);
		map.put("authWorkstation", authWorkstation);
		map.put("certificate", certificate);
		map.put("key", key);
		map.put("payloadIsBinary", payloadIsBinary);

		if (payload != null) {
			map.put("payload", payload);
		}

		Response webDriverResponse;
		// Any failure of the call is rethrown unchecked, with the URL, method and full stack trace
		// in the message, so the cause is visible even where only the message is logged.
		try {
			webDriverResponse = driver.execute(FETCH, map);
		} catch (Exception e) {
			throw new RuntimeException("Exception thrown while requesting remote http agent to process request to url " + url + " with method " + method
					+ ", exception thrown by the WebDriver library is: " + ExceptionUtils.getStackTrace(e));
		}
		if (webDriverResponse == null)
			throw new RuntimeException("Null value returned while requesting remote http agent to process request to url " + url + " with method " + method
					+ ", we do not have additional details");

		return webDriverResponse;
	}
}
