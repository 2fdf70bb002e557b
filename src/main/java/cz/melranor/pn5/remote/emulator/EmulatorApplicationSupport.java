/*
 * Drives an emulator through a remote driver session: it opens and closes the session agent and
 * hands out rule builders that collect a request to match and a canned reply. A builder is created
 * for each rule by one of the prepare methods or by builder. It takes fluent calls that fill its
 * fields, and send turns them into a Rule posted through the agent held here. The agent is created
 * when a session starts and cleared on close, so send needs an open session.
 */
package cz.melranor.pn5.remote.emulator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.SessionManager;
import cz.melranor.pn5.core.webdriver.ApplicationSupport;
import cz.melranor.pn5.core.webdriver.RemoteDriverAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.stream.IntStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.wss4j.common.crypto.CryptoFactory;
import org.apache.wss4j.common.crypto.Merlin;
import org.apache.wss4j.common.util.XMLUtils;
import org.apache.wss4j.dom.message.WSSecHeader;
import org.apache.wss4j.dom.message.WSSecSignature;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMParser;
import org.openqa.selenium.remote.Response;
import org.w3c.dom.Document;

public class EmulatorApplicationSupport extends ApplicationSupport<EmulatorApplication> implements EmulatorApplication, SessionManager<EmulatorApplication> {

    /**
     * Set when a session starts and nulled on close; Builder.send reads this field directly, so
     * rules can be sent only while it is set.
     */
    protected EmulatorAgent agent;

    public EmulatorApplicationSupport(CoreAccessor core, String driverUrl, Map<String, Object> capabilities) {
        super(core, driverUrl, capabilities);
    }

    protected void startSessionImplementation() {
        agent = newAgent();
    }

    @Override
    public RemoteEmulatorAgent newAgent() {
        return new RemoteEmulatorAgent(capabilities, driverUrl);
    }

    public RemoteDriverAgent agent() {
        return agent;
    }

    /**
     * Closes through the base helper, then drops the reference so that a second close does
     * nothing.
     */
    protected void closeSessionImplementation() {
        if (agent != null) {
            attemptClosingSession(agent);
            agent = null;
        }
    }

    /**
     * A generic entry point; rules built here, like those from the unnamed prepare methods, carry
     * a null rule name.
     */
    public EmulatorApplication.WithProtocol builder(Protocol protocol) {
        return new Builder(protocol, this);
    }


    @Override
    public EmulatorApplication.WithProtocol prepareJsonRule() {
        return new Builder(Protocol.JSON, this);
    }

    @Override
    public EmulatorApplication.WithProtocol prepareXmlRule() {
        return new Builder(Protocol.XML, this);
    }

    @Override
    public EmulatorApplication.WithProtocol prepareHttpFormRule() {
        return new Builder(Protocol.FORM, this);
    }

    /**
     * GET rules skip the protocol stage; whenBodyMatches is still reachable through inheritance,
     * but it throws UnsupportedOperationException for GET.
     */
    @Override
    public WithBodyTemplate prepareHttpGetRule() {
        return new Builder(Protocol.GET, this);
    }

    @Override
    public WithProtocol prepareJsonRule(String ruleName) {
        return new Builder(Protocol.JSON, ruleName, this);
    }

    @Override
    public WithProtocol prepareXmlRule(String ruleName) {
        return new Builder(Protocol.XML, ruleName, this);
    }

    @Override

    public WithProtocol prepareHttpFormRule(String ruleName) {
        return new Builder(Protocol.FORM, ruleName, this);
    }

    @Override
    public WithBodyTemplate prepareHttpGetRule(String ruleName) {
        return new Builder(Protocol.GET, ruleName, this);
    }

    /**
     * One mutable object plays every stage of the fluent chain: each step returns this, and the
     * interface types only narrow which calls come next. Until overridden, the defaults are an
     * empty request template, path "/", no headers, status 200 and no delay. State builds up in
     * call order and is read once by send.
     */
    private static class Builder implements EmulatorApplication.WithProtocol, EmulatorApplication.WithBodyTemplate, EmulatorApplication.Field, EmulatorApplication.Captor, EmulatorApplication.WithReply {

        private static final JsonMapper JSON_MAPPER = new JsonMapper();
        private static final XmlMapper XML_MAPPER = new XmlMapper();

        private final EmulatorApplicationSupport application;
        private final Protocol protocol;
        private String ruleName;
        /**
         * Holds the request body to match, built from parsed bodies, form or query parameters and
         * field paths; send converts it to a plain map.
         */
        private ObjectNode requestTemplate = JSON_MAPPER.createObjectNode();
        private String path = "/";
        private Map<String, Object> headers = new HashMap<>();
        private String responseTemplate;
        /**
         * The field path chosen by whenRequestField or capturingRequestField; the next hasValue or
         * into call consumes it.
         */
        private String activeField;

        private int status = 200;
        private long waitBefore = 0L;

        private Builder(Protocol protocol, EmulatorApplicationSupport application) {
            this(protocol, null, application);
        }

        public Builder(Protocol protocol, String ruleName, EmulatorApplicationSupport application) {
            this.protocol = protocol;
            this.ruleName = ruleName;
            this.application = application;
        }

        @Override
        public WithBodyTemplate whenBodyMatches(String template) {
            // JSON and XML replace the whole template, discarding fields added earlier, and the
            // parsed root must be an object node for the cast to succeed. FORM instead merges
            // key=value pairs into the existing template.
            try {
                switch (protocol) {
                    case JSON: {
                        requestTemplate = (ObjectNode) JSON_MAPPER.readTree(template);
                        break;
                    }
                    case XML: {
                        requestTemplate = (ObjectNode) XML_MAPPER.readTree(template);
                        break;
                    }
                    case FORM: {
                        addUrlParamsToRequestTemplate(template);
                        break;
                    }
                    default:
                        throw new UnsupportedOperationException(String.format("Protocol %s does not support request body matching", protocol.name()));
                }
                return this;
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException("Failed to parse request template", e);
            }
        }

        @Override
        public WithBodyTemplate whenPathMatches(String path) {
            // The part before the first '?' always becomes the path, and for GET only the text
            // after it is added to the request template. For example, "/users?id=5&debug" gives
            // path "/users" and id=5, while "debug" is dropped because it has no '='. Non-GET
            // rules discard the query, and a null path keeps the default "/".
            Optional.ofNullable(path)
                    .map(p -> {
                        String[] split = p.split("\\?");
                        this.path = split[0];
                        return split;
                    })
                    .filter(s -> Protocol.GET == protocol)
                    .filter(s -> s.length > 1)
                    .ifPresent(s -> addUrlParamsToRequestTemplate(s[1]));
            return this;
        }

        /**
         * Only '&'-separated pairs containing '=' are kept, and splitPreserveAllTokens keeps empty
         * values. So "a=1&b=" gives a:"1" and b:"", while "a=1=2" keeps only "1". Values are
         * stored as strings, and a repeated key keeps its last value.
         */
        private void addUrlParamsToRequestTemplate(String template) {
            Arrays.stream(StringUtils.split(template, '&'))
                    .filter(p -> p.contains("="))
                    .map(p -> StringUtils.splitPreserveAllTokens(p, '='))
                    .forEach(s -> requestTemplate.put(s[0], s[1]));
        }

        @Override
        public EmulatorApplication.WithBodyTemplate whenHeadersContain(String key, String value) {
            headers.put(key, value);
            return this;
        }

        @Override
        public EmulatorApplication.Field whenRequestField(String field) {
            this.activeField = field;
            return this;
        }

        /**
         * Shares activeField with whenRequestField; the two differ only in what the following call
         * writes there.
         */
        @Override
        public EmulatorApplication.Captor capturingRequestField(String field) {
            this.activeField = field;
            return this;
        }

        @Override
        public WithReply reply(String reply) {
            responseTemplate = reply;
            return this;
        }

        /**
         * The path is resolved as a classpath resource, and lines are rejoined with "\n", so the
         * file's own line endings and any final newline are lost.
         */
        @Override
        public WithReply replyWithFile(String path)  {
            try {
                responseTemplate = String.join("\n", Files.readAllLines(Paths.get(getClass().getClassLoader().getResource(path).toURI())));
                return this;
            } catch (IOException | URISyntaxException e) {
                throw new IllegalArgumentException(String.format("Failed to read reply file '%s'", path), e);
            }
        }

        @Override
        public WithReply withStatus(int httpStatus) {
            status = httpStatus;
            return this;
        }

        /**
         * Signs the reply set so far, so reply or replyWithFile must come first, and the signed
         * XML replaces responseTemplate. The certificate and PEM private key are read from the
         * classpath and put into an in-memory keystore. A security header with an RSA-SHA256
         * signature over SHA-256 digests is then added.
         */
        @Override
        public EmulatorApplication.WithReply asSignedSOAP(String certPath, String pkeyPath) {
            try {
                CertificateFactory fact = CertificateFactory.getInstance("X.509");
                X509Certificate certificate = (X509Certificate)fact.generateCertificate(getClass().getClassLoader().getResourceAsStream(certPath));
                InputStreamReader reader = new InputStreamReader(getClass().getClassLoader().getResourceAsStream(pkeyPath));
                PrivateKeyInfo privateKeyInfo = PrivateKeyInfo.getInstance(new PEMParser(reader).readObject());

                KeyStore store = KeyStore.getInstance("JKS");
                // Loading with null initialises an empty keystore; entries cannot be set on a
                // keystore that was never loaded.
                store.load(null);

                // The PEM key is re-encoded as PKCS#8 so the JDK RSA key factory can read it.
                PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(privateKeyInfo.getEncoded());
                KeyFactory factory = KeyFactory.getInstance("RSA");

                // The alias and password here must match setUserInfo below, which is how the
                // signer finds this private key.
                store.setKeyEntry("bazinga", factory.generatePrivate(spec), "changeit".toCharArray(), new Certificate[]{certificate});

                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                // WS-Security locates the SOAP envelope and header by namespace, so the parser
                // must keep namespaces.
                dbFactory.setNamespaceAware(true);
                // SOAP messages carry no DTD; refusing it blocks external entity resolution
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                org.w3c.dom.Document doc = dBuilder.parse(new ByteArrayInputStream(responseTemplate.getBytes(StandardCharsets.UTF_8)));
                WSSecHeader secHeader = new WSSecHeader(doc);

                secHeader.insertSecurityHeader();
                WSSecSignature builder = new WSSecSignature(secHeader);

                builder.setX509Certificate(certificate);
                builder.setUserInfo("bazinga", "changeit");
                // Only the signing certificate is referenced in the signature, not a certificate
                // chain.
                builder.setUseSingleCertificate(true);
                builder.setAddInclusivePrefixes(false);
                builder.setDigestAlgo("http://www.w3.org/2001/04/xmlenc#sha256");
                builder.setSignatureAlgorithm("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
                builder.setAddInclusivePrefixes(true);

                Properties properties = new Properties();
                properties.setProperty("org.apache.ws.security.crypto.provider", "org.apache.ws.security.components.crypto.Merlin");

                // Merlin is the keystore-backed crypto provider; setKeyStore swaps in the
                // in-memory store that holds the key.
                Merlin crypto = (Merlin) CryptoFactory.getInstance(properties);
                crypto.setKeyStore(store);

                org.w3c.dom.Document document = builder.build(crypto);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                XMLUtils.elementToStream(document.getDocumentElement(), outputStream);
                responseTemplate = outputStream.toString(StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new IllegalArgumentException("Failed to sign SOAP request", e);
            }
            System.out.println(responseTemplate);
            return this;
        }

        @Override
        public WithReply afterWaitingFor(int milliseconds) {
            // The value is widened to long for Rule; the default is 0.
            this.waitBefore = milliseconds;
            return this;
        }

        /**
         * Each overload writes a typed JSON value, so hasValue(5) and hasValue("5") produce
         * different templates.
         */
        @Override
        public EmulatorApplication.WithBodyTemplate hasValue(String value) {
            getOrCreateNodeAndSetValue(requestTemplate, activeField, (fieldName, node) -> node.put(fieldName, value));
            return this;
        }

        @Override
        public WithBodyTemplate hasValue(int value) {
            getOrCreateNodeAndSetValue(requestTemplate, activeField, (fieldName, node) -> node.put(fieldName, value));
            return this;
        }

        @Override
        public WithBodyTemplate hasValue(float value) {
            getOrCreateNodeAndSetValue(requestTemplate, activeField, (fieldName, node) -> node.put(fieldName, value));
            return this;
        }

        @Override
        public WithBodyTemplate hasValue(boolean value) {
            getOrCreateNodeAndSetValue(requestTemplate, activeField, (fieldName, node) -> node.put(fieldName, value));
            return this;
        }

        /**
         * Stores a "#{name}" placeholder at the field instead of a literal; for example,
         * into("id") writes "#{id}".
         */
        @Override
        public WithBodyTemplate into(String name) {
            getOrCreateNodeAndSetValue(requestTemplate, activeField, (fieldName, node) -> node.put(fieldName, String.format("#{%s}", name)));
            return this;
        }

        /**
         * Walks a slash-separated path from the template root, creating objects as it goes, and
         * lets the setter write the last segment. For "/order/items/0/sku" the parts are "",
         * order, items, 0 and sku. The code gets or creates order, appends a new object to an
         * items array because a number follows items, skips 0 and sets sku on that new object. A
         * path without a slash writes straight onto the root.
         */
        private void getOrCreateNodeAndSetValue(ObjectNode requestTemplate, String activeField, BiConsumer<String, ObjectNode> setter) {
            String[] parts = activeField.split("/");
            // Only paths that split to nothing, such as "/", are rejected; an empty string still
            // yields one empty part.
            if (ArrayUtils.isEmpty(parts)) {
                throw new IllegalArgumentException("Json pointer must not be an empty string!");
            }
            ObjectNode object = IntStream.range(1, parts.length - 1)
                    .filter(i -> StringUtils.isNotEmpty(parts[i]))
                    .filter(i -> !StringUtils.isNumeric(parts[i]))
                    .boxed()
                    .reduce(requestTemplate, (node, i) -> {
                        // The i < length - 2 bound keeps the look-ahead off the last segment, so
                        // "/items/0" sets key "0" on an items object rather than creating an
                        // array.
                        if (i < (parts.length - 2) && StringUtils.isNumeric(parts[i + 1])) {
                            return node.withArray(parts[i]).addObject();
                        }
                        return node.with(parts[i]);
                    }, (n1, n2) -> n1);
            setter.accept(parts[parts.length - 1], object);
        }

        @Override
        public Response send() {
            return application.agent.setRule(new Rule(protocol, ruleName, JSON_MAPPER.convertValue(requestTemplate, new TypeReference<Map<String, Object>>() {}), path, headers, responseTemplate, status, waitBefore));
        }

    }
}
