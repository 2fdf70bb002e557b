/*
 * Builds and sends a SOAP request that is created with method POST, reusing the URL, query,
 * header, auth and payload setup of HttpRequestBuilder. Each fluent override only narrows the
 * return type by casting, so chained calls keep the SOAP-specific methods in reach. Sending merges
 * the query parameters into the URL, fills in a default XML content type and delegates to
 * httpApplicationSupport, which must produce a SoapResponse.
 */
package cz.melranor.pn5.remote.http;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

public class SoapRequestBuilder extends HttpRequestBuilder {

    /**
     * Static mapper shared by every instance, with default Jackson settings; only
     * withXmlFromPojoPayload uses it.
     */
    private static final XmlMapper MAPPER = new XmlMapper();

    public SoapRequestBuilder(HttpApplicationSupport httpApplicationSupport, String url) {
        super(httpApplicationSupport, url, "POST");
    }

    /**
     * The cast succeeds only if the parent call returns a SoapRequestBuilder, such as this same
     * instance; otherwise it throws ClassCastException.
     */
    @Override
    public SoapRequestBuilder replaceInUrl(String placeholder, String value) {
        return (SoapRequestBuilder) super.replaceInUrl(placeholder, value);
    }

    @Override
    public SoapRequestBuilder withQueryParam(String key, String value) {
        return (SoapRequestBuilder) super.withQueryParam(key, value);
    }

    @Override
    public SoapRequestBuilder withHeader(String key, String value) {
        return (SoapRequestBuilder) super.withHeader(key, value);
    }

    @Override
    public SoapRequestBuilder withBasicAuth(String user, String password) {
        return (SoapRequestBuilder) super.withBasicAuth(user, password);
    }

    @Override
    public SoapRequestBuilder withBearerAuth(String token) {
        return (SoapRequestBuilder) super.withBearerAuth(token);
    }

    @Override
    public SoapRequestBuilder withBearerAuthResolved(String identityServiceUrl, String clientId, String clientSecret, String scope) {
        return (SoapRequestBuilder) super.withBearerAuthResolved(identityServiceUrl, clientId, clientSecret, scope);
    }

    @Override
    public SoapRequestBuilder withBearerAuthResolved(String oAuthEndpoint, String clientId, String clientSecret, String scope, String userName, String userPassword) {
        return (SoapRequestBuilder) super.withBearerAuthResolved(oAuthEndpoint, clientId, clientSecret, scope, userName, userPassword);
    }

    @Override
    public SoapRequestBuilder withNtlmAuth(String domain, String username, String password, String workstation) {
        return (SoapRequestBuilder) super.withNtlmAuth(domain, username, password, workstation);
    }

    @Override
    public SoapRequestBuilder withPayload(String payload) {
        return (SoapRequestBuilder) super.withPayload(payload);
    }

    @Override
    public SoapRequestBuilder withPayloadFromFile(String path) {
        return (SoapRequestBuilder) super.withPayloadFromFile(path);
    }

    @Override
    public SoapRequestBuilder replaceInPayload(String placeholder, String value) {
        return (SoapRequestBuilder) super.replaceInPayload(placeholder, value);
    }

    /**
     * Set SOAPAction header.
     *
     * @param soapAction SOAP action value
     * @return This request builder instance
     */
    public SoapRequestBuilder withAction(String soapAction) {
        // A map put, so a repeated call replaces the earlier action and the last value wins.
        headers.put("SOAPAction", soapAction);
        return this;
    }

    /**
     * Set POJO as payload after converting it to XML.
     * Conversion is performed using Jackson XML mapper default settings.
     * Note that all Jackson annotations can be used
     *
     * @param payload Payload as POJO
     * @return This request builder instance
     */
    public SoapRequestBuilder withXmlFromPojoPayload(Object payload) {
        try {
            // Overwrites any payload set earlier by withPayload or withPayloadFromFile. Only the
            // object's own XML is written here; this method adds no SOAP envelope.
            this.payload = MAPPER.writeValueAsString(payload);
            return this;
        } catch (JsonProcessingException e) {
            // Wrapped as unchecked so fluent call chains need not declare JsonProcessingException.
            throw new IllegalStateException("Failed to serialize payload to XML", e);
        }
    }

    @Override
    public SoapResponse sendAndGetResponse() {
        // Query parameters are merged only now, so every withQueryParam call made before sending
        // is included.
        String enrichedUrl = HttpUtils.enrichUrl(url, queryParams);

        // default to XML content type unless one was set explicitly
        if (!headers.containsKey("Content-Type")) {
            headers.put("Content-Type", "text/xml; charset=utf-8");
        }

        // The defaulted Content-Type stays in the builder's headers, so a second send reuses it.
        return httpApplicationSupport.sendRequest(enrichedUrl, method, headers, httpAuthentication, authUsername, authPassword, authToken, authDomain, authWorkstation, payload, SoapResponse.class);
    }

}
