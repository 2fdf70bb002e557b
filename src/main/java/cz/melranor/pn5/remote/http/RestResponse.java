/*
 * Wraps an HTTP response so that tests can chain checks while keeping the RestResponse type, and
 * can read the body as a mapped object or as Base64-decoded bytes.
 */
package cz.melranor.pn5.remote.http;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Base64;

import org.assertj.core.api.Assertions;
import org.assertj.core.api.ObjectAssert;

public class RestResponse extends HttpResponse {

    @Override
    public RestResponse printRequest() {
        // The cast narrows the parent's return type and works only if the parent method returns
        // this same object.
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
        return(RestResponse) super.assertHeaderContains(headerName,value);
    }

    public <PoJoClass> PoJoClass payloadAs(Class<PoJoClass> poJoClass) {
        try {
            // Parses the string payload with the inherited MAPPER, and turns a parse or mapping
            // failure into an unchecked IllegalArgumentException.
            return MAPPER.readValue(this.payload, poJoClass);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public <PoJoClass> ObjectAssert<PoJoClass> assertThatPayload(Class<PoJoClass> poJoClass) {
        return Assertions.assertThat(payloadAs(poJoClass));
    }

    public byte[] payloadBinaryAsByteArray() {
        // Uses the standard Base64 alphabet, so "AQI=" gives the two bytes 1 and 2, while
        // malformed text throws IllegalArgumentException.
        return Base64.getDecoder().decode(this.payload);
    }

}
