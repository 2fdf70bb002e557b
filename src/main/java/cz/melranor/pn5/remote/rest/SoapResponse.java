/*
 * Adapts another Response to SOAP. Body text and status checks are passed to the wrapped response.
 * Typed mapping reads the body as XML and converts the first element inside the SOAP Body into the
 * requested class.
 */
package cz.melranor.pn5.remote.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.util.Optional;

import org.assertj.core.api.ObjectAssert;

import static java.lang.String.format;
import static org.assertj.core.api.Assertions.assertThat;

public class SoapResponse implements Response {

    private static final XmlMapper MAPPER = new XmlMapper();

    private final Response delegate;

    SoapResponse(Response delegate) {
        this.delegate = delegate;
    }

    public static SoapResponse wrap(Response response) {
        return new SoapResponse(response);
    }

    @Override
    public String getBody() {
        return delegate.getBody();
    }

    @Override
    public <RESULT> RESULT as(Class<RESULT> resultType) {
        // A null body, a missing Body element or an empty one all leave the Optional empty and
        // give IllegalStateException, and an XML parse error becomes IllegalArgumentException. For
        // example, a Body holding one GetUserResponse element is converted as a whole, and any
        // later sibling elements are ignored.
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
                               format("Failed to map response '%s' onto %s",
                                      delegate.getBody(),
                                      resultType.getSimpleName())));
    }

    @Override
    public SoapResponse assertStatus(int status) {
        // Returns this wrapper rather than the delegate, so chained calls keep the XML mapping.
        delegate.assertStatus(status);
        return this;
    }

    @Override
    public <RESULT> ObjectAssert<RESULT> assertThatResponse(Class<RESULT> resultType) {
        return assertThat(as(resultType));
    }

}
