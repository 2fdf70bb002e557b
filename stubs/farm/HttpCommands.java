package farm;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the farm's HTTP agent: pn5-http/fetch (HttpAgentSupport) and
 * dr8-http/{get,delete,post,put,patch} (RemoteHttpAgentOld) make the real request with java.net.http
 * and answer its status, headers (several values of one name joined with ", ", names in the usual
 * Content-Type casing, as java.net.http gives them in lower case) and body (text as text, any other
 * body as Base64). A request that cannot be made is answered as a WebDriver error.
 */
public class HttpCommands {

    private static final HttpClient CLIENT = client(null);

    static void register() {
        Farm.command("POST", "pn5-http/fetch", (session, params) -> fetch(params));
        for (String verb : List.of("get", "delete", "post", "put", "patch")) {
            Farm.command("POST", "dr8-http/" + verb, (session, params) -> legacy(verb.toUpperCase(), params));
        }
    }

    private static Map<String, Object> fetch(Map<String, Object> params) throws Exception {
        HttpRequest.Builder request = request(params);
        String authentication = (String) params.get("httpAuthentication");
        if ("basic".equals(authentication)) {
            String pair = params.get("authUsername") + ":" + params.get("authPassword");
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
        } else if ("bearer".equals(authentication)) {
            request.header("Authorization", "Bearer " + params.get("authToken"));
        } else if (authentication != null) {
            throw new Farm.FarmError(400, "invalid argument", "Authentication not served here: " + authentication);
        }
        String payload = (String) params.get("payload");
        byte[] body = payload == null ? null
                : Boolean.TRUE.equals(params.get("payloadIsBinary")) ? Base64.getDecoder().decode(payload)
                : payload.getBytes(StandardCharsets.UTF_8);
        HttpClient client = params.get("certificate") == null ? CLIENT
                : client(sslContext((String) params.get("certificate"), (String) params.get("key")));
        HttpResponse<byte[]> response = send(client, request, Farm.text(params, "method"), body);
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("status", response.statusCode());
        value.put("headers", headers(response));
        value.put("payload", body(response));
        return value;
    }

    private static Map<String, Object> legacy(String method, Map<String, Object> params) throws Exception {
        Object payload = params.get("payload");
        byte[] body = payload == null ? null : payload instanceof String
                ? ((String) payload).getBytes(StandardCharsets.UTF_8) : Farm.JSON.writeValueAsBytes(payload);
        HttpResponse<byte[]> response = send(CLIENT, request(params), method, body);
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("status", response.statusCode());
        value.put("body", body(response));
        value.put("headers", headers(response));
        value.put("error", null);
        return value;
    }

    private static HttpRequest.Builder request(Map<String, Object> params) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(Farm.text(params, "url")));
        if (params.get("headers") instanceof Map) {
            ((Map<?, ?>) params.get("headers")).forEach((name, value) -> request.header(String.valueOf(name), String.valueOf(value)));
        }
        return request;
    }

    private static HttpResponse<byte[]> send(HttpClient client, HttpRequest.Builder request, String method, byte[] body) {
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        HttpRequest built = request.build();
        try {
            return client.send(built, HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException | InterruptedException e) {
            throw new Farm.FarmError("Request " + method + " " + built.uri() + " failed: " + e);
        }
    }

    private static Map<String, String> headers(HttpResponse<?> response) {
        Map<String, String> headers = new LinkedHashMap<>();
        response.headers().map().forEach((name, values) -> headers.put(
                List.of(name.split("-")).stream().map(p -> p.isEmpty() ? p : Character.toUpperCase(p.charAt(0)) + p.substring(1))
                        .collect(Collectors.joining("-")),
                String.join(", ", values)));
        return headers;
    }

    private static String body(HttpResponse<byte[]> response) {
        String type = response.headers().firstValue("Content-Type").orElse("text/plain").toLowerCase();
        boolean text = type.startsWith("text/") || type.contains("json") || type.contains("xml")
                || type.contains("x-www-form-urlencoded") || type.contains("javascript");
        return text ? new String(response.body(), StandardCharsets.UTF_8) : Base64.getEncoder().encodeToString(response.body());
    }

    private static HttpClient client(SSLContext ssl) {
        HttpClient.Builder builder = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1);
        return (ssl == null ? builder : builder.sslContext(ssl)).build();
    }

    /**
     * The client certificate: a PEM X.509 certificate file and a PEM PKCS#8 private key file.
     */
    private static SSLContext sslContext(String certificateFile, String keyFile) throws Exception {
        Certificate certificate;
        try (FileInputStream in = new FileInputStream(certificateFile)) {
            certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        String pem = Files.readString(Path.of(keyFile)).replaceAll("-----[^-]+-----|\\s", "");
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("client", KeyFactory.getInstance(certificate.getPublicKey().getAlgorithm()).generatePrivate(spec),
                new char[0], new Certificate[]{certificate});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
