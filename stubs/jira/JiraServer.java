/*
 * start reads the credentials from config.conf, binds an HttpServer to a free loopback port and
 * routes every request to serve. serve is synchronized, so requests run one at a time over the
 * shared issue map. serve checks the Authorization header first, then tries the routes in order
 * and answers through reply, which sends JSON, sends HTML when the answer is a String, or sends no
 * body for null. Each issue is stored under both its numeric id and its key, so routes accept
 * either, and the plan queries call distinct to handle each issue once. The next-iteration POST
 * needs the xsrf token handed out by the GET, both in the atl_token form field and in the cookie.
 */
package jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a Jira server with the TestFlo plugin, as JiraClient and the TestFlo reporter call
 * it: the REST API v2 (fields, issues, transitions), TestFlo's REST calls (test case ids of a plan,
 * step statuses, step comments, step attachments), the next-iteration form and the issue page.
 * Every request needs Basic authorization with jira.username and jira.password of config.conf
 * (else 401). Issues live in memory: POST rest/api/2/issue creates one (key = project key and a
 * number, status Open; a Test Case names its plan in fields.parent.key), GET shows it, and the
 * calls change its status and its step rows (fields.{@value #STEPS_FIELD}.stepsRows, each getting
 * status, comment and attachments). Workflow: Open -Test-> In Progress -Pass-> Pass | -Fail-> Fail;
 * Pass|Fail -Retest-> In Progress. A next iteration is done at once: the plan's cases go back to
 * Open with every step To do, and its name is added to the plan's fields.iterations.
 */
public class JiraServer {

    public static final String STEPS_FIELD = "customfield_10100";
    public static final String TEMPLATE_FIELD = "customfield_10101";

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final List<String> TRANSITIONS = List.of("Test", "Pass", "Fail", "Retest");
    private static final Map<String, Map<String, String>> WORKFLOW = Map.of(
            "Open", Map.of("Test", "In Progress"),
            "In Progress", Map.of("Pass", "Pass", "Fail", "Fail"),
            "Pass", Map.of("Retest", "In Progress"),
            "Fail", Map.of("Retest", "In Progress"));

    private final HttpServer server;
    private final String authorization;
    private final String xsrfToken = UUID.randomUUID().toString();
    private final Map<String, ObjectNode> issues = new HashMap<>();
    private final Map<String, Integer> numbers = new HashMap<>();
    private int lastId = 10000;

    private JiraServer(HttpServer server, String authorization) {
        this.server = server;
        this.authorization = authorization;
    }

    /**
     * Starts the server on a free loopback port.
     */
    public static JiraServer start() throws IOException {
        Config config = ConfigFactory.load("config.conf");
        String pair = config.getString("jira.username") + ":" + config.getString("jira.password");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        JiraServer jira = new JiraServer(server, "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/", jira::serve);
        server.start();
        return jira;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        String route = exchange.getRequestMethod() + " " + path;
        Matcher m;
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, Map.of("errorMessages", List.of("Unauthorized")));
        } else if (route.equals("GET rest/api/2/field")) {
            // Only these three fields are listed, whereas a Jira server lists every system and
            // custom field it has.
            reply(exchange, 200, List.of(field("summary", "Summary", null),
                    field(STEPS_FIELD, "Steps", "com.intenso.jira.plugins.suiTest:steps"),
                    field(TEMPLATE_FIELD, "Test Case Template", "com.intenso.jira.plugins.suiTest:tms-issueFieldType")));
        } else if (route.equals("POST rest/api/2/issue")) {
            reply(exchange, 201, create((ObjectNode) JSON.readTree(body).get("fields")));
        } else if ((m = match("GET rest/api/2/issue/([^/]+)", route)) != null) {
            ObjectNode issue = issues.get(m.group(1));
            reply(exchange, issue == null ? 404 : 200, issue == null ? Map.of("errorMessages", List.of("Issue Does Not Exist")) : issue);
        } else if ((m = match("(GET|POST) rest/api/2/issue/([^/]+)/transitions", route)) != null && issues.containsKey(m.group(2))) {
            ObjectNode status = (ObjectNode) issues.get(m.group(2)).at("/fields/status");
            Map<String, String> available = WORKFLOW.get(status.path("name").asText());
            if (m.group(1).equals("GET")) {
                ArrayNode list = JSON.createArrayNode();
                available.forEach((name, to) -> list.addObject().put("id", String.valueOf(TRANSITIONS.indexOf(name) + 1))
                        .put("name", name).putObject("to").put("name", to));
                reply(exchange, 200, Map.of("transitions", list));
            } else {
                int index = JSON.readTree(body).at("/transition/id").asInt() - 1;
                String to = index < 0 || index >= TRANSITIONS.size() ? null : available.get(TRANSITIONS.get(index));
                if (to != null) status.put("name", to);
                reply(exchange, to == null ? 400 : 204, null);
            }
        } else if ((m = match("GET rest/tms/1\\.0/testplan/test-case-ids/([^/]+)", route)) != null) {
            String planKey = m.group(1);
            reply(exchange, 200, issues.values().stream().distinct()
                    .filter(issue -> planKey.equals(issue.at("/fields/parent/key").asText()))
                    .map(issue -> issue.get("id").asInt()).sorted().toList());
        } else if (route.equals("PUT rest/tms/1.0/steps/statuses")) {
            JsonNode update = JSON.readTree(body);
            update.get("rows").forEach(row -> step(update.path("issueId").asText(), row.get("rowIndex").asInt())
                    .put("status", row.get("status").asText()));
            reply(exchange, 204, null);
        } else if (route.equals("PUT rest/tms/1.0/steps/comment")) {
            JsonNode comment = JSON.readTree(body);
            step(comment.path("issueId").asText(), comment.get("rowIndex").asInt()).put("comment", comment.get("comment").asText());
            reply(exchange, 204, null);
        } else if (route.equals("POST rest/tms/1.0/api/steps/attachment")) {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            attach(step(query.get("issueId"), Integer.parseInt(query.get("rowIndex"))),
                    exchange.getRequestHeaders().getFirst("Content-Type"), body);
            reply(exchange, 200, Map.of());
        } else if (route.equals("GET secure/NextIteration.jspa")) {
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + UUID.randomUUID() + "; Path=/; HttpOnly");
            exchange.getResponseHeaders().add("Set-Cookie", "atlassian.xsrf.token=" + xsrfToken + "; Path=/");
            reply(exchange, 200, "<html><body><form action=\"NextIteration.jspa\" method=\"post\"></form></body></html>");
        } else if (route.equals("POST secure/NextIteration.jspa")) {
            Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
            String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
            ObjectNode plan = issues.get(form.get("testPlanId"));
            if (!xsrfToken.equals(form.get("atl_token")) || !cookie.contains("atlassian.xsrf.token=" + xsrfToken) || plan == null) {
                reply(exchange, 403, "<html><body>XSRF Security Token Missing</body></html>");
                return;
            }
            ((ObjectNode) plan.get("fields")).withArray("iterations").add(form.get("iterationName"));
            issues.values().stream().distinct().filter(issue -> plan.get("key").asText().equals(issue.at("/fields/parent/key").asText()))
                    .forEach(issue -> {
                        ((ObjectNode) issue.at("/fields/status")).put("name", "Open");
                        issue.at("/fields/" + STEPS_FIELD + "/stepsRows").forEach(row -> ((ObjectNode) row).put("status", "To do"));
                    });
            reply(exchange, 200, "<html><body>Next iteration created</body></html>");
        } else if ((m = match("GET browse/([^/]+)", route)) != null && issues.containsKey(m.group(1))) {
            JsonNode issue = issues.get(m.group(1));
            reply(exchange, 200, "<html><head><title>[" + issue.get("key").asText() + "] "
                    + issue.at("/fields/summary").asText() + "</title></head><body>" + issue.at("/fields/iterations") + "</body></html>");
        } else {
            reply(exchange, 404, Map.of("errorMessages", List.of("Not found: " + route)));
        }
    }

    /**
     * Any project key is accepted and the issue type and other fields are not checked, whereas
     * Jira answers 400 for an unknown project or a missing required field. The answer also lacks
     * the self link that Jira returns.
     */
    private ObjectNode create(ObjectNode fields) {
        String project = fields.at("/project/key").asText();
        int number = numbers.merge(project, 1, Integer::sum);
        ObjectNode issue = JSON.createObjectNode().put("id", String.valueOf(++lastId)).put("key", project + "-" + number);
        fields.putObject("status").put("name", "Open");
        issue.set("fields", fields);
        issues.put(issue.get("id").asText(), issue);
        issues.put(issue.get("key").asText(), issue);
        return JSON.createObjectNode().put("id", issue.get("id").asText()).put("key", issue.get("key").asText());
    }

    private ObjectNode step(String issueId, int rowIndex) {
        return (ObjectNode) issues.get(issueId).at("/fields/" + STEPS_FIELD + "/stepsRows").get(rowIndex);
    }

    /**
     * Adds the multipart part named "file" to the row's attachments: its file name, type and text.
     */
    private static void attach(ObjectNode row, String contentType, byte[] body) {
        String boundary = contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            String head = split < 0 ? "" : part.substring(0, split);
            if (Pattern.compile("[; ]name=\"file\"").matcher(head).find()) {
                byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                row.withArray("attachments").addObject()
                        .put("filename", head.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1"))
                        .put("type", head.replaceFirst("(?si).*content-type: *([^\\r\\n;]+).*", "$1"))
                        .put("content", new String(content, StandardCharsets.UTF_8));
            }
        }
    }

    private static Map<String, Object> field(String id, String name, String customType) {
        return customType == null ? Map.of("id", id, "name", name, "custom", false, "schema", Map.of("type", "string", "system", id))
                : Map.of("id", id, "name", name, "custom", true, "schema", Map.of("type", "any", "custom", customType));
    }

    private static Matcher match(String regex, String route) {
        Matcher m = Pattern.compile(regex).matcher(route);
        return m.matches() ? m : null;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int status, Object answer) throws IOException {
        byte[] body = answer == null ? new byte[0]
                : answer instanceof String ? ((String) answer).getBytes(StandardCharsets.UTF_8) : JSON.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof String ? "text/html; charset=utf-8" : "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
