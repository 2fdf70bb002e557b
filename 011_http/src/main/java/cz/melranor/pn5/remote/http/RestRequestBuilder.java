/*
 * Builds JSON-oriented HTTP requests on top of HttpRequestBuilder. Each inherited setter is
 * overridden only to narrow its return type, so a fluent chain keeps access to
 * withJsonFromPojoPayload and ends in a RestResponse. The object payload is turned into JSON text
 * and stored in the same payload field the text setters use, so replaceInPayload can still run on
 * it afterwards. Sending joins the query parameters into the URL and passes the builder's fields
 * to HttpApplicationSupport.sendRequest, asking for a RestResponse.
 */
package cz.melranor.pn5.remote.http;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class RestRequestBuilder extends HttpRequestBuilder
{
	/**
	 * One default Jackson mapper shared by all instances, used only to serialize objects given to
	 * withJsonFromPojoPayload.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public RestRequestBuilder(HttpApplicationSupport httpApplication, String url, String method) {
		super(httpApplication, url, method);
	}

	/**
	 * These casts hold because each parent setter returns this, and this is a RestRequestBuilder.
	 */
	@Override
	public RestRequestBuilder replaceInUrl(String placeholder, String value) {
		return (RestRequestBuilder) super.replaceInUrl(placeholder, value);
	}

	@Override
	public RestRequestBuilder withQueryParam(String key, String value) {
		return (RestRequestBuilder) super.withQueryParam(key, value);
	}

	@Override
	public RestRequestBuilder withHeader(String key, String value) {
		return (RestRequestBuilder) super.withHeader(key, value);
	}

	@Override
	public RestRequestBuilder withBasicAuth(String user, String password) {
		return (RestRequestBuilder) super.withBasicAuth(user, password);
	}

	@Override
	public RestRequestBuilder withBearerAuth(String token) {
		return (RestRequestBuilder) super.withBearerAuth(token);
	}

	@Override
	public RestRequestBuilder withBearerAuthResolved(String oAuthEndpoint, String clientId, String clientSecret,
			String scope)
	{
		return (RestRequestBuilder) super.withBearerAuthResolved(oAuthEndpoint, clientId, clientSecret, scope);
	}

	@Override
	public RestRequestBuilder withBearerAuthResolved(String oAuthEndpoint, String clientId, String clientSecret,
			String scope, String userName, String userPassword)
	{
		return (RestRequestBuilder) super.withBearerAuthResolved(oAuthEndpoint, clientId, clientSecret, scope,
				userName, userPassword);
	}

	@Override
	public RestRequestBuilder withNtlmAuth(String domain, String username, String password, String workstation) {
		return (RestRequestBuilder) super.withNtlmAuth(domain, username, password, workstation);
	}

	@Override
	public RestRequestBuilder withPayload(String payload) {
		return (RestRequestBuilder) super.withPayload(payload);
	}

	@Override
	public RestRequestBuilder withPayloadFromFile(String path) {
		return (RestRequestBuilder) super.withPayloadFromFile(path);
	}

	@Override
	public RestRequestBuilder replaceInPayload(String placeholder, String value) {
		return (RestRequestBuilder) super.replaceInPayload(placeholder, value);
	}

	/**
	 * Replaces any earlier payload; a serialization failure becomes an IllegalArgumentException
	 * with the Jackson exception as its cause.
	 */
	public RestRequestBuilder withJsonFromPojoPayload(Object payload)
	{
		try {
			this.payload = MAPPER.writeValueAsString(payload);
			return this;
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("Failed to serialize payload to JSON", e);
		}
	}

	/**
	 * Query parameters are appended only here, so replaceInUrl calls made after withQueryParam
	 * never touch the parameter values.
	 */
	@Override
	public RestResponse sendAndGetResponse() {
		String enrichedUrl = HttpUtils.enrichUrl(url, queryParams);

		return httpApplicationSupport.sendRequest(enrichedUrl, method, headers,
				httpAuthentication, authUsername, authPassword, authToken, authDomain, authWorkstation,
				payload, RestResponse.class);
	}
}
