package cz.melranor.pn5.remote.http;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Narrows the chained setters so callers keep a RestRequestBuilder. Each cast works only because
 * the superclass setter returns this; any other object would fail with ClassCastException.
 */
public class RestRequestBuilder extends HttpRequestBuilder {

    /**
     * Shared default ObjectMapper, used only to serialize POJO payloads to JSON.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public RestRequestBuilder(HttpApplicationSupport httpApplication, String url, String method) {
        super(httpApplication, url, method);
    }

    @Override
    public RestRequestBuilder replaceInUrl(String placeholder, String value) {
        return (RestRequestBuilder) super.replaceInUrl(placeholder, value);
    }

    /**
     * Query parameter setter
     *
     * @param key Query parameter key
     * @param value Query parameter value
     * @return HTTP Requester for further chaining
     */
    @Override
    public RestRequestBuilder withQueryParam(String key, String value) {
        return (RestRequestBuilder) super.withQueryParam(key, value);
    }

    /**
     * Single HTTP header setter
     *
     * @param key Header key
     * @param values Header value
     * @return HTTP Requester for further chaining
     */
    @Override
    public RestRequestBuilder withHeader(String key, String... values) {
        return (RestRequestBuilder) super.withHeader(key, values);
    }

    /**
     * Basic authentication setter
     *
     * @param user User name
     * @param password User password
     * @return HTTP Requester for further chaining
     */
    @Override
    public RestRequestBuilder withBasicAuth(String user, String password) {
        return (RestRequestBuilder) super.withBasicAuth(user, password);
    }

    /**
     * Bearer token setter
     *
     * @param token Oauth token
     * @return HTTP Requester for further chaining
     */
    @Override
    public RestRequestBuilder withBearerAuth(String token) {
        return (RestRequestBuilder) super.withBearerAuth(token);
    }

    @Override
    public RestRequestBuilder withBearerAuthResolved(String oAuthEndpoint, String clientId, String clientSecret, String scope) {
        return (RestRequestBuilder) super.withBearerAuthResolved(oAuthEndpoint, clientId, clientSecret, scope);
    }

    @Override
    public RestRequestBuilder withBearerAuthResolved(String oAuthEndpoint, String clientId, String clientSecret, String scope, String userName, String userPassword) {
        return (RestRequestBuilder) super.withBearerAuthResolved(oAuthEndpoint, clientId, clientSecret, scope, userName, userPassword);
    }

    /**
     * NTLM authentication setter
     *
     * @param domain User domain
     * @param username username
     * @param password user password
     * @param workstation workstation
     * @return HTTP Requester for further chaining
     */
    @Override
    public RestRequestBuilder withNtlmAuth(String domain, String username, String password, String workstation) {
        return (RestRequestBuilder) super.withNtlmAuth(domain, username, password, workstation);
    }

    /**
     * Client certificate authentication setter
     *
     * @param certificate Certificate path
     * @param key Key path
     * @return HTTP Requester for further chaining
     */
    @Override
    public RestRequestBuilder withClientCertAuth(String certificate, String key) {
        return (RestRequestBuilder) super.withClientCertAuth(certificate, key);
    }

    /**
     * Plain text payload setter
     *
     * @param payload Request payload
     * @return HTTP Requester for further chaining
     */
    @Override
    public RestRequestBuilder withPayload(String payload) {
        return (RestRequestBuilder) super.withPayload(payload);
    }

    /**
     * Binary payload setter
     *
     * @param payload Request payload
     * @return HTTP Requester for further chaining
     */
    @Override
    public RestRequestBuilder withBinaryPayload(byte[] payload) {
        return (RestRequestBuilder) super.withBinaryPayload(payload);
    }

    /**
     * Payload from file setter
     *
     * @param path Payload file path
     * @return HTTP Requester for further chaining
     */
    @Override
    public RestRequestBuilder withPayloadFromFile(String path) {
        return (RestRequestBuilder) super.withPayloadFromFile(path);
    }

    /**
     * Binary payload from file setter
     *
     * @param path Payload file path
     * @return HTTP Requester for further chaining
     */
    @Override
    public RestRequestBuilder withBinaryPayloadFromFile(String path) {
        return (RestRequestBuilder) super.withBinaryPayloadFromFile(path);
    }

    /**
     * Payload placeholder replacer
     *
     * @param placeholder Placeholder in payload
     * @param value Replace value
     * @return HTTP Requested for further chaining
     */
    @Override
    public RestRequestBuilder replaceInPayload(String placeholder, String value){
        return (RestRequestBuilder) super.replaceInPayload(placeholder, value);
    }

    /**
     * Replaces any payload set earlier with the JSON form of the object. Only the payload field
     * changes; no Content-Type header is added here.
     */
    public RestRequestBuilder withJsonFromPojoPayload(Object payload) {
        try {
            this.payload = MAPPER.writeValueAsString(payload);
            return this;
        } catch (JsonProcessingException e) {
            // Rethrown unchecked so chained calls need no try block; the Jackson cause is kept.
            throw new IllegalArgumentException("Failed to serialize payload to JSON", e);
        }
    }

    /**
     * Request sending method
     *
     * @return Response from request
     */
    @Override
    public RestResponse sendAndGetResponse() {
        // Query parameters go into a local URL only when sending, and the url field stays as it
        // was, so sending the same builder twice does not repeat them.
        var enrichedUrl = HttpUtils.enrichUrl(url, queryParams);
        // The response class passed last decides the response type, so chained calls get
        // RestResponse-specific helpers.
        return httpApplicationSupport.sendRequest(
                enrichedUrl, method, getAllHeaders(), httpAuthentication, authUsername, authPassword, authToken,
                authDomain, authWorkstation, certificate, key, payload, payloadIsBinary, RestResponse.class);
    }
}
