package farm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Emulator, the template mock server behind the farm's pn5-emu/set_rule command.
 * set_rule keeps the rule (one named like a kept rule replaces it). A mock HTTP listener on
 * loopback (port: config key emulator.port) answers a request with the newest rule that matches
 * it: the path equals the rule's path, the headers hold the rule's headers, and the request holds
 * the rule's request template (GET: the query of a GET; FORM: the url-encoded body; JSON: the body;
 * XML: the body as Jackson's XmlMapper reads it, without the root element's name). Objects match
 * when the request has each template field, arrays when each template item matches some request
 * item, values when their texts are equal; "#{name}" in a template text captures what stands
 * there. The reply is the rule's response template with each "#{name}" replaced by its capture,
 * with the rule's status, after waitBefore ms. A request that no rule matches gets 404.
 */
class EmulatorCommands {

    private static final Pattern PLACEHOLDER = Pattern.compile("#\\{([^}]+)}");
    private static final XmlMapper XML = new XmlMapper();
    private static final List<Map<String, Object>> RULES = new LinkedList<>();
    private static HttpServer listener;

    static void register() {
        Farm.command("POST", "pn5-emu/set_rule", EmulatorCommands::setRule);
    }

    private static Object setRule(Farm.Session session, Map<String, Object> params) throws IOException {
        startListener();
        Map<String, Object> rule = (Map<String, Object>) params.get("rule");
        Farm.text(rule, "protocol");
        synchronized (RULES) {
            if (rule.get("ruleName") != null) RULES.removeIf(kept -> rule.get("ruleName").equals(kept.get("ruleName")));
            RULES.add(0, rule);
        }
        return null;
    }

    private static synchronized void startListener() throws IOException {
        if (listener != null) return;
        listener = Farm.listen("emulator.port", EmulatorCommands::answer);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        int status = 404;
        String type = "text/plain";
        String body = "No rule matches " + exchange.getRequestMethod() + " " + exchange.getRequestURI();
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            List<Map<String, Object>> rules;
            synchronized (RULES) {
                rules = List.copyOf(RULES);
            }
            for (Map<String, Object> rule : rules) {
                Map<String, String> captures = new HashMap<>();
                if (!matches(rule, exchange, text, captures)) continue;
                Thread.sleep(((Number) rule.get("waitBefore")).longValue());
                status = ((Number) rule.get("status")).intValue();
                String protocol = (String) rule.get("protocol");
                type = protocol.equals("JSON") ? "application/json" : protocol.equals("XML") ? "text/xml" : "text/plain";
                Object template = rule.get("responseTemplate");
                body = template == null ? "" : PLACEHOLDER.matcher((String) template)
                        .replaceAll(m -> Matcher.quoteReplacement(captures.getOrDefault(m.group(1), m.group())));
                break;
            }
        } catch (Exception e) {
            status = 500;
            body = e.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean matches(Map<String, Object> rule, HttpExchange exchange, String text, Map<String, String> captures) {
        if (!exchange.getRequestURI().getPath().equals(rule.get("path"))) return false;
        Map<String, Object> headers = rule.get("headers") == null ? Map.of() : (Map<String, Object>) rule.get("headers");
        for (Map.Entry<String, Object> header : headers.entrySet()) {
            List<String> values = exchange.getRequestHeaders().get(header.getKey());
            if (values == null || !matches(String.valueOf(header.getValue()), String.join(", ", values), captures)) return false;
        }
        boolean get = exchange.getRequestMethod().equals("GET");
        JsonNode request;
        try {
            switch ((String) rule.get("protocol")) {
                case "GET":
                    if (!get) return false;
                    request = params(exchange.getRequestURI().getRawQuery());
                    break;
                case "FORM":
                    request = get ? null : params(text);
                    break;
                case "JSON":
                    request = get ? null : Farm.JSON.readTree(text);
                    break;
                default:
                    request = get ? null : XML.readTree(text);
            }
        } catch (IOException e) {
            return false;
        }
        Object template = rule.get("requestTemplate");
        return request != null && (template == null || matches(Farm.JSON.valueToTree(template), request, captures));
    }

    private static ObjectNode params(String text) {
        ObjectNode params = Farm.JSON.createObjectNode();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return params;
    }

    private static boolean matches(JsonNode template, JsonNode request, Map<String, String> captures) {
        if (template.isObject()) {
            if (!request.isObject()) return false;
            for (Map.Entry<String, JsonNode> field : (Iterable<Map.Entry<String, JsonNode>>) template::fields) {
                if (!request.has(field.getKey()) || !matches(field.getValue(), request.get(field.getKey()), captures)) return false;
            }
            return true;
        }
        if (template.isArray()) {
            List<JsonNode> items = new LinkedList<>();
            (request.isArray() ? request : Farm.JSON.createArrayNode().add(request)).forEach(items::add);
            for (JsonNode wanted : template) {
                if (items.stream().noneMatch(item -> {
                    Map<String, String> tried = new HashMap<>(captures);
                    if (!matches(wanted, item, tried)) return false;
                    captures.putAll(tried);
                    return true;
                })) return false;
            }
            return true;
        }
        return request.isValueNode() && matches(template.asText(), request.asText(), captures);
    }

    private static boolean matches(String template, String value, Map<String, String> captures) {
        StringBuilder regex = new StringBuilder();
        List<String> names = new LinkedList<>();
        Matcher placeholder = PLACEHOLDER.matcher(template);
        int end = 0;
        while (placeholder.find()) {
            regex.append(Pattern.quote(template.substring(end, placeholder.start()))).append("(.*)");
            names.add(placeholder.group(1));
            end = placeholder.end();
        }
        Matcher matcher = Pattern.compile(regex.append(Pattern.quote(template.substring(end))).toString(), Pattern.DOTALL).matcher(value);
        if (!matcher.matches()) return false;
        for (int i = 0; i < names.size(); i++) captures.put(names.get(i), matcher.group(i + 1));
        return true;
    }
}
