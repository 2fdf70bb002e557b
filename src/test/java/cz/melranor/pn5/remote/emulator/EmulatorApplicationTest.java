/*
 * Tests program a remote HTTP emulator with fluent rule builders, then call the emulator's URL
 * with the JDK HTTP client to check replies, captured values, delays and signed SOAP. A rule
 * matches only when all its conditions hold; a request that no rule matches gets 404. Values
 * captured by #{name} in a path or body template can be put back into the reply. Every test starts
 * a session on the shared emulator field, adds its rules, and closes the session in finally.
 */
package cz.melranor.pn5.remote.emulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.melranor.pn5.core.spring.Core;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.wss4j.common.crypto.Merlin;
import org.apache.wss4j.dom.engine.WSSecurityEngine;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class EmulatorApplicationTest {

    /**
     * JUnit creates a fresh test instance per test method, so each test gets its own emulator
     * object with no extra capabilities.
     */
    private final EmulatorApplication emulator = new EmulatorApplicationSupport(new Core(), System.getProperty("webdriver.farm.url"), Map.of());

    @Test
    void jsonRuleAnswersMatchingRequestsWithCapturedValues() throws Exception {
        emulator.startSession();
        try {
            // Worked example: a POST to /orders with order id 7 and header X-Shop north captures
            // "nut" as item. The reply is {"accepted":"nut"} with status 201, sent after 300 ms.
            // Id 8 or header south fails a condition and gets 404.
            emulator.prepareJsonRule("order")
                    .whenPathMatches("/orders")
                    .whenRequestField("/order/id").hasValue(7)
                    .capturingRequestField("/order/items/0/name").into("item")
                    .whenHeadersContain("X-Shop", "north")
                    .reply("{\"accepted\":\"#{item}\"}")
                    .withStatus(201)
                    .afterWaitingFor(300)
                    .send();

            long start = System.nanoTime();
            HttpResponse<String> reply = send("/orders", "{\"order\":{\"id\":7,\"items\":[{\"name\":\"nut\"}]}}", "X-Shop", "north");
            // The 300 ms delay, in nanoseconds.
            assertTrue(System.nanoTime() - start >= 300_000_000L);
            assertEquals(201, reply.statusCode());
            assertEquals("{\"accepted\":\"nut\"}", reply.body());
            assertEquals(404, send("/orders", "{\"order\":{\"id\":8,\"items\":[{\"name\":\"nut\"}]}}", "X-Shop", "north").statusCode());
            assertEquals(404, send("/orders", "{\"order\":{\"id\":7,\"items\":[{\"name\":\"nut\"}]}}", "X-Shop", "south").statusCode());
        } finally {
            emulator.closeSession();
        }
    }

    @Test
    void formAndGetRulesMatchTheirParameters() throws Exception {
        emulator.startSession();
        try {
            // The body template is matched field by field, so remember=yes&user=ann matches
            // although the order differs, while remember=no does not.
            emulator.prepareHttpFormRule().whenPathMatches("/login").whenBodyMatches("user=#{user}&remember=yes").reply("welcome #{user}").send();
            // Query parameters also match in any order, but all of them are required:
            // /search?q=nuts without page=1 gets 404.
            emulator.prepareHttpGetRule().whenPathMatches("/search?q=#{q}&page=1").reply("found #{q}").send();
            // An empty field value in the template matches an empty value in the request.
            emulator.prepareHttpFormRule().whenPathMatches("/note").whenBodyMatches("note=&user=#{user}").reply("noted #{user}").send();
            ((EmulatorApplicationSupport) emulator).builder(Protocol.GET).whenPathMatches("/built").reply("built").send();

            assertEquals("welcome ann", send("/login", "remember=yes&user=ann", "Content-Type", "application/x-www-form-urlencoded").body());
            assertEquals(404, send("/login", "remember=no&user=ann", "Content-Type", "application/x-www-form-urlencoded").statusCode());
            assertEquals("found nuts", send("/search?page=1&q=nuts", null).body());
            assertEquals(404, send("/search?q=nuts", null).statusCode());
            assertEquals("noted ann", send("/note", "user=ann&note=", "Content-Type", "application/x-www-form-urlencoded").body());
            assertEquals("built", send("/built", null).body());
        } finally {
            emulator.closeSession();
        }
    }

    @Test
    void xmlRuleRepliesAndSignsSoap() throws Exception {
        emulator.startSession();
        try {
            emulator.prepareXmlRule().whenPathMatches("/quote")
                    .whenBodyMatches("<Envelope><Body><getQuote><symbol>#{symbol}</symbol></getQuote></Body></Envelope>")
                    .reply("<quote symbol=\"#{symbol}\">42</quote>").send();
            // The reply comes from a classpath file and is signed as a SOAP message with the given
            // certificate and key resources.
            emulator.prepareXmlRule().whenPathMatches("/signed").replyWithFile("emulator/quote.xml")
                    .asSignedSOAP("emulator/signer.crt", "emulator/signer.key").send();

            String request = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><getQuote><symbol>ACME</symbol></getQuote></s:Body></s:Envelope>";
            assertEquals("<quote symbol=\"ACME\">42</quote>", send("/quote", request).body());
            // Renaming the symbol element breaks the body template, so the rule no longer matches.
            assertEquals(404, send("/quote", request.replace("symbol>", "name>")).statusCode());

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // WSS4J finds the security header and signature elements by namespace, so the parse
            // must be namespace aware.
            factory.setNamespaceAware(true);
            Document signed = factory.newDocumentBuilder().parse(new ByteArrayInputStream(send("/signed", request).body().getBytes(StandardCharsets.UTF_8)));
            KeyStore trusted = KeyStore.getInstance("JKS");
            // Loading with null creates an empty key store, which then trusts only the signer
            // certificate.
            trusted.load(null);
            trusted.setCertificateEntry("signer", CertificateFactory.getInstance("X.509")
                    .generateCertificate(getClass().getClassLoader().getResourceAsStream("emulator/signer.crt")));
            Merlin crypto = new Merlin();
            crypto.setTrustStore(trusted);
            // One result from the security header is expected, that of the signature verified
            // against the trusted certificate.
            assertEquals(1, new WSSecurityEngine().processSecurityHeader(signed, null, null, crypto).getResults().size());
        } finally {
            emulator.closeSession();
        }
    }

    /**
     * A non-null body makes the request a POST; otherwise the builder's default GET is sent. Only
     * the first header name and value pair is used. The base URL comes from the emulator's
     * configuration key emulator.url.
     */
    private HttpResponse<String> send(String path, String body, String... header) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(emulator.getConfig().get("emulator.url") + path));
        if (body != null) request.POST(HttpRequest.BodyPublishers.ofString(body));
        if (header.length > 0) request.header(header[0], header[1]);
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
