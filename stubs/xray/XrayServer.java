/*
 * Serves fake Xray authentication and GraphQL endpoints, a Jira issue lookup and a queue endpoint
 * on one loopback port, all from in-memory issues, test runs and reports guarded by one lock.
 * Issues must be created through issue() before the client looks them up or links tests to
 * executions. runs() then reads back the statuses that the client's GraphQL calls set.
 */
package xray;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Xray Cloud and the two hosts its reporter also calls, on one loopback port:
 * Xray's API under /api/v2 (POST authenticate gives a token in the x-access-token header; POST
 * graphql answers the four operations pn5's XrayCloudClient sends, read from their fixed text),
 * Jira's issue lookup GET /rest/api/2/issue/{key} (Basic auth) and the queue service under /que
 * (a GET with test_id, test_exec_id and test_status stores a report; a GET without them lists
 * the reports as JSON). Jira issues, test executions and their test runs are held in memory.
 */
public class XrayServer {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern GET_EXECUTION = Pattern.compile("getTestExecution\\(\\s*issueId:\\s*\"([^\"]*)\"\\s*\\)");
    private static final Pattern ADD_TO_EXECUTION = Pattern.compile(
            "addTestExecutionsToTest\\(\\s*issueId:\\s*\"([^\"]*)\",\\s*testExecIssueIds:\\s*\\[\\s*\"([^\"]*)\"\\s*]\\s*\\)");
    private static final Pattern GET_RUN = Pattern.compile(
            "getTestRun\\(\\s*testIssueId:\\s*\"([^\"]*)\",\\s*testExecIssueId:\\s*\"([^\"]*)\"\\s*\\)");
    private static final Pattern UPDATE_RUN = Pattern.compile("updateTestRunStatus\\(\\s*id:\\s*\"([^\"]*)\",\\s*status:\\s*\"([^\"]*)\"\\s*\\)");
    private static final Set<String> STATUSES = Set.of("TO DO", "EXECUTING", "PASSED", "FAILED");

    /** A test run: one test in one test execution. */
    private static final class Run {
        final String id = UUID.randomUUID().toString().replace("-", "");
        final String test;
        final String execution;
        String status = "TO DO";

        Run(String test, String execution) {
            this.test = test;
            this.execution = execution;
        }
    }

    private final HttpServer server;
    private final String clientId;
    private final String clientSecret;
    private final String jiraAuthorization;
    private final List<String> tokens = new ArrayList<>();
    private final Map<String, String> issueIds = new LinkedHashMap<>();
    private final List<Run> runs = new ArrayList<>();
    private final List<Map<String, String>> reports = new ArrayList<>();

    /**
     * Starts on a free loopback port, accepting these Xray client credentials and Jira user/token.
     */
    public XrayServer(String clientId, String clientSecret, String jiraUser, String jiraToken) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.jiraAuthorization = "Basic " + Base64.getEncoder().encodeToString((jiraUser + ":" + jiraToken).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Creates a Jira issue (a test or a test execution) and returns its id.
     */
    public synchronized String issue(String key) {
        return issueIds.computeIfAbsent(key, k -> String.valueOf(10001 + issueIds.size()));
    }

    /**
     * The test runs of a test execution: test key to status, in the order the tests were added.
     */
    public synchronized Map<String, String> runs(String executionKey) {
        Map<String, String> statuses = new LinkedHashMap<>();
        runs.stream().filter(r -> r.execution.equals(issueIds.get(executionKey)))
                .forEach(r -> statuses.put(key(r.test), r.status));
        return statuses;
    }

    private String key(String id) {
        return issueIds.entrySet().stream().filter(e -> e.getValue().equals(id)).findFirst().orElseThrow().getKey();
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        byte[] body = exchange.getRequestBody().readAllBytes();
        Object reply;
        int status = 200;
        if (path.equals("/api/v2/authenticate")) {
            Map<?, ?> credentials = JSON.readValue(body, Map.class);
            if (clientId.equals(credentials.get("client_id")) && clientSecret.equals(credentials.get("client_secret"))) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                exchange.getResponseHeaders().set("x-access-token", token);
                reply = token;
            } else {
                status = 401;
                reply = Map.of("error", "Authentication failed. Invalid client credentials!");
            }
        } else if (path.equals("/api/v2/graphql")) {
            if (!tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                status = 401;
                reply = Map.of("error", "Unauthorized");
            } else {
                reply = graphql((String) JSON.readValue(body, Map.class).get("query"));
                if (reply == null) {
                    status = 400;
                    reply = errors("Unknown operation");
                }
            }
        } else if (path.startsWith("/rest/api/2/issue/")) {
            String key = path.substring("/rest/api/2/issue/".length());
            if (!authorization.equals(jiraAuthorization)) {
                status = 401;
                reply = Map.of("errorMessages", List.of("Unauthorized"));
            } else if (!issueIds.containsKey(key)) {
                status = 404;
                reply = Map.of("errorMessages", List.of("Issue does not exist or you do not have permission to see it."));
            } else {
                reply = Map.of("id", issueIds.get(key), "key", key);
            }
        } else if (path.startsWith("/que/")) {
            Map<String, String> report = new LinkedHashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                report.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
            }
            if (report.isEmpty()) {
                reply = reports;
            } else {
                reports.add(report);
                reply = "OK";
            }
        } else {
            status = 404;
            reply = Map.of("error", "No such path: " + path);
        }
        byte[] bytes = JSON.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Answers one of the four operations (as {"data": ...} or {"errors": ...}), or null when the
     * query is none of them.
     */
    private Object graphql(String query) {
        Map<String, Object> data = new HashMap<>();
        Matcher m;
        // The operation is chosen by matching its argument text anywhere in the query, and the
        // reply always carries the same fixed fields whatever the query selects, unlike a GraphQL
        // server, which returns only the selected fields.
        if ((m = GET_EXECUTION.matcher(query)).find()) {
            String execution = m.group(1);
            List<Map<String, Object>> tests = new ArrayList<>();
            for (Run run : runs) {
                if (!run.execution.equals(execution)) continue;
                Map<String, Object> test = new LinkedHashMap<>();
                test.put("issueId", run.test);
                test.put("testType", Map.of("name", "Manual"));
                tests.add(test);
            }
            data.put("getTestExecution", !issueIds.containsValue(execution) ? null : Map.of("issueId", execution,
                    "tests", Map.of("total", tests.size(), "start", 0, "limit", 100, "results", tests)));
        } else if ((m = ADD_TO_EXECUTION.matcher(query)).find()) {
            String test = m.group(1);
            String execution = m.group(2);
            if (!issueIds.containsValue(test) || !issueIds.containsValue(execution)) return errors("Issue not found");
            boolean added = runs.stream().noneMatch(r -> r.test.equals(test) && r.execution.equals(execution));
            if (added) runs.add(new Run(test, execution));
            Map<String, Object> result = new HashMap<>();
            result.put("addedTestExecutions", added ? List.of(execution) : List.of());
            result.put("warning", added ? null : "Test Execution " + execution + " is already associated with the Test");
            data.put("addTestExecutionsToTest", result);
        } else if ((m = GET_RUN.matcher(query)).find()) {
            String test = m.group(1);
            String execution = m.group(2);
            data.put("getTestRun", runs.stream().filter(r -> r.test.equals(test) && r.execution.equals(execution))
                    .findFirst().map(r -> Map.of("id", r.id, "status", Map.of("name", r.status), "examples", List.of()))
                    .orElse(null));
        } else if ((m = UPDATE_RUN.matcher(query)).find()) {
            String id = m.group(1);
            String status = m.group(2);
            Run run = runs.stream().filter(r -> r.id.equals(id)).findFirst().orElse(null);
            if (run == null || !STATUSES.contains(status)) return errors("Cannot update test run " + id + " to status " + status);
            run.status = status;
            data.put("updateTestRunStatus", null);
        } else {
            return null;
        }
        return Map.of("data", data);
    }

    private static Map<String, Object> errors(String message) {
        return Map.of("errors", List.of(Map.of("message", message)));
    }
}
