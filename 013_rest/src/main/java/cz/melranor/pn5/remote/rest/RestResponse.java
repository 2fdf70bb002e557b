/*
 * Wraps a remote-driver response whose value is a map with body, status, headers and error
 * entries. It exposes the body as text, as a JSON-mapped object and through AssertJ status checks.
 */
package cz.melranor.pn5.remote.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.assertj.core.api.ObjectAssert;

import static org.assertj.core.api.Assertions.assertThat;

public class RestResponse implements Response {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final org.openqa.selenium.remote.Response delegate;

    protected final String body;

    private final long status;

    private final Map<String, Object> headers;

    private final String error;

    RestResponse(org.openqa.selenium.remote.Response delegate) {
        this.delegate = delegate;
        this.body = (String)((Map<?, ?>)delegate.getValue()).get("body");
        // The value must be a map, and status must be present as a Long, because unboxing a null
        // into the long field throws NullPointerException.
        this.status = (Long)((Map<?, ?>)delegate.getValue()).get("status");
        this.headers = (Map<String, Object>)((Map<?, ?>)delegate.getValue()).get("headers");
        this.error = (String)((Map<?, ?>)delegate.getValue()).get("error");
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public <RESULT> RESULT as(Class<RESULT> resultType) {
        try {
            // Jackson parse or mapping errors are rethrown unchecked as IllegalArgumentException.
            return MAPPER.readValue(body, resultType);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public RestResponse assertStatus(int status) {
        // The int argument widens to long for the comparison, and a failure message includes the
        // whole response body.
        assertThat(this.status)
                .as("Failed with response body:\n%s", body)
                .isEqualTo(status);
        return this;
    }

    @Override
    public <RESULT> ObjectAssert<RESULT> assertThatResponse(Class<RESULT> resultType) {
        return assertThat(as(resultType));
    }
}
