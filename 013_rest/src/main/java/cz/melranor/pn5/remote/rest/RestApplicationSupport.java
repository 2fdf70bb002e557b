/*
 * Builds and sends HTTP requests through the RestAgent taken at construction. Each prepareRequest
 * call returns a RequestBuilder that collects headers, path and query parameters and an optional
 * string payload. The RequestBase, WithPayload and NoPayload interfaces decide which steps and
 * send methods may follow each other. On sending, path parameters are substituted into the URL,
 * query parameters are appended only for GET and DELETE, and everything goes to the agent method
 * of the same verb.
 */
package cz.melranor.pn5.remote.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.webdriver.ApplicationSupport;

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

import static java.lang.String.format;
import static java.util.stream.Collectors.joining;

public class RestApplicationSupport extends ApplicationSupport implements RestApplication {

    private RestAgent agent;

    public RestApplicationSupport(CoreAccessor core, String driverUrl, Map<String, Object> capabilities) {
        super(core, RestAgentService.class);
        // The agent is cast to RestAgent, so any other agent type throws ClassCastException while
        // constructing.
        this.agent = (RestAgent) getAgent(driverUrl, capabilities);
    }

    @Override
    public RequestBase prepareRequest(String url) {
        // A new builder per call keeps the headers, parameters and payload of separate requests
        // apart.
        return new RequestBuilder(this, url);
    }

    private static class RequestBuilder implements RequestBase, WithPayload, NoPayload {

        private static final ObjectMapper MAPPER = new ObjectMapper();

        private final RestApplicationSupport application;
        private final String url;
        /**
         * This very map is handed to the agent, and a later put with the same key overwrites an
         * earlier one, so withBasicAuth after withHeader("Authorization", ...) wins.
         */
        private Map<String, Object> headers = new HashMap<>();
        private Map<String, String> queryParams = new HashMap<>();
        private Map<String, String> pathParams = new HashMap<>();
        private String payload;

        public RequestBuilder(RestApplicationSupport application, String url) {
            this.application = application;
            this.url = url;
        }

        public RequestBuilder withBasicAuth(String user, String password) {
            // Credentials are joined with a colon and Base64-encoded, e.g. user "user" and
            // password "pass" give "Basic dXNlcjpwYXNz".
            String encoded = Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
            headers.put("Authorization", "Basic " + encoded);
            return this;
        }

        public RequestBuilder withHeader(String key, Object value) {
            headers.put(key, value);
            return this;
        }

        public RequestBuilder withPathParam(String key, String value) {
            pathParams.put(key, value);
            return this;
        }

        public RequestBuilder withQueryParam(String key, String value) {
            queryParams.put(key, value);
            return this;
        }

        @Override
        public RequestBuilder withJsonPayload(String json) {
            payload = json;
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
                // The path is resolved by Class.getResource, relative to this class's package
                // unless it starts with "/"; lines are joined with "\n", so a trailing line break
                // is not kept.
                payload = String.join("\n", Files.readAllLines(Paths.get(getClass().getResource(path).toURI())));
                return this;
            } catch (IOException | URISyntaxException e) {
                throw new IllegalArgumentException(format("Failed to read payload file '%s'", path), e);
            }
        }

        @Override
        public RequestBuilder replace(String placeholder, String value) {
            // The placeholder is matched literally inside "#{...}", and value is copied as given.
            // For example, "#{id}" with ("id", "7") becomes "7".
            payload = payload.replace("#{" + placeholder + "}", value);
            return this;
        }

        @Override
        public Response sendDelete() {
            // The method reference picks the two-argument doSend overload because delete and get
            // take no payload; the payload verbs below match the three-argument one.
            return doSend(application.agent::delete);
        }

        @Override
        public Response sendGet() {
            return doSend(application.agent::get);
        }

        @Override
        public Response sendPatch() {
            return doSend(application.agent::patch);
        }

        @Override
        public Response sendPost() {
            return doSend(application.agent::post);
        }

        @Override
        public Response sendPut() {
            return doSend(application.agent::put);
        }

        /**
         * The URL is first filled with path parameters, then given the query string, then sent
         * with the headers; a null agent result empties the Optional and becomes
         * IllegalStateException.
         */
        private Response doSend(BiFunction<String, Map<String, Object>, Response> send) {
            return Optional.of(url)
                           .map(this::resolvePathParams)
                           .map(this::applyQueryParams)
                           .map(u -> send.apply(u, headers))
                           .orElseThrow(() -> new IllegalStateException(format("Request '%s' failed ", url)));
        }

        /**
         * Payload sends skip applyQueryParams; through these interfaces a request that reaches a
         * payload send cannot have had query parameters set.
         */
        private Response doSend(TriFunction<String, Object, Map<String, Object>, Response> send) {
            return Optional.of(url)
                           .map(this::resolvePathParams)
                           .map(u -> send.apply(u, payload, headers))
                           .orElseThrow(() -> new IllegalStateException(format("Request '%s' failed ", url)));
        }

        /**
         * Every ":key" occurrence that no further word character follows is replaced, so
         * "/users/:id" with id=7 gives "/users/7" and ":idx" stays for its own key. The combiner
         * never runs on this sequential stream.
         */
        private String resolvePathParams(String url) {
            return pathParams.entrySet()
                             .stream()
                             .reduce(url,
                                     (acc, e) -> acc.replaceAll(":" + e.getKey() + "(?!\\w)", e.getValue()),
                                     (u1, u2) -> u1);
        }

        /**
         * The URL is returned untouched when there are no query parameters; otherwise pairs are
         * joined with "&" after "?", e.g. {page=2} turns "/users" into "/users?page=2". The order
         * of several pairs follows HashMap iteration and is unspecified.
         */
        private String applyQueryParams(String url) {
            return queryParams.isEmpty()
                    ? url
                    : queryParams.entrySet()
                                 .stream()
                                 .map(e -> e.getKey() + "=" + e.getValue())
                                 .collect(Collectors.collectingAndThen(joining("&"), p -> url + "?" + p));
        }
    }

    /**
     * First stage of a request: auth, headers and path parameters keep this stage, a payload
     * method moves to WithPayload, and a query parameter moves to NoPayload.
     */
    public interface RequestBase extends NoPayload {
        RequestBase withBasicAuth(String user, String password);

        RequestBase withHeader(String key, Object value);

        RequestBase withPathParam(String key, String value);

        WithPayload withJsonPayload(String json);

        WithPayload withPojoPayload(Object payload);

        WithPayload withPayloadFromFile(String path);

        /**
         * Narrowed to NoPayload so that a request with query parameters can only be sent as GET or
         * DELETE.
         */
        @Override
        NoPayload withQueryParam(String key, String value);
    }

    /**
     * Stage after a payload is set, where placeholders may be filled before a body-carrying send.
     */
    public interface WithPayload {
        WithPayload replace(String placeholder, String value);

        Response sendPatch();

        Response sendPost();

        Response sendPut();
    }

    /**
     * Stage for body-less GET and DELETE, where more query parameters may still be added.
     */
    public interface NoPayload {
        NoPayload withQueryParam(String key, String value);

        Response sendDelete();

        Response sendGet();
    }
}
