/*
 * Tests drive the farm's HTTP, REST and SOAP clients against a JDK HttpServer that runs on a free
 * loopback port for the whole class. url() builds addresses on that server, and answer() replies
 * by path, so the assertions can see exactly what the farm sent. Two tests use the newer
 * HttpApplication chain and the legacy Rest and Soap applications. A third covers unreachable
 * hosts, error statuses and rejected token requests. Every application session is started in the
 * test and closed in finally.
 */
package cz.melranor.pn5.remote.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cz.melranor.pn5.core.spring.Core;
import cz.melranor.pn5.remote.rest.RestApplication;
import cz.melranor.pn5.remote.rest.RestApplicationSupport;
import cz.melranor.pn5.remote.soap.SoapApplication;
import cz.melranor.pn5.remote.soap.SoapApplicationSupport;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.WebDriverException;

/**
 * HTTP, REST and SOAP requests the farm makes to a server this test runs on loopback: /echo answers
 * the request it got as JSON, /bytes its body as bytes, /token a token for app:secret, /soap a
 * greeting envelope, /status/N status N.
 */
class RemoteHttpTest {

    /**
     * Every application in these tests talks to the farm at this system-property URL.
     */
    private static final String FARM = System.getProperty("webdriver.farm.url");
    /**
     * Static because it is started once before all tests and stopped after them.
     */
    private static HttpServer target;

    /**
     * Public fields and a public no-arg constructor let JAXB bind the type. Serialised, it holds a
     * name element, which the /soap handler reads.
     */
    @XmlRootElement(name = "greet")
    public static class Greet {
        public String name;

        public Greet() {
        }

        Greet(String name) {
            this.name = name;
        }
    }

    /**
     * Bound from the greeting element of the SOAP reply; text holds the whole greeting line.
     */
    @XmlRootElement(name = "greeting")
    public static class Greeting {
        public String text;
    }

    @BeforeAll
    static void startTarget() throws IOException {
        // Port 0 lets the system choose a free port; url() reads the chosen one back. A backlog of
        // 0 means the system default.
        target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context at "/" routes every path to answer.
        target.createContext("/", RemoteHttpTest::answer);
        target.start();
    }

    @AfterAll
    static void stopTarget() {
        // Stops at once, without waiting for open exchanges.
        target.stop(0);
    }

    @Test
    void requestsOfTheApplicationAreSentByTheFarmAndTheRepliesMapped() {
        HttpApplication app = new HttpApplicationSupport(new Core(), FARM, Map.of()).startSession();
        try {
            // The space in "a b" arrives encoded as q=a+b. The two X-Tags values and the two
            // X-Echo values come out joined as "one, two" and "a, b". andThen returns to the app,
            // so a REST request follows. Its bearer token is fetched from /token with app/secret
            // and scope read, so the echo shows "Bearer tok-7".
            Map<?, ?> echo = app.prepareHttpRequest(url("/echo"), "PUT").withQueryParam("q", "a b")
                    .withHeader("X-Tags", "one", "two").withBasicAuth("ann", "pw").withPayloadFromFile("pages/file.txt")
                    .sendAndGetResponse().assertStatus(200).assertHeaderContains("X-Echo", "a, b")
                    .assertPayloadContains("{\"method\":\"PUT\",\"path\":\"/echo\",\"query\":\"q=a+b\",\"authorization\":\"Basic YW5uOnB3\","
                            + "\"tags\":\"one, two\",\"body\":\"downloaded content\\n\"}")
                    .andThen().prepareRestRequest(url("/echo"), "POST").withJsonFromPojoPayload(Map.of("name", "Ann"))
                    .withBearerAuthResolved(url("/token"), "app", "secret", "read")
                    .sendAndGetResponse().assertStatus(200).payloadAs(Map.class);
            assertEquals(List.of("POST", "Bearer tok-7", "{\"name\":\"Ann\"}"), List.of(echo.get("method"), echo.get("authorization"), echo.get("body")));

            // Bytes 0 and 0xff check that the binary payload passes through /bytes unchanged, not
            // as text.
            byte[] bytes = {0, (byte) 0xff, '\n', 'x'};
            assertArrayEquals(bytes, app.prepareRestRequest(url("/bytes"), "POST").withBinaryPayload(bytes)
                    .sendAndGetResponse().payloadBinaryAsByteArray());

            SoapResponse soap = app.prepareSoapRequest(url("/soap")).withAction("urn:greet")
                    .withXmlFromPojoPayload(new Greet("Ann")).sendAndGetResponse().assertStatus(200);
            // The client sends its own Content-Type with a charset, which the greeting repeats.
            // Both mapping methods are expected to give the same object.
            assertEquals("Hello Ann via urn:greet as text/xml; charset=utf-8", soap.payloadXmlAs(Greeting.class).text);
            assertEquals("Hello Ann via urn:greet as text/xml; charset=utf-8", soap.payloadAs(Greeting.class).text);
        } finally {
            app.closeSession();
        }
    }

    @Test
    void legacyRestAndSoapBuildersSendEachVerbThroughTheFarm() {
        RestApplication rest = new RestApplicationSupport(new Core(), FARM, Map.of()).startSession();
        SoapApplication soap = new SoapApplicationSupport(new Core(), FARM, Map.of()).startSession();
        try {
            // The :id and :idx placeholders are replaced by path parameters, giving /echo/7/8. The
            // numeric header value 5 arrives as "5".
            Map<?, ?> got = rest.prepareRequest(url("/echo/:id/:idx")).withBasicAuth("ann", "pw").withHeader("X-Tags", 5)
                    .withPathParam("id", "7").withPathParam("idx", "8").withQueryParam("q", "x").sendGet().assertStatus(200).as(Map.class);
            assertEquals(List.of("GET", "/echo/7/8", "q=x", "Basic YW5uOnB3", "5"),
                    List.of(got.get("method"), got.get("path"), got.get("query"), got.get("authorization"), got.get("tags")));
            assertEquals("DELETE", rest.prepareRequest(url("/echo")).withBearerTokenAuth("t").sendDelete().as(Map.class).get("method"));
            assertEquals(List.of("POST", "{\"n\":1}"), methodAndBody(rest.prepareRequest(url("/echo")).withPojoPayload(Map.of("n", 1)).sendPost().as(Map.class)));
            assertEquals(List.of("PUT", "downloaded content"), methodAndBody(rest.prepareRequest(url("/echo")).withPayloadFromFile("pages/file.txt").sendPut().as(Map.class)));
            // replace fills #{n} in the JSON template before sending.
            assertEquals(List.of("PATCH", "{\"n\":\"5\"}"), methodAndBody(rest.prepareRequest(url("/echo"))
                    .withJsonPayload("{\"n\":\"#{n}\"}").replace("n", "5").sendPatch().as(Map.class)));

            // An explicit Content-Type of text/xml replaces the default, so the greeting shows no
            // charset, unlike the reply checked earlier.
            Greeting greeting = soap.prepareRequest(url("/soap")).withAction("urn:greet").withHeader("Content-Type", "text/xml")
                    .withXmlPayload("<Envelope><Body><greet><name>#{who}</name></greet></Body></Envelope>").replace("who", "Ann")
                    .send().assertStatus(200).as(Greeting.class);
            assertEquals("Hello Ann via urn:greet as text/xml", greeting.text);
        } finally {
            rest.closeSession();
            soap.closeSession();
        }
    }

    @Test
    void unreachableUrlsAndErrorRepliesSurfaceAsErrorsAndFailedAsserts() throws IOException {
        String nowhere;
        // Binding port 0 and closing the socket leaves an address on which nothing listens, so the
        // request cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            nowhere = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
        HttpApplication app = new HttpApplicationSupport(new Core(), FARM, Map.of()).startSession();
        RestApplication rest = new RestApplicationSupport(new Core(), FARM, Map.of()).startSession();
        try {
            // The newer client wraps the connection failure in a RuntimeException whose message
            // starts with the target URL. The legacy REST client instead throws
            // WebDriverException.
            RuntimeException unreachable = assertThrows(RuntimeException.class, () -> app.prepareHttpRequest(nowhere, "GET").sendAndGetResponse());
            assertTrue(unreachable.getMessage().startsWith("Exception thrown while requesting remote http agent to process request to url " + nowhere));
            assertThrows(AssertionError.class, () -> app.prepareRestRequest(url("/status/503"), "GET").sendAndGetResponse().assertStatus(200));
            // A wrong secret makes /token answer 401, so resolving the bearer token already fails
            // with AssertionError.
            assertThrows(AssertionError.class, () -> app.prepareRestRequest(url("/echo"), "GET").withBearerAuthResolved(url("/token"), "app", "wrong", "read"));

            assertThrows(WebDriverException.class, () -> rest.prepareRequest(nowhere).sendGet());
            AssertionError legacy = assertThrows(AssertionError.class, () -> rest.prepareRequest(url("/status/404")).sendGet().assertStatus(200));
            // The legacy assertion message includes the reply body that /status/404 produced.
            assertTrue(legacy.getMessage().contains("failed with 404"), legacy.getMessage());
        } finally {
            app.closeSession();
            rest.closeSession();
        }
    }

    private static List<Object> methodAndBody(Map<?, ?> echo) {
        return List.of(echo.get("method"), echo.get("body"));
    }

    /**
     * Every target URL points at the loopback server on the port it was given.
     */
    private static String url(String path) {
        return "http://127.0.0.1:" + target.getAddress().getPort() + path;
    }

    /**
     * The body is read for every path before replying. Paths not handled specially get the JSON
     * echo, plus two X-Echo header values.
     */
    private static void answer(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Headers in = exchange.getRequestHeaders();
        String path = exchange.getRequestURI().getPath();
        String type = "application/json";
        int status = 200;
        byte[] reply;
        if (path.equals("/bytes")) {
            type = "application/octet-stream";
            reply = body;
        } else if (path.equals("/token")) {
            // A token is issued only for the exact Basic header of app:secret and the exact form
            // body with scope read; anything else gets 401 with an empty body.
            boolean known = ("Basic " + Base64.getEncoder().encodeToString("app:secret".getBytes(UTF_8))).equals(in.getFirst("Authorization"))
                    && new String(body, UTF_8).equals("grant_type=client_credentials&scope=read");
            status = known ? 200 : 401;
            reply = (known ? "{\"access_token\":\"tok-7\",\"token_type\":\"Bearer\"}" : "").getBytes(UTF_8);
        } else if (path.equals("/soap")) {
            type = "text/xml";
            // Takes the first name element's text, or an empty string when there is none.
            Matcher name = Pattern.compile("<name>([^<]*)</name>").matcher(new String(body, UTF_8));
            reply = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><greeting><text>Hello "
                    + (name.find() ? name.group(1) : "") + " via " + in.getFirst("SOAPAction") + " as " + in.getFirst("Content-Type")
                    + "</text></greeting></soap:Body></soap:Envelope>").getBytes(UTF_8);
        } else if (path.startsWith("/status/")) {
            type = "text/plain";
            // The status comes from the path, so /status/503 answers 503 with body "failed with
            // 503". A non-numeric suffix throws NumberFormatException.
            status = Integer.parseInt(path.substring("/status/".length()));
            reply = ("failed with " + status).getBytes(UTF_8);
        } else {
            // LinkedHashMap keeps insertion order, so the JSON fields come out in the order the
            // payload assertion expects.
            Map<String, Object> echo = new LinkedHashMap<>();
            echo.put("method", exchange.getRequestMethod());
            echo.put("path", path);
            echo.put("query", exchange.getRequestURI().getRawQuery());
            echo.put("authorization", in.getFirst("Authorization"));
            echo.put("tags", in.getFirst("X-Tags"));
            echo.put("body", new String(body, UTF_8));
            reply = new ObjectMapper().writeValueAsBytes(echo);
            exchange.getResponseHeaders().add("X-Echo", "a");
            exchange.getResponseHeaders().add("X-Echo", "b");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpExchange there is no body, which is what an empty 401 reply
        // needs.
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }
}
