package farm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.typesafe.config.ConfigFactory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the WebDriver farm, the server pn5 asks for every session. It speaks the WebDriver
 * protocol on loopback: a browser session is forwarded to a local chromedriver (see
 * BrowserSessions); any other session is served here, by the pn5 agent commands registered with
 * {@link #command} (one class per agent in this folder) or by a device stand-in that claims the
 * session's capabilities ({@link #sessionType}).
 */
public class Farm {

    public static final ObjectMapper JSON = new ObjectMapper();

    /**
     * One pn5 agent command: gets the session and the JSON parameters, returns the reply value.
     */
    public interface Command {
        Object run(Session session, Map<String, Object> params) throws Exception;
    }

    /**
     * A session served outside the agent commands, e.g. forwarded to chromedriver.
     */
    public interface Backend {
        /**
         * Answers a request under /session/{id}; path is what follows the id ("" or "/url", ...).
         */
        Reply handle(String method, String path, byte[] body) throws Exception;
    }

    /**
     * Creates a backend for the capabilities it accepts, or returns null to leave them to others.
     * It returns the session's reply to POST /session and the backend for the later requests.
     */
    public interface SessionType {
        Map.Entry<Reply, Backend> open(Map<String, Object> capabilities, byte[] body) throws Exception;
    }

    public static final class Reply {
        final int status;
        final byte[] body;

        public Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        public static Reply value(Object value) throws IOException {
            Map<String, Object> wrapper = new HashMap<>();
            wrapper.put("value", value);
            return new Reply(200, JSON.writeValueAsBytes(wrapper));
        }
    }

    /**
     * A failure answered the WebDriver way, e.g. 404 "no such element".
     */
    public static class FarmError extends RuntimeException {
        final int status;
        final String error;

        public FarmError(int status, String error, String message) {
            super(message);
            this.status = status;
            this.error = error;
        }

        public FarmError(String message) {
            this(500, "unknown error", message);
        }
    }

    public static final class Session {
        public final String id = UUID.randomUUID().toString();
        public final Map<String, Object> capabilities;
        public final Map<String, Object> state = new ConcurrentHashMap<>();

        Session(Map<String, Object> capabilities) {
            this.capabilities = capabilities;
        }
    }

    private static final Map<String, Command> COMMANDS = new ConcurrentHashMap<>();
    private static final List<SessionType> SESSION_TYPES = new ArrayList<>();

    static {
        BrowserSessions.register();
        SqlCommands.register();
        KafkaCommands.register();
        FileShares.register();
        HttpCommands.register();
        AndroidSessions.register();
        JamulatorCommands.register();
        EmulatorCommands.register();
        WindowsSessions.register();
    }

    /**
     * Registers an agent command, e.g. command("POST", "pn5-http/fetch", ...).
     */
    public static void command(String method, String path, Command command) {
        COMMANDS.put(method + " /" + path, command);
    }

    public static synchronized void sessionType(SessionType type) {
        SESSION_TYPES.add(type);
    }

    private final HttpServer server;
    private final Map<String, Session> agentSessions = new ConcurrentHashMap<>();
    private final Map<String, Backend> backends = new ConcurrentHashMap<>();

    private Farm(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts the farm on a free loopback port.
     */
    public static Farm start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        Farm farm = new Farm(server);
        server.createContext("/", farm::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return farm;
    }

    /**
     * Starts a mock HTTP listener on loopback at the port the config key names (config.conf;
     * system properties override).
     */
    static HttpServer listen(String portKey, HttpHandler handler) throws IOException {
        int port = ConfigFactory.load("config.conf").getInt(portKey);
        HttpServer listener = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        listener.createContext("/", handler);
        listener.setExecutor(Executors.newCachedThreadPool());
        listener.start();
        return listener;
    }

    /**
     * The screenshot of a device stand-in: a PNG of the given boxes (x, y, width, height) drawn
     * black on white.
     */
    static byte[] drawBoxes(int width, int height, List<int[]> boxes) throws IOException {
        BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(Color.BLACK);
        boxes.forEach(box -> graphics.drawRect(box[0], box[1], box[2], box[3]));
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdown();
        BrowserSessions.stopDriver();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), body);
        } catch (FarmError e) {
            reply = error(e.status, e.error, e.getMessage());
        } catch (Exception e) {
            reply = error(500, "unknown error", e.toString());
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(String method, String path, byte[] body) throws Exception {
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        if (path.equals("/status")) return Reply.value(Map.of("ready", true, "message", "pn5 farm stand-in"));
        if (path.equals("/session") && method.equals("POST")) return newSession(body);
        if (!path.startsWith("/session/")) throw new FarmError(404, "unknown command", path);
        String rest = path.substring("/session/".length());
        int slash = rest.indexOf('/');
        String id = slash < 0 ? rest : rest.substring(0, slash);
        String sub = slash < 0 ? "" : rest.substring(slash);
        Backend backend = backends.get(id);
        if (backend != null) {
            if (sub.isEmpty() && method.equals("DELETE")) backends.remove(id);
            return backend.handle(method, sub, body);
        }
        Session session = agentSessions.get(id);
        if (session == null) throw new FarmError(404, "invalid session id", "No session " + id);
        if (sub.isEmpty() && method.equals("DELETE")) {
            agentSessions.remove(id);
            return Reply.value(null);
        }
        Command command = COMMANDS.get(method + " " + sub);
        if (command == null) throw new FarmError(404, "unknown command", method + " " + sub);
        Map<String, Object> params = body.length == 0 ? new HashMap<>() : JSON.readValue(body, Map.class);
        // Selenium writes an object parameter with an extra "class" key naming its Java type.
        params.values().forEach(v -> {
            if (v instanceof Map) ((Map<?, ?>) v).remove("class");
        });
        return Reply.value(command.run(session, params));
    }

    private Reply newSession(byte[] body) throws Exception {
        Map<String, Object> request = JSON.readValue(body, Map.class);
        Map<String, Object> capabilities = capabilities(request);
        for (SessionType type : SESSION_TYPES) {
            Map.Entry<Reply, Backend> opened = type.open(capabilities, body);
            if (opened != null) {
                if (opened.getValue() == null) return opened.getKey();
                Map<String, Object> value = (Map<String, Object>) JSON.readValue(opened.getKey().body, Map.class).get("value");
                String id = value != null && value.get("sessionId") != null
                        ? (String) value.get("sessionId")
                        : (String) JSON.readValue(opened.getKey().body, Map.class).get("sessionId");
                backends.put(id, opened.getValue());
                return opened.getKey();
            }
        }
        Session session = new Session(capabilities);
        agentSessions.put(session.id, session);
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("sessionId", session.id);
        value.put("capabilities", capabilities);
        return Reply.value(value);
    }

    /**
     * The W3C alwaysMatch capabilities merged with the first firstMatch entry, or the JSON-wire
     * desiredCapabilities.
     */
    static Map<String, Object> capabilities(Map<String, Object> request) {
        Map<String, Object> result = new LinkedHashMap<>();
        Object desired = request.get("desiredCapabilities");
        if (desired instanceof Map) result.putAll((Map<String, Object>) desired);
        Object w3c = request.get("capabilities");
        if (w3c instanceof Map) {
            Map<String, Object> caps = (Map<String, Object>) w3c;
            if (caps.get("alwaysMatch") instanceof Map) result.putAll((Map<String, Object>) caps.get("alwaysMatch"));
            if (caps.get("firstMatch") instanceof List && !((List<?>) caps.get("firstMatch")).isEmpty()) {
                result.putAll((Map<String, Object>) ((List<?>) caps.get("firstMatch")).get(0));
            }
        }
        return result;
    }

    static Reply error(int status, String error, String message) {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("error", error);
        value.put("message", message);
        value.put("stacktrace", "");
        try {
            return new Reply(status, JSON.writeValueAsBytes(Map.of("value", value)));
        } catch (IOException e) {
            return new Reply(status, message.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A string parameter, failing the WebDriver way when it is missing.
     */
    public static String text(Map<String, Object> params, String key) {
        Object value = params.get(key);
        if (value == null) throw new FarmError(400, "invalid argument", "Missing parameter " + key);
        return String.valueOf(value);
    }
}
