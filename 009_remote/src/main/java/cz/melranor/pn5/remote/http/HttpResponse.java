/*
 * Wraps a Selenium Response whose value is a map, keeping its body, status, headers and error
 * entries, and offers a chainable status assertion.
 */
package cz.melranor.pn5.remote.http;

import java.util.Map;

import org.assertj.core.api.Assertions;
import org.openqa.selenium.remote.Response;

public class HttpResponse {

  protected final Response delegate;
  protected final String body;
  private final long status;
  private final Map<String, Object> headers;
  private final String error;

  public HttpResponse(Response delegate) {
    this.delegate = delegate;
    this.body = (String) ((Map) delegate.getValue()).get("body");
    // Unboxing into a long throws if the status entry is missing or is not a Long.
    this.status = (Long) ((Map) delegate.getValue()).get("status");
    this.headers = (Map) ((Map) delegate.getValue()).get("headers");
    this.error = (String) ((Map) delegate.getValue()).get("error");
  }

  public String getBody() {
    return this.body;
  }

  /**
   * A mismatch fails with the response body in the message.
   */
  public HttpResponse assertStatus(int status) {
    Assertions.assertThat(this.status)
        .as("Failed with response body:\n%s", new Object[]{this.body})
        .isEqualTo(status);
    return this;
  }
}
