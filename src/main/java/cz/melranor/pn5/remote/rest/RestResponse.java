/*
 * Adds JSON mapping and AssertJ assertions on top of an HttpResponseOld. Status checks are
 * forwarded to it, and the body is read with a shared Jackson mapper.
 */
package cz.melranor.pn5.remote.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import cz.melranor.pn5.remote.http.HttpResponseOld;

import org.assertj.core.api.Assertions;
import org.assertj.core.api.ObjectAssert;

public class RestResponse {

  /**
   * Registers java.time support and ignores unknown JSON properties, so a body with extra fields
   * still maps onto a smaller type.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper()
      .registerModule(new JavaTimeModule())
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private HttpResponseOld delegate;

  public RestResponse(HttpResponseOld delegate) {
    this.delegate = delegate;
  }

  public RestResponse assertStatus(int status) {
    delegate.assertStatus(status);
    return this;
  }

  /**
   * The body is parsed on each call. A JSON error is rethrown as IllegalArgumentException, keeping
   * the parser's message as the cause.
   */
  public <RESULT> RESULT as(Class<RESULT> resultType) {
    try {
      return MAPPER.readValue(delegate.getBody(), resultType);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Maps the body to the type and starts an AssertJ object assertion on the result.
   */
  public <RESULT> ObjectAssert<RESULT> assertThatResponse(Class<RESULT> resultType) {
    return Assertions.assertThat(as(resultType));
  }

  public String getBody() {
    return delegate.getBody();
  }

}
