/*
 * Wraps the HTTP reply of a SOAP call, passing status checks and the raw body through and mapping
 * the first element inside the SOAP Body onto a caller-given type, directly or as an AssertJ
 * assertion.
 */
package cz.melranor.pn5.remote.soap;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import cz.melranor.pn5.remote.http.HttpResponseOld;

import java.util.Optional;

import org.assertj.core.api.Assertions;
import org.assertj.core.api.ObjectAssert;

import static java.lang.String.format;

public class SoapResponse {

	/**
	 * Unknown XML elements are ignored during mapping, and Java time types are supported.
	 */
	private static final XmlMapper MAPPER = (XmlMapper) new XmlMapper()
		.registerModule(new JavaTimeModule())
		.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private HttpResponseOld delegate;

	public SoapResponse(HttpResponseOld delegate) {
		this.delegate = delegate;
	}

	public SoapResponse assertStatus(int status) {
		delegate.assertStatus(status);
		return this;
	}

	/**
	 * The body is parsed to a tree, its "Body" child taken and that child's first element
	 * converted. For Envelope/Body/GetXResponse, the GetXResponse node is mapped. A null body, no
	 * Body element or an empty Body gives IllegalStateException with the raw body; unparseable XML
	 * gives IllegalArgumentException.
	 */
	public <RESULT> RESULT as(Class<RESULT> resultType) {
		return Optional.ofNullable(delegate.getBody())
			.map(body -> {
				try {
					return MAPPER.readTree(body);
				} catch (JsonProcessingException e) {
					throw new IllegalArgumentException(e);
				}
			})
			.map(root -> root.path("Body"))
			.filter(body -> body.elements().hasNext())
			.map(body -> body.elements().next())
			.map(response -> MAPPER.convertValue(response, resultType))
			.orElseThrow(() -> new IllegalStateException(
				format("Failed to map response '%s' onto %s", delegate.getBody(), resultType.getSimpleName())));
	}

	public <RESULT> ObjectAssert<RESULT> assertThatResponse(Class<RESULT> resultType) {
		return Assertions.assertThat(as(resultType));
	}

	public String getBody() {
		return delegate.getBody();
	}
}
