package cz.melranor.pn5.remote.http;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public abstract class HttpUtils
{
	public static String enrichUrl(String url, Map<String, String> queryParams)
	{
		if (queryParams == null || queryParams.isEmpty())
			return url;

		String queryToAppend = urlEncodeParams(queryParams);
		// So the URL does not currently contain ? anywhere so it does not contain yet any query params
		// we can safely append the question mark and the encoded params
		if (!url.contains("?"))
			return url + "?" + queryToAppend;
		// The URL already contains the question mark, so we do not want to add another one
		// And as it currently ends with the question mark we can just concat the query
		else if (url.endsWith("?"))
			return url + queryToAppend;
		// Do we have and ampersand?
		else if (!url.contains("&"))
			return url + "&" + queryToAppend;
			// Yes, we have the ampersand
		else if (url.endsWith("&"))
			return url + queryToAppend;
			// The query string contains ampersand but the last character is not the ampersand,
			// so add the ampersand before appending the process
		else
			return url + "&" + queryToAppend;
	}

	static String urlEncodeUTF8(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/**
	 * Order follows the map's iteration and is not stable for a HashMap. URLEncoder turns a space
	 * into "+", so {q:"a b"} gives "q=a+b". An empty map gives "".
	 */
	public static String urlEncodeParams(Map<String, String> params) {
		return params.entrySet().stream()
				.map(p -> urlEncodeUTF8(p.getKey()) + "=" + urlEncodeUTF8(p.getValue()))
				.reduce((p1, p2) -> p1 + "&" + p2)
				.orElse("");
	}

	/**
	 * Client-credentials token request. The client identity goes in the Basic auth header, and a
	 * non-200 reply fails the assertion before any parsing.
	 */
	public static String obtainAuthorizationToken(HttpApplicationSupport httpApplicationSupport,
			String identityServiceUrl, String identityName, String identityPassword, String scope)
	{
		return httpApplicationSupport.prepareRestRequest(identityServiceUrl, "POST")
				.withBasicAuth(identityName, identityPassword)
				.withHeader("Content-Type", "application/x-www-form-urlencoded")
				.withPayload("grant_type=client_credentials&scope=" + urlEncodeUTF8(scope))
				.sendAndGetResponse()
				.assertStatus(200)
				.payloadAs(AccessTokenResponse.class).accessToken;
	}

	/**
	 * Password-grant token request. Client credentials go both in Basic auth and in the form body.
	 */
	public static String obtainAuthorizationToken(HttpApplicationSupport httpApplicationSupport,
			String identityServiceUrl, String identityName, String identityPassword, String scope, String userName, String userPassword)
	{
		return httpApplicationSupport.prepareRestRequest(identityServiceUrl, "POST")
				.withBasicAuth(identityName, identityPassword)
				.withHeader("Content-Type", "application/x-www-form-urlencoded")
				.withPayload("grant_type=password&client_id=" + urlEncodeUTF8(identityName) + "&client_secret=" + urlEncodeUTF8(identityPassword)
						+ "&username=" + urlEncodeUTF8(userName)
						+ "&password=" + urlEncodeUTF8(userPassword)
				+ "&scope=" + urlEncodeUTF8(scope))
				.sendAndGetResponse()
				.assertStatus(200)
				.payloadAs(AccessTokenResponse.class).accessToken;
	}

	/**
	 * Only access_token is read. Other token fields are dropped because the response mapper
	 * ignores unknown properties.
	 */
	static class AccessTokenResponse
	{
		@JsonProperty("access_token")
		private String accessToken;
	}
}
