/*
 * Response returned by REST requests: the inherited print and assert methods are overridden to
 * return RestResponse, and payloadAs maps the JSON body onto a class with the inherited lenient
 * Jackson mapper.
 */
package cz.melranor.pn5.remote.http;

import com.fasterxml.jackson.core.JsonProcessingException;

import org.assertj.core.api.ObjectAssert;

import static org.assertj.core.api.Assertions.assertThat;

public class RestResponse extends HttpResponse
{
	@Override
	public RestResponse printRequest() {
		return (RestResponse) super.printRequest();
	}

	@Override
	public RestResponse printResponse() {
		super.printResponse();
		return this;
	}

	@Override
	public RestResponse assertStatus(int status) {
		return (RestResponse) super.assertStatus(status);
	}

	@Override
	public RestResponse assertBodyIsNotEmpty() {
		return (RestResponse) super.assertBodyIsNotEmpty();
	}

	@Override
	public RestResponse assertPayloadContains(String needle) {
		return (RestResponse) super.assertPayloadContains(needle);
	}

	@Override
	public RestResponse assertHeaderReceived(String headerName) {
		return (RestResponse) super.assertHeaderReceived(headerName);
	}

	@Override
	public RestResponse assertHeaderContains(String headerName, String value) {
		return (RestResponse) super.assertHeaderContains(headerName, value);
	}

	/**
	 * JSON fields without a matching property are ignored by the mapper; malformed JSON is
	 * rethrown as IllegalArgumentException.
	 */
	public <PoJoClass> PoJoClass payloadAs(Class<PoJoClass> poJoClass)
	{
		try {
			return MAPPER.readValue(this.payload, poJoClass);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Parses through payloadAs first, so a parse failure surfaces before any assertion can run.
	 */
	public <PoJoClass> ObjectAssert<PoJoClass> assertThatPayload(Class<PoJoClass> poJoClass) {
		return assertThat(payloadAs(poJoClass));
	}
}
