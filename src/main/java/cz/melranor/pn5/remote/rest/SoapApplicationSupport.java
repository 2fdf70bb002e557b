/*
 * Builds and sends SOAP requests through a REST agent obtained from the base support.
 * prepareRequest returns a builder whose staged interfaces fix the call order: an action (or
 * none), then optional auth and headers, then a payload, optional placeholder replacement, and
 * send. The builder collects the headers and payload text and hands them, with the URL, to the
 * agent's post, wrapping the reply as a SoapResponse.
 */
package cz.melranor.pn5.remote.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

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

import static java.lang.String.format;

public class SoapApplicationSupport extends ApplicationSupport implements SoapApplication {

    private RestAgent agent;

    public SoapApplicationSupport(CoreAccessor core, String driverUrl, Map<String, Object> capabilities) {
        super(core, RestAgentService.class);
        // The agent is made once per support and used by every request its builders send.
        this.agent = (RestAgent) getAgent(driverUrl, capabilities);
    }

    @Override
    public RequestBase prepareRequest(String url) {
        // Each call gets a fresh builder, so headers and payload never carry over between
        // requests.
        return new RequestBuilder(this, url);
    }

    /**
     * The stages run in order: action first, then auth and headers, then payload, then send. One
     * object implements all of them, so each step returns this.
     */
    private static class RequestBuilder implements RequestBase, WithAction, WithPayload {

        /**
         * Serialises POJO payloads with Jackson's default settings.
         */
        private static final XmlMapper MAPPER = new XmlMapper();

        private final SoapApplicationSupport application;
        private final String url;
        /**
         * A HashMap, so a repeated header name replaces the earlier value and insertion order is
         * not kept.
         */
        private Map<String, Object> headers = new HashMap<>();
        private String payload;

        public RequestBuilder(SoapApplicationSupport application, String url) {
            this.application = application;
            this.url = url;
        }

        public RequestBuilder withBasicAuth(String user, String password) {
            // getBytes uses the platform default charset. Example: user a and password b give
            // "a:b", sent as "Basic YTpi".
            String encoded = Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
            headers.put("Authorization", "Basic " + encoded);
            return this;
        }

        @Override
        public WithAction withAction(String soapAction) {
            headers.put("SOAPAction", soapAction);
            return this;
        }

        @Override
        public WithAction withAnyAction() {
            // Leaves SOAPAction unset; only the stage changes.
            return this;
        }

        public RequestBuilder withHeader(String key, Object value) {
            headers.put(key, value);
            return this;
        }

        @Override
        public RequestBuilder withXmlPayload(String xml) {
            payload = xml;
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
                // The path resolves from the classpath root, so it takes no leading "/". A missing
                // resource gives a null URL, and the caught NullPointerException turns that into
                // an IllegalArgumentException.
                payload = String.join("\n", Files.readAllLines(Paths.get(getClass().getClassLoader().getResource(path).toURI())));
                return this;
            } catch (NullPointerException | IOException | URISyntaxException e) {
                throw new IllegalArgumentException(format("Failed to read payload file '%s'", path), e);
            }
        }

        @Override
        public RequestBuilder replace(String placeholder, String value) {
            // Every occurrence is replaced. Example: payload <id>#{id}</id> with replace("id",
            // "7") becomes <id>7</id>.
            payload = payload.replace("#{" + placeholder + "}", value);
            return this;
        }

        @Override
        public SoapResponse send() {
            // An empty result from post or wrap ends in the IllegalStateException naming the URL.
            return Optional.of(url)
                           .map(u -> application.agent.post(u, payload, headers))
                           .map(SoapResponse::wrap)
                           .orElseThrow(() -> new IllegalStateException(format("Request '%s' failed ", url)));
        }
    }

    /**
     * A request must call withAction or withAnyAction before anything else can be set.
     */
    public interface RequestBase {

        WithAction withAction(String soapAction);

        WithAction withAnyAction();
    }

    public interface WithAction {

        /**
         * Auth and headers can be added any number of times before the payload is chosen.
         */
        WithAction withBasicAuth(String user, String password);

        WithAction withHeader(String key, Object value);

        WithPayload withXmlPayload(String xml);

        WithPayload withPojoPayload(Object payload);

        WithPayload withPayloadFromFile(String path);
    }

    public interface WithPayload {

        /**
         * Returns the same stage, so several placeholders can be filled before send.
         */
        WithPayload replace(String placeholder, String value);

        SoapResponse send();
    }
}
