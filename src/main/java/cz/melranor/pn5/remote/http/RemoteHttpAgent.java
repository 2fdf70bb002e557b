/*
 * Sends HTTP requests through a remote WebDriver session by registering extra session commands and
 * running them on the inherited driver. Each verb method passes its URL, headers and optional
 * payload to executeCommand. That method packs them into a parameter map, executes the named
 * command and wraps the returned Response in an HttpResponse. The parent class receives the
 * capabilities and farm URL given to the constructor.
 */
package cz.melranor.pn5.remote.http;

import cz.melranor.pn5.core.webdriver.AbstractRemoteDriverAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.openqa.selenium.remote.CommandInfo;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.http.HttpMethod;

public class RemoteHttpAgent extends AbstractRemoteDriverAgent
    implements HttpAgent {

  private static final String DELETE_COMMAND = "rest_delete";
  private static final String GET_COMMAND = "rest_get";
  private static final String PATCH_COMMAND = "rest_patch";
  private static final String POST_COMMAND = "rest_post";
  private static final String PUT_COMMAND = "rest_put";

  /**
   * Maps each command name to a session-scoped endpoint. All five are sent as POST, and the
   * intended HTTP verb appears only as the path suffix.
   */
  private static final Map<String, CommandInfo> ADDITIONAL_COMMANDS =
      new HashMap<String, CommandInfo>() {
        {
          put(
              DELETE_COMMAND,
              new CommandInfo("/session/:sessionId/dr8-http/delete", HttpMethod.POST));
          put(GET_COMMAND,
              new CommandInfo("/session/:sessionId/dr8-http/get", HttpMethod.POST));
          put(
              PATCH_COMMAND,
              new CommandInfo("/session/:sessionId/dr8-http/patch", HttpMethod.POST));
          put(
              POST_COMMAND,
              new CommandInfo("/session/:sessionId/dr8-http/post", HttpMethod.POST));
          put(PUT_COMMAND,
              new CommandInfo("/session/:sessionId/dr8-http/put", HttpMethod.POST));
        }
      };

  public RemoteHttpAgent(Map<String, Object> capabilities, String farmUrl) {
    super(capabilities, farmUrl);
  }

  /**
   * Returns the one static table that every instance shares.
   */
  protected Map<String, CommandInfo> getAdditionalCommands() {
    return ADDITIONAL_COMMANDS;
  }

  @Override
  public HttpResponse delete(String url, Map<String, Object> headers) {
    // Delete and get send no payload, so the four-argument overload leaves the payload key out of
    // the parameter map.
    return executeCommand(url, headers, DELETE_COMMAND, HttpResponse::new);
  }

  @Override
  public HttpResponse get(String url, Map<String, Object> headers) {
    return executeCommand(url, headers, GET_COMMAND, HttpResponse::new);
  }

  @Override
  public HttpResponse patch(String url, Object payload, Map<String, Object> headers) {
    return executeCommand(url, headers, PATCH_COMMAND, HttpResponse::new, payload);
  }

  @Override
  public HttpResponse post(String url, Object payload, Map<String, Object> headers) {
    return executeCommand(url, headers, POST_COMMAND, HttpResponse::new, payload);
  }

  @Override
  public HttpResponse put(String url, Object payload, Map<String, Object> headers) {
    return executeCommand(url, headers, PUT_COMMAND, HttpResponse::new, payload);
  }

  @Override
  public void quit() {
    // Ends the remote session of the driver inherited from the parent class.
    driver.quit();
  }

  protected HttpResponse executeCommand(
      String url,
      Map<String, Object> headers,
      String command,
      Function<Response, HttpResponse> constructor,
      Object payload) {

    // This map becomes the command's parameters. The url and headers keys are always set, even
    // when their values are null. The payload key is added only when the payload is non-null.
    Map<String, Object> map = new HashMap<>();
    map.put("url", url);
    map.put("headers", headers);
    if (payload != null) {
      map.put("payload", payload);
    }
    // A null Response from execute becomes an IllegalStateException naming the command and URL,
    // for example "Failed to make rest_get request 'x'". Otherwise the constructor function wraps
    // the Response.
    return Optional.ofNullable(driver.execute(command, map))
        .map(constructor)
        .orElseThrow(
            () -> new IllegalStateException(
                String.format("Failed to make %s request '%s'", command, url)));
  }

  protected HttpResponse executeCommand(
      String url,
      Map<String, Object> headers,
      String command,
      Function<Response, HttpResponse> constructor) {
    // Passing a null payload means the payload key is never sent for these calls.
    return executeCommand(url, headers, command, constructor, null);
  }
}
