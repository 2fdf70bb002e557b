/*
 * Collects everything for one HTTP request (URL, query parameters, headers, authentication and
 * payload) through fluent setters that each return this, then sends it through
 * HttpApplicationSupport. Nothing is sent before sendAndGetResponse, except that the resolved
 * bearer methods run a whole token request at once. The authentication setters share fields, so
 * the setter called last decides httpAuthentication, while values set by earlier setters stay in
 * place.
 */
package cz.melranor.pn5.remote.http;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class HttpRequestBuilder
{
	protected final HttpApplicationSupport httpApplicationSupport;
	protected String url;
	protected final String method;
	protected final Map<String, String> headers = new HashMap<>();

	protected String httpAuthentication;
	protected String authUsername;
	protected String authPassword;
	protected String authToken;
	protected String authDomain;
	protected String authWorkstation;
	protected String certificate;
	protected String key;

	/**
	 * A HashMap, so a repeated key keeps only the last value, and the encoded parameters follow no
	 * fixed order.
	 */
	protected final Map<String, String> queryParams = new HashMap<>();
	protected String payload;
	/**
	 * Set by the binary payload setters, whose payload holds the bytes as Base64.
	 */
	protected boolean payloadIsBinary;

	public HttpRequestBuilder(HttpApplicationSupport httpApplicationSupport, String url, String method) {
		this.httpApplicationSupport = httpApplicationSupport;
		this.url = url;
		this.method = method;
	}

	/**
	 * String.replace swaps every literal occurrence: for example, "/a/{id}/b/{id}" with ("{id}",
	 * "7") becomes "/a/7/b/7".
	 */
	public HttpRequestBuilder replaceInUrl(String placeholder, String value) {
		this.url = this.url.replace(placeholder, value);
		return this;
	}

	public HttpRequestBuilder withQueryParam(String key, String value) {
		this.queryParams.put(key, value);
		return this;
	}

	/**
	 * Several values go as one header, joined with ", ".
	 */
	public HttpRequestBuilder withHeader(String key, String... values) {
		// A repeated key replaces the earlier value rather than adding a second header.
		this.headers.put(key, String.join(", ", values));
		return this;
	}

	public HttpRequestBuilder withBasicAuth(String user, String password) {
		this.httpAuthentication = "basic";
		this.authUsername = user;
		this.authPassword = password;
		return this;
	}

	public HttpRequestBuilder withBearerAuth(String token) {
		this.httpAuthentication = "bearer";
		this.authToken = token;
		return this;
	}

	/**
	 * Sends a client-credentials token request through the same application right away, so the
	 * session must already be started, and a reply other than 200 fails the assertion there.
	 */
	public HttpRequestBuilder withBearerAuthResolved(String oAuthEndpoint, String clientId, String clientSecret,
			String scope)
	{
		return withBearerAuth(HttpUtils.obtainAuthorizationToken(httpApplicationSupport, oAuthEndpoint,
				clientId, clientSecret, scope));
	}

	/**
	 * Works the same way, but uses a password grant that carries the user's name and password
	 * along with the client credentials.
	 */
	public HttpRequestBuilder withBearerAuthResolved(String oAuthEndpoint, String clientId, String clientSecret,
			String scope, String userName, String userPassword)
	{
		return withBearerAuth(HttpUtils.obtainAuthorizationToken(httpApplicationSupport, oAuthEndpoint,
				clientId, clientSecret, scope, userName, userPassword));
	}

	public HttpRequestBuilder withNtlmAuth(String domain, String username, String password, String workstation) {
		this.httpAuthentication = "ntlm";
		this.authUsername = username;
		this.authPassword = password;
		this.authDomain = domain;
		this.authWorkstation = workstation;
		return this;
	}

	/**
	 * The remote agent presents this certificate and key (their paths) to the server.
	 */
	public HttpRequestBuilder withClientCertAuth(String certificate, String key) {
		this.certificate = certificate;
		this.key = key;
		return this;
	}

	public HttpRequestBuilder withPayload(String payload) {
		this.payload = payload;
		return this;
	}

	/**
	 * The path is resolved as a classpath resource and read as UTF-8 text; any failure, a missing
	 * resource included, is rethrown as IllegalArgumentException with the stack trace in the
	 * message.
	 */
	public HttpRequestBuilder withPayloadFromFile(String path) {
		try {
			URL url = getClass().getClassLoader().getResource(path);
			if (url == null)
				throw new IllegalArgumentException("Did not find file on classpath: " + path);
			this.payload = Files.readString(Path.of(url.toURI()));
			return this;
		}
		catch (Exception e) {
			throw new IllegalArgumentException("Failed to read payload file " + path + ": "
					+ ExceptionUtils.getStackTrace(e));
		}
	}

	public HttpRequestBuilder withBinaryPayload(byte[] payload) {
		// Base64 lets raw bytes travel in the string field: for example, the bytes 1, 2, 3 become
		// "AQID".
		this.payload = Base64.getEncoder().encodeToString(payload);
		this.payloadIsBinary = true;
		return this;
	}

	/**
	 * Like withPayloadFromFile, the path is resolved against the classpath.
	 */
	public HttpRequestBuilder withBinaryPayloadFromFile(String path) {
		try {
			URL url = getClass().getClassLoader().getResource(path);
			if (url == null)
				throw new IllegalArgumentException("Did not find file on classpath: " + path);
			return withBinaryPayload(Files.readAllBytes(Path.of(url.toURI())));
		}
		catch (Exception e) {
			throw new IllegalArgumentException("Failed to read payload file " + path + ": "
					+ ExceptionUtils.getStackTrace(e));
		}
	}

	public HttpRequestBuilder replaceInPayload(String placeholder, String value) {
		// Stops a call made before any payload setter, where replace would run on null.
		if (payload == null)
			throw new IllegalStateException("Payload has not yet been set");
		payload = payload.replace(placeholder, value);
		return this;
	}

	/**
	 * The headers sent with the request, a copy of the ones set so far.
	 */
	protected Map<String, String> getAllHeaders() {
		// This copy is what sendRequest stores in the response's request record, so later
		// withHeader calls on this builder do not change that record.
		return new HashMap<>(headers);
	}

	public HttpResponse sendAndGetResponse()
	{
		// The parameters are encoded and appended at send time, so each call sends the builder's
		// current state again.
		String enrichedUrl = HttpUtils.enrichUrl(url, queryParams);

		return httpApplicationSupport.sendRequest(enrichedUrl, method, getAllHeaders(),
				httpAuthentication, authUsername, authPassword, authToken, authDomain, authWorkstation,
				certificate, key, payload, payloadIsBinary, HttpResponse.class);
	}
}
