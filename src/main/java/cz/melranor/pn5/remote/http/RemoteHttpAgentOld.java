/*
 * Sends HTTP requests through a remote WebDriver session rather than directly. Each verb maps to a
 * custom command whose endpoint performs the request. The execute method builds a parameter map of
 * url, headers and an optional payload, runs the command on the inherited driver and wraps the
 * returned Response as an HttpResponseOld. quit ends the driver session, after which no further
 * commands can run.
 */
package cz.melranor.pn5.remote.http;

import cz.melranor.pn5.core.Logger;
import cz.melranor.pn5.core.webdriver.AbstractRemoteDriverAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.openqa.selenium.remote.CommandInfo;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.http.HttpMethod;

public class RemoteHttpAgentOld extends AbstractRemoteDriverAgent implements HttpAgentOld {

  private static final String DELETE_COMMAND = "rest_delete";
  private static final String GET_COMMAND = "rest_get";
  private static final String PATCH_COMMAND = "rest_patch";
  private static final String POST_COMMAND = "rest_post";
  private static final String PUT_COMMAND = "rest_put";
  /**
   * Every command goes to the remote end with HTTP POST, and the real verb is picked by the last
   * path segment, e.g. rest_delete goes to ".../dr8-http/delete".
   */
  private static final Map<String, CommandInfo> ADDITIONAL_COMMANDS = new HashMap<String, CommandInfo>() {{
    put(DELETE_COMMAND, new CommandInfo("/session/:sessionId/dr8-http/delete", HttpMethod.POST));
    put(GET_COMMAND, new CommandInfo("/session/:sessionId/dr8-http/get", HttpMethod.POST));
    put(PATCH_COMMAND, new CommandInfo("/session/:sessionId/dr8-http/patch", HttpMethod.POST));
    put(POST_COMMAND, new CommandInfo("/session/:sessionId/dr8-http/post", HttpMethod.POST));
    put(PUT_COMMAND, new CommandInfo("/session/:sessionId/dr8-http/put", HttpMethod.POST));
  }};

  public RemoteHttpAgentOld(Logger logger, Map<String, Object> capabilities, String farmUrl) {
    super(logger, capabilities, farmUrl);
  }

  /**
   * Hands the base class the command table so the custom command names can be executed.
   */
  @Override
  protected Map<String, CommandInfo> getAdditionalCommands() {
    return ADDITIONAL_COMMANDS;
  }

  @Override
  public HttpResponseOld delete(String url, Map<String, Object> headers) {
    // DELETE and GET send no payload, so the four-argument overload leaves the "payload" key out
    // of the parameters.
    return executeCommand(url, headers, DELETE_COMMAND, HttpResponseOld::new);
  }

  @Override
  public HttpResponseOld get(String url, Map<String, Object> headers) {
    return executeCommand(url, headers, GET_COMMAND, HttpResponseOld::new);
  }

  @Override
  public HttpResponseOld patch(String url, Object payload, Map<String, Object> headers) {
    return executeCommand(url, headers, PATCH_COMMAND, HttpResponseOld::new, payload);
  }

  @Override
  public HttpResponseOld post(String url, Object payload, Map<String, Object> headers) {
    return executeCommand(url, headers, POST_COMMAND, HttpResponseOld::new, payload);
  }

  @Override
  public HttpResponseOld put(String url, Object payload, Map<String, Object> headers) {
    return executeCommand(url, headers, PUT_COMMAND, HttpResponseOld::new, payload);
  }

  @Override
  public void quit() {
    driver.quit();
  }

  /**
   * Shared path for all five verbs, and the constructor argument decides how the raw Response is
   * wrapped.
   */
  protected HttpResponseOld executeCommand(
      String url, Map<String, Object> headers, String command, Function<Response, HttpResponseOld> constructor, Object payload) {
    Map<String, Object> map = new HashMap<>();
    map.put("url", url);
    map.put("headers", headers);

    // A null payload is left out rather than sent as a null value. Headers are always put, even
    // when null.
    if (payload != null) {
      map.put("payload", payload);
    }

    // A null Response from the driver becomes an IllegalStateException such as "Failed to make
    // rest_get request '/x'".
    return Optional.ofNullable(driver.execute(command, map))
        .map(constructor)
        .orElseThrow(() -> new IllegalStateException(
            String.format("Failed to make %s request '%s'", command, url)));
  }

  protected HttpResponseOld executeCommand(
      String url, Map<String, Object> headers, String command, Function<Response, HttpResponseOld> constructor) {
    return executeCommand(url, headers, command, constructor, null);
  }

}
