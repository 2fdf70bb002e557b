package farm;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The farm's browser sessions: a session whose capabilities name a browser goes to a local
 * chromedriver (the farm.chromedriver system property, else chromedriver on the PATH), started on
 * the first such session. The new-session request gets the flags Chromium needs to run headless
 * as root, with a fresh profile folder; every later request of the session passes through as it is.
 */
class BrowserSessions {

    private static final List<String> CHROMIUM_FLAGS = List.of("--headless", "--no-sandbox", "--disable-gpu",
            "--disable-background-networking", "--disable-component-update", "--disable-sync", "--no-first-run");

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private static Process chromedriver;
    private static String chromedriverUrl;

    static void register() {
        Farm.sessionType(BrowserSessions::open);
    }

    private static Map.Entry<Farm.Reply, Farm.Backend> open(Map<String, Object> capabilities, byte[] body) throws Exception {
        if (capabilities.get("browserName") == null) return null;
        Map<String, Object> request = Farm.JSON.readValue(body, Map.class);
        Map<String, Object> w3c = (Map<String, Object>) request.computeIfAbsent("capabilities", k -> new LinkedHashMap<>());
        Map<String, Object> alwaysMatch = (Map<String, Object>) w3c.computeIfAbsent("alwaysMatch", k -> new LinkedHashMap<>());
        Map<String, Object> options = (Map<String, Object>) alwaysMatch.computeIfAbsent("goog:chromeOptions", k -> new LinkedHashMap<>());
        List<Object> args = new ArrayList<>((List<Object>) options.getOrDefault("args", List.of()));
        args.addAll(CHROMIUM_FLAGS);
        args.add("--user-data-dir=" + Files.createTempDirectory("pn5-chromium").toAbsolutePath());
        options.put("args", args);
        if (new File("/usr/bin/chromium").exists()) options.putIfAbsent("binary", "/usr/bin/chromium");
        String base = driverUrl();
        Farm.Reply reply = forward(base, "POST", "/session", Farm.JSON.writeValueAsBytes(request));
        Map<String, Object> value = (Map<String, Object>) Farm.JSON.readValue(reply.body, Map.class).get("value");
        if (reply.status != 200) return new AbstractMap.SimpleEntry<>(reply, null);
        String prefix = "/session/" + value.get("sessionId");
        return new AbstractMap.SimpleEntry<>(reply, (method, path, requestBody) -> forward(base, method, prefix + path, requestBody));
    }

    private static Farm.Reply forward(String base, String method, String path, byte[] body) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, body.length == 0 ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body))
                .header("Content-Type", "application/json; charset=utf-8")
                .build();
        HttpResponse<byte[]> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofByteArray());
        return new Farm.Reply(response.statusCode(), response.body());
    }

    private static synchronized String driverUrl() throws Exception {
        if (chromedriver == null || !chromedriver.isAlive()) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            chromedriver = new ProcessBuilder(System.getProperty("farm.chromedriver", "chromedriver"), "--port=" + port)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            chromedriverUrl = "http://127.0.0.1:" + port;
            long deadline = System.currentTimeMillis() + 20_000;
            while (true) {
                try {
                    if (forward(chromedriverUrl, "GET", "/status", new byte[0]).status == 200) break;
                } catch (IOException notYet) {
                    if (System.currentTimeMillis() > deadline) throw notYet;
                    Thread.sleep(100);
                }
            }
        }
        return chromedriverUrl;
    }

    static synchronized void stopDriver() {
        if (chromedriver != null) chromedriver.destroy();
    }
}
