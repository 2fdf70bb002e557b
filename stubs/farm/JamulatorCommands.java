package farm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.script.Invocable;
import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * Stand-in for the Jamulator, the scripted mock server behind the farm's pn5-jamulator commands.
 * addRule keeps a rule under its name (a name in use fails unless replaceIfExists) and deleteRule
 * drops one (a missing name fails unless ignoreMissing); both answer {success, message, ruleId}.
 * A rule's functions are JavaScript function expressions run by Nashorn in the rule's own engine,
 * whose global "resources" holds the rule's string resources: initFunction() runs on add,
 * finaliseFunction() on removal. A mock HTTP listener on loopback (port: config key
 * jamulator.port) hands each request as {method, path, query, headers (lower-case names), body}
 * to the whenFunction of each rule in the order they were added; the first that returns true
 * answers with what its doFunction returns, a text (status 200) or {status, headers, body}. A
 * rule answers executionCount times and until validUntil (epoch ms), then it is removed; a request
 * that no rule takes gets 404.
 */
class JamulatorCommands {

    private static final Map<String, Rule> RULES = new LinkedHashMap<>();
    private static final AtomicInteger IDS = new AtomicInteger();
    private static final NashornScriptEngineFactory NASHORN = new NashornScriptEngineFactory();
    private static HttpServer listener;

    static void register() {
        Farm.command("POST", "pn5-jamulator/addRule", JamulatorCommands::addRule);
        Farm.command("POST", "pn5-jamulator/deleteRule", JamulatorCommands::deleteRule);
    }

    private static Object addRule(Farm.Session session, Map<String, Object> params) throws Exception {
        startListener();
        Map<String, Object> fields = (Map<String, Object>) params.get("rule");
        String name = Farm.text(fields, "name");
        synchronized (RULES) {
            expire();
            if (RULES.containsKey(name) && !Boolean.TRUE.equals(params.get("replaceIfExists"))) {
                return edit(false, "Rule " + name + " already exists", RULES.get(name).id);
            }
            Rule rule;
            try {
                rule = new Rule(fields);
            } catch (Exception e) {
                return edit(false, "Rule " + name + " failed: " + e.getMessage(), 0);
            }
            Rule old = RULES.remove(name);
            if (old != null) old.finalise();
            RULES.put(name, rule);
            return edit(true, "Rule " + name + (old == null ? " added" : " replaced"), rule.id);
        }
    }

    private static Object deleteRule(Farm.Session session, Map<String, Object> params) throws Exception {
        String name = Farm.text(params, "ruleName");
        synchronized (RULES) {
            expire();
            Rule old = RULES.remove(name);
            if (old == null) return edit(Boolean.TRUE.equals(params.get("ignoreMissing")), "Rule " + name + " does not exist", 0);
            old.finalise();
            return edit(true, "Rule " + name + " deleted", old.id);
        }
    }

    private static Map<String, Object> edit(boolean success, String message, int ruleId) {
        return Map.of("success", success, "message", message, "ruleId", ruleId);
    }

    private static void expire() throws Exception {
        for (Iterator<Rule> it = RULES.values().iterator(); it.hasNext(); ) {
            Rule rule = it.next();
            if (rule.validUntil < System.currentTimeMillis()) {
                it.remove();
                rule.finalise();
            }
        }
    }

    private static synchronized void startListener() throws IOException {
        if (listener != null) return;
        listener = Farm.listen("jamulator.port", JamulatorCommands::answer);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        int status = 404;
        Map<String, Object> headers = Map.of();
        Object body = "No rule takes " + exchange.getRequestMethod() + " " + exchange.getRequestURI();
        try {
            Map<String, Object> request = new LinkedHashMap<>();
            request.put("method", exchange.getRequestMethod());
            request.put("path", exchange.getRequestURI().getPath());
            request.put("query", exchange.getRequestURI().getRawQuery());
            Map<String, String> requestHeaders = new LinkedHashMap<>();
            exchange.getRequestHeaders().forEach((key, values) -> requestHeaders.put(key.toLowerCase(), String.join(", ", values)));
            request.put("headers", requestHeaders);
            request.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String json = Farm.JSON.writeValueAsString(request);
            synchronized (RULES) {
                expire();
                for (Rule rule : RULES.values()) {
                    if (!(Boolean) rule.call("pn5When", json)) continue;
                    Map<String, Object> reply = Farm.JSON.readValue((String) rule.call("pn5Do", json), Map.class);
                    status = reply.get("status") == null ? 200 : ((Number) reply.get("status")).intValue();
                    headers = reply.get("headers") == null ? Map.of() : (Map<String, Object>) reply.get("headers");
                    body = reply.get("body") == null ? "" : reply.get("body");
                    if (--rule.remaining == 0) {
                        RULES.remove(rule.name);
                        rule.finalise();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            status = 500;
            body = e.toString();
        }
        byte[] bytes = (body instanceof String ? (String) body : Farm.JSON.writeValueAsString(body)).getBytes(StandardCharsets.UTF_8);
        headers.forEach((key, value) -> exchange.getResponseHeaders().set(key, String.valueOf(value)));
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class Rule {
        final int id = IDS.incrementAndGet();
        final String name;
        final long validUntil;
        int remaining;
        final ScriptEngine engine = NASHORN.getScriptEngine();

        Rule(Map<String, Object> fields) throws Exception {
            name = (String) fields.get("name");
            validUntil = ((Number) fields.get("validUntil")).longValue();
            remaining = ((Number) fields.get("executionCount")).intValue();
            engine.put("resourcesJson", Farm.JSON.writeValueAsString(fields.get("resources")));
            engine.eval("var resources = JSON.parse(resourcesJson) || {};\n"
                    + "function pn5When(json) { return !!whenFunction(JSON.parse(json)); }\n"
                    + "function pn5Do(json) { var r = doFunction(JSON.parse(json));"
                    + " return JSON.stringify(typeof r === 'object' && r !== null ? r : {body: r === undefined ? '' : String(r)}); }");
            for (String function : new String[]{"whenFunction", "doFunction", "initFunction", "finaliseFunction"}) {
                Object text = fields.get(function);
                engine.eval("var " + function + " = " + (text == null ? "function () {}" : "(" + text + "\n)") + ";");
            }
            call("initFunction");
        }

        Object call(String function, Object... args) throws Exception {
            return ((Invocable) engine).invokeFunction(function, args);
        }

        void finalise() throws Exception {
            call("finaliseFunction");
        }
    }
}
