/*
 * Runs REST calls over a remote HTTP agent tied to a session. Starting the session creates the
 * agent, and closing it releases the agent and clears the field. prepareRequest returns a builder
 * whose three interfaces narrow what may follow. RequestBase sets auth, headers, path and query
 * parameters and picks a payload. WithPayload fills placeholders and sends PATCH, POST or PUT.
 * NoPayload adds query parameters and sends GET or DELETE. A send resolves the URL, calls the
 * matching agent verb and wraps the result as a RestResponse.
 */
package cz.melranor.pn5.remote.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.SessionManager;
import cz.melranor.pn5.core.webdriver.ApplicationSupport;
import cz.melranor.pn5.core.webdriver.RemoteDriverAgent;
import cz.melranor.pn5.remote.http.HttpResponseOld;
import cz.melranor.pn5.remote.http.RemoteHttpAgentOld;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.assertj.core.util.TriFunction;

public class RestApplicationSupport extends ApplicationSupport<RestApplication>
    implements RestApplication, SessionManager<RestApplication> {

  /**
   * Null until the session starts and again after it closes. Every send goes through this field.
   */
  protected RemoteHttpAgentOld agent;

  public RestApplicationSupport(CoreAccessor core, String driverUrl, Map<String, Object> capabilities) {
    super(core, driverUrl, capabilities);
  }

  @Override
  protected void startSessionImplementation() {
    agent = newAgent();
  }

  @Override
  public RemoteHttpAgentOld newAgent() {
    return new RemoteHttpAgentOld(getLogger(), this.capabilities, this.driverUrl);
  }

  @Override
  public RemoteDriverAgent agent() {
    return agent;
  }

  @Override
  protected void closeSessionImplementation() {
    // Clearing the field after closing means a second close does nothing, and a later send finds
    // no agent.
    if (agent != null) {
      attemptClosingSession(agent);
      agent = null;
    }
  }

  @Override
  public RequestBase prepareRequest(String url) {
    return new RequestBuilder(this, url);
  }

  /**
   * One object implements all three stages and returns itself, so the interfaces limit only the
   * caller's view, not the state.
   */
  private static class RequestBuilder implements RequestBase, WithPayload, NoPayload {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final RestApplicationSupport application;
    private final String url;

    /**
     * Keyed by name, so setting a header, path or query parameter twice keeps the last value.
     */
    private Map<String, Object> headers = new HashMap<>();
    private Map<String, String> queryParams = new HashMap<>();
    private Map<String, String> pathParams = new HashMap<>();
    private String payload;

    public RequestBuilder(RestApplicationSupport application, String url) {
      this.application = application;
      this.url = url;
    }

    @Override
    public RequestBuilder withBasicAuth(String user, String password) {
      // The credentials are joined as "user:password" and encoded with the platform default
      // charset. Both auth methods write the same Authorization header, so the last call wins.
      // Example: "a" and "b" give "Basic YTpi".
      String encoded = Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
      headers.put("Authorization", "Basic " + encoded);
      return this;
    }

    @Override
    public RequestBuilder withBearerTokenAuth(String token) {
      headers.put("Authorization", "Bearer " + token);
      return this;
    }

    @Override
    public RequestBuilder withHeader(String key, Object value) {
      headers.put(key, value);
      return this;
    }

    @Override
    public RequestBuilder withPathParam(String key, String value) {
      pathParams.put(key, value);
      return this;
    }

    @Override
    public RequestBuilder withQueryParam(String key, String value) {
      queryParams.put(key, value);
      return this;
    }

    @Override
    public RequestBuilder withJsonPayload(String json) {
      this.payload = json;
      return this;
    }

    @Override
    public RequestBuilder withPojoPayload(Object payload) {
      try {
        this.payload = MAPPER.writeValueAsString(payload);
        return this;
      } catch (JsonProcessingException e) {
        throw new IllegalStateException("Failed to serialize payload", e);
      }
    }

    @Override
    public RequestBuilder withPayloadFromFile(String path) {
      try {
        // The path is resolved on the classpath and the lines are rejoined with "\n", so a final
        // line break is dropped. A missing resource makes getResource return null, and the
        // resulting NullPointerException is reported as IllegalArgumentException.
        this.payload = String.join("\n", Files.readAllLines(Paths.get(getClass().getClassLoader().getResource(path).toURI())));
        return this;
      } catch (NullPointerException | IOException | URISyntaxException e) {
        throw new IllegalArgumentException(String.format("Failed to read payload file '%s'", path), e);
      }
    }

    @Override
    public RequestBuilder replace(String placeholder, String value) {
      // Placeholders have the form #{name}, and every occurrence is replaced by the literal value.
      // Example: replace("id", "7") turns {"id":"#{id}"} into {"id":"7"}.
      this.payload = payload.replace("#{" + placeholder + "}", value);
      return this;
    }

    @Override
    public RestResponse sendDelete() {
      // Called before reading application.agent, which is only set once the session has started.
      application.checkSessionStarted();
      return doSendAndQuit(application.agent, application.agent::delete);
    }

    @Override
    public RestResponse sendGet() {
      application.checkSessionStarted();
      return doSendAndQuit(application.agent, application.agent::get);
    }

    @Override
    public RestResponse sendPatch() {
      application.checkSessionStarted();
      return doSendAndQuit(application.agent, application.agent::patch);
    }

    @Override
    public RestResponse sendPost() {
      application.checkSessionStarted();
      return doSendAndQuit(application.agent, application.agent::post);
    }

    @Override
    public RestResponse sendPut() {
      application.checkSessionStarted();
      return doSendAndQuit(application.agent, application.agent::put);
    }

    /**
     * Java picks this overload for delete and get because they take two arguments. patch, post and
     * put take three and match the TriFunction overload.
     */
    private RestResponse doSendAndQuit(RemoteHttpAgentOld agent, BiFunction<String, Map<String, Object>, HttpResponseOld> send) {
      return doSend(send);
    }

    private RestResponse doSendAndQuit(RemoteHttpAgentOld agent, TriFunction<String, Object, Map<String, Object>, HttpResponseOld> send) {
      return doSend(send);
    }

    /**
     * Path parameters are resolved first, then the query string is appended, and only then is the
     * request sent. orElseThrow fires only if a step yields null.
     */
    private RestResponse doSend(BiFunction<String, Map<String, Object>, HttpResponseOld> send) {
      return Optional.of(url)
          .map(this::resolvePathParams)
          .map(this::applyQueryParams)
          .map(u -> send.apply(u, headers))
          .map(RestResponse::new)
          .orElseThrow(() -> new IllegalStateException(String.format("Request '%s' failed ", url)));
    }

    /**
     * The payload variant resolves path parameters and sends the body, and no query string is
     * appended on this path.
     */
    private RestResponse doSend(TriFunction<String, Object, Map<String, Object>, HttpResponseOld> send) {
      return Optional.of(url)
          .map(this::resolvePathParams)
          .map(u -> send.apply(u, payload, headers))
          .map(RestResponse::new)
          .orElseThrow(() -> new IllegalStateException(String.format("Request '%s' failed ", url)));
    }

    private String resolvePathParams(String url) {
      // Each key replaces every ":key" in the URL that no further word character follows, so
      // ":id" leaves ":idx" alone. Example: "/users/:id" with id=5 gives "/users/5". The combiner
      // is never called because the stream is sequential.
      return pathParams.entrySet().stream().reduce(url, (acc, e) -> acc.replaceAll(":" + e.getKey() + "(?!\\w)", e.getValue()), (u1, u2) -> u1);
    }

    /**
     * Pairs are joined with "&" in HashMap order and appended as given. Example: {a=1} turns "/x"
     * into "/x?a=1". An empty map leaves the URL unchanged.
     */
    private String applyQueryParams(String url) {
      return queryParams.isEmpty() ? url :
          queryParams.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
              .collect(Collectors.collectingAndThen(Collectors.joining("&"), p -> url + "?" + p));
    }

  }

  /**
   * First stage of a request, where auth, headers, path parameters and the payload choice are
   * made.
   */
  public interface RequestBase extends NoPayload {

    RequestBase withBasicAuth(String user, String password);

    RequestBase withBearerTokenAuth(String token);

    RequestBase withHeader(String key, Object value);

    RequestBase withPathParam(String key, String value);

    /**
     * Narrows the return type, so after a query parameter the chain can only add more query
     * parameters or send GET or DELETE.
     */
    @Override
    NoPayload withQueryParam(String key, String value);

    WithPayload withJsonPayload(String payload);

    WithPayload withPojoPayload(Object payload);

    WithPayload withPayloadFromFile(String payloadResource);

  }

  /**
   * Stage for requests without a body.
   */
  public interface NoPayload {

    NoPayload withQueryParam(String key, String value);

    RestResponse sendDelete();

    RestResponse sendGet();

  }

  /**
   * Stage reached only by choosing a payload, so PATCH, POST and PUT always follow one of the
   * payload methods.
   */
  public interface WithPayload {

    WithPayload replace(String key, String value);

    RestResponse sendPatch();

    RestResponse sendPost();

    RestResponse sendPut();

  }

}
