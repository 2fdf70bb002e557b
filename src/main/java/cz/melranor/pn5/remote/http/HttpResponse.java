/*
 * Holds one HTTP reply, filled in from the remote agent's data, together with a record of the
 * request that produced it, and offers chainable printing and AssertJ checks. Jackson sets the
 * public fields in HttpApplicationSupport.sendRequest, which then sets initialRequest and the
 * application back-reference. Each check returns this, so calls can be chained and ended with
 * andThen to go back to the application for the next request.
 */
package cz.melranor.pn5.remote.http;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

public class HttpResponse
{
	/**
	 * Protected, so subclasses such as RestResponse parse payloads with the same lenient settings.
	 */
	protected static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JavaTimeModule())
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public int status;
	/**
	 * Holds one string per header name, so assertions see a single value for each header.
	 */
	public Map<String, String> headers;
	public String payload;
	public InitialHttpRequest initialRequest;

	protected HttpApplication httpApplication;

	static class InitialHttpRequest
	{
		public String url;
		public String method;
		public Map<String, String> headers;
		public String payload;

		public InitialHttpRequest(String url, String method, Map<String, String> headers, String payload) {
			this.url = url;
			this.method = method;
			this.headers = headers;
			this.payload = payload;
		}
	}

	void setHttpApplication(HttpApplication application) {
		this.httpApplication = application;
	}

	public HttpResponse printRequest()
	{
		// Prints a notice instead of failing when no request record is present.
		if (initialRequest == null)
			System.out.println("Initial request seems to be null");
		else {
			System.out.println("$$$$ Initial request sent by the http driver to the target host was:");
			System.out.println("$$ HTTP Url: " + initialRequest.url);
			System.out.println("$$ HTTP Method: " + initialRequest.method);

			System.out.println("$$ HTTP Headers:");
			initialRequest.headers.forEach((name, value) -> {
				System.out.println(name + ": " + value);
			});
			// The key lookup is exact, so only a header named exactly Host suppresses this note.
			if (!initialRequest.headers.containsKey("Host"))
				System.out.println("$$ Note: The 'Host' header was not set so the driver automatically added it matching the host from the url (to comply with HTTP 1.1)");
			System.out.println("$$ Note: No authentication headers are reproduced here, they were added by the driver if requested");

			System.out.println("$$ HTTP Payload:");
			System.out.println(initialRequest.payload);
		}

		return this;
	}

	public HttpResponse printResponse()
	{
		System.out.println("### Response from the the target host obtained by the http driver was:");

		System.out.println("## HTTP Status: " + status);

		System.out.println("## HTTP Headers:");
		headers.forEach((name, value) -> {
			System.out.println(name + ": " + value);
		});

		System.out.println("## HTTP Payload:");
		System.out.println(payload);

		return this;
	}

	public HttpResponse assertStatus(int status)
	{
		assertThat(this.status)
				.as("HTTP Response status code").isEqualTo(status);
		return this;
	}

	public HttpResponse assertBodyIsNotEmpty()
	{
		// isNotEmpty fails on a null payload as well as on an empty one.
		assertThat(payload)
				.as("HTTP Response body is not empty").isNotEmpty();
		return this;
	}

	public HttpResponse assertPayloadContains(String needle)
	{
		assertThat(payload)
				.as("HTTP Response body contains the specified needle").contains(needle);
		return this;
	}

	public HttpResponse assertHeaderReceived(String headerName)
	{
		assertThat(headers)
				.as("HTTP Response headers contain the specified key at least once").containsKey(headerName);
		return this;
	}

	public HttpResponse assertHeaderContains(String headerName, String value)
	{
		// Checked first, so a missing header fails with its own message before a null value
		// reaches contains; the value check itself is a substring match.
		assertHeaderReceived(headerName);
		assertThat(headers.get(headerName))
				.as("HTTP Response header with specified key contains the specified needle").contains(value);
		return this;
	}

	/**
	 * Returns the application set through setHttpApplication, so the next request can be prepared
	 * in the same chain.
	 */
	public HttpApplication andThen() {
		return httpApplication;
	}
}
