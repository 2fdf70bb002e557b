package cz.melranor.pn5.remote.http;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.Optional;

import org.assertj.core.api.Assertions;
import org.assertj.core.api.ObjectAssert;

public class SoapResponse extends HttpResponse {

    /**
     * The cast is needed because registerModule and configure return ObjectMapper. Unknown
     * properties are ignored so a POJO may declare only the fields it checks, and the time module
     * lets java.time fields bind.
     */
    private static final XmlMapper MAPPER = (XmlMapper) new XmlMapper()
            .registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Override
    public SoapResponse printRequest() {
        return (SoapResponse) super.printRequest();
    }

    @Override
    public SoapResponse printResponse() {
        super.printResponse();
        return this;
    }

    @Override
    public SoapResponse assertStatus(int status) {
        return (SoapResponse) super.assertStatus(status);
    }

    @Override
    public SoapResponse assertBodyIsNotEmpty() {
        return (SoapResponse) super.assertBodyIsNotEmpty();
    }

    @Override
    public SoapResponse assertPayloadContains(String needle) {
        return (SoapResponse) super.assertPayloadContains(needle);
    }

    @Override
    public SoapResponse assertHeaderReceived(String headerName) {
        return (SoapResponse) super.assertHeaderReceived(headerName);
    }

    @Override
    public SoapResponse assertHeaderContains(String headerName, String value) {
        return (SoapResponse) super.assertHeaderContains(headerName, value);
    }

    /**
     * Deserialize the first element of the SOAP body as provided POJO class
     * Conversion is performed using Jackson XML mapper with Java time support,
     * ignoring unknown properties.
     * Note that all Jackson annotations can be used
     *
     * @param poJoClass Object class
     * @param <PoJoClass> POJO class
     * @return Instance of object class
     */
    public <PoJoClass> PoJoClass payloadAs(Class<PoJoClass> poJoClass) {
        return Optional.ofNullable(payload)
                .map(body -> {
                    try {
                        // Malformed XML surfaces as IllegalArgumentException, distinct from the
                        // IllegalStateException thrown below.
                        return MAPPER.readTree(body);
                    } catch (JsonProcessingException e) {
                        throw new IllegalArgumentException(e);
                    }
                })
                .map(root -> root.path("Body"))
                .filter(body -> body.elements().hasNext())
                .map(body -> body.elements().next())
                .map(response -> MAPPER.convertValue(response, poJoClass))
                .orElseThrow(() -> new IllegalStateException(String.format("Failed to map response '%s' onto %s", payload, poJoClass.getSimpleName())));
    }

    /**
     * Assert response body upon provided POJO class
     * Conversion is performed the same way as in {@link #payloadAs(Class)}.
     * Note that all Jackson annotations can be used
     *
     * @param poJoClass Object class
     * @param <PoJoClass> POJO class
     * @return AssertJ object assert instance
     */
    public <PoJoClass> ObjectAssert<PoJoClass> assertThatPayload(Class<PoJoClass> poJoClass) {
        return Assertions.assertThat(payloadAs(poJoClass));
    }

}
