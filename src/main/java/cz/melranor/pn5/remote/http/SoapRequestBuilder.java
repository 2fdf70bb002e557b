package cz.melranor.pn5.remote.http;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.StringWriter;
import java.util.Map;

/**
 * SOAP variant of the builder: the method is always POST, and the setters narrow to
 * SoapRequestBuilder.
 */
public class SoapRequestBuilder extends HttpRequestBuilder {

    private static final XmlMapper MAPPER = new XmlMapper();

    /**
     * The HTTP method is fixed to POST, so callers give only the URL.
     */
    public SoapRequestBuilder(HttpApplicationSupport httpApplicationSupport, String url) {
        super(httpApplicationSupport, url, "POST");
    }


    @Override
    public SoapRequestBuilder replaceInUrl(String placeholder, String value) {
        return (SoapRequestBuilder) super.replaceInUrl(placeholder, value);
    }

    /**
     * Query parameter setter
     *
     * @param key Query parameter key
     * @param value Query parameter value
     * @return HTTP Requester for further chaining
     */
    @Override
    public SoapRequestBuilder withQueryParam(String key, String value) {
        return (SoapRequestBuilder) super.withQueryParam(key, value);
    }

    /**
     * Single HTTP header setter
     *
     * @param key Header key
     * @param values Header value
     * @return HTTP Requester for further chaining
     */
    @Override
    public SoapRequestBuilder withHeader(String key, String... values) {
        return (SoapRequestBuilder) super.withHeader(key, values);
    }

    /**
     * Basic authentication setter
     *
     * @param user User name
     * @param password User password
     * @return HTTP Requester for further chaining
     */
    @Override
    public SoapRequestBuilder withBasicAuth(String user, String password) {
        return (SoapRequestBuilder) super.withBasicAuth(user, password);
    }

    /**
     * Bearer token setter
     *
     * @param token Oauth token
     * @return HTTP Requester for further chaining
     */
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
    public SoapRequestBuilder withNtlmAuth(String domain, String username, String password, String workstation) {
        return (SoapRequestBuilder) super.withNtlmAuth(domain, username, password, workstation);
    }

    /**
     * Client certificate authentication setter
     *
     * @param certificate Certificate path
     * @param key Key path
     * @return HTTP Requester for further chaining
     */
    @Override
    public SoapRequestBuilder withClientCertAuth(String certificate, String key) {
        return (SoapRequestBuilder) super.withClientCertAuth(certificate, key);
    }

    /**
     * Plain text payload setter
     *
     * @param payload Request payload
     * @return HTTP Requester for further chaining
     */
    @Override
    public SoapRequestBuilder withPayload(String payload) {
        return (SoapRequestBuilder) super.withPayload(payload);
    }

    /**
     * Payload from file setter
     *
     * @param path Payload file path
     * @return HTTP Requester for further chaining
     */
    @Override
    public SoapRequestBuilder withPayloadFromFile(String path) {
        return (SoapRequestBuilder) super.withPayloadFromFile(path);
    }

    /**
     * Payload placeholder replacer
     *
     * @param placeholder Placeholder in payload
     * @param value Replace value
     * @return SOAP Requester for further chaining
     */
    @Override
    public SoapRequestBuilder replaceInPayload(String placeholder, String value){
        return (SoapRequestBuilder) super.replaceInPayload(placeholder, value);
    }

    /**
     * Stored as a plain header, so a second call replaces the earlier action. The value is sent as
     * given, with no quotes added.
     */
    public SoapRequestBuilder withAction(String soapAction) {
        headers.put("SOAPAction", soapAction);
        return this;
    }

    /**
     * Builds the SOAP 1.1 envelope around a JAXB-marshalled object and replaces any earlier
     * payload. A new JAXBContext is made on each call from the runtime class, so a null payload
     * throws NullPointerException. A class JAXB cannot marshal ends as RuntimeException wrapping
     * the JAXBException.
     */
    public SoapRequestBuilder withXmlFromPojoPayload(Object payload) {
        try {
            final JAXBContext jaxbContext = JAXBContext.newInstance(payload.getClass());
            final Marshaller marshaller = jaxbContext.createMarshaller();

            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            // Fragment mode leaves out the XML declaration, so the only declaration is the one at
            // the top of the envelope below.
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);

            final StringWriter writer = new StringWriter();
            marshaller.marshal(payload, writer);

            // The closing delimiter sits on the last line, so the envelope has no trailing
            // newline. %s takes the marshalled text via writer.toString().
            this.payload = """
                    <?xml version="1.0" encoding="UTF-8"?>
                    <soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/">
                    <soap:Body>
                    %s
                    </soap:Body>
                    </soap:Envelope>""".formatted(writer);

            return this;
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected Map<String, String> getAllHeaders() {
        if (!headers.containsKey("Content-Type")) {
            headers.put("Content-Type", "text/xml; charset=utf-8");
        }

        return super.getAllHeaders();
    }

    @Override
    public SoapResponse sendAndGetResponse() {
        // As in the REST builder, query parameters are merged into a local URL only, so repeat
        // sends do not repeat them.
        var enrichedUrl = HttpUtils.enrichUrl(url, queryParams);

        return httpApplicationSupport.sendRequest(
                enrichedUrl, method, getAllHeaders(), httpAuthentication, authUsername, authPassword,
                authToken, authDomain, authWorkstation, certificate, key, payload, payloadIsBinary,
                SoapResponse.class);
    }

}
