/*
 * Wraps a remote driver Response whose value is a map holding the body, status, headers and error
 * of an HTTP call, and exposes the body plus a status assertion.
 */
package cz.melranor.pn5.remote.http;

import java.util.Map;

import org.assertj.core.api.Assertions;
import org.openqa.selenium.remote.Response;

@SuppressWarnings("unchecked")
public class HttpResponseOld {

  protected final Response delegate;
  protected final String body;
  private final long status;
  private final Map<String, Object> headers;
  private final String error;

  /**
   * The response value must be a Map, and "status" must be a Long, because unboxing a missing
   * status throws.
   */
  public HttpResponseOld(Response delegate) {
    this.delegate = delegate;
    this.body = (String) ((Map) delegate.getValue()).get("body");
    this.status = (Long) ((Map) delegate.getValue()).get("status");
    this.headers = (Map) ((Map) delegate.getValue()).get("headers");
    this.error = (String) ((Map) delegate.getValue()).get("error");
  }

  public String getBody() {
    return body;
  }

  /**
   * The failure message includes the raw body, so a wrong status shows what the server returned.
   */
  public HttpResponseOld assertStatus(int status) {
    Assertions.assertThat(this.status)
        .as("Failed with response body:\n%s", body)
        .isEqualTo(status);

    return this;
  }

}
