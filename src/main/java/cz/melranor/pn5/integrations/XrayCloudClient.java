/*
 * Connects automated tests to Xray Cloud and Jira over HTTP with RestAssured: it links tests to a
 * test execution, reads test runs, sets run statuses, and can instead send results to a Que
 * reporting endpoint. The constructor reads all endpoints and credentials from Config. When no Que
 * URL is set, it authenticates once against Xray and keeps the bearer token that the GraphQL calls
 * send. Jira's REST API turns issue keys into numeric issue ids, which the GraphQL queries take,
 * and addTestsToTestExecIfNotExist chains these lookups with the query and mutation methods. Each
 * request first assigns the static RestAssured.baseURI, so every request uses whatever URI was set
 * last across the whole JVM.
 */
package cz.melranor.pn5.integrations;

import cz.melranor.pn5.config.Config;
import cz.melranor.pn5.integrations.XrayCloudHelper.testStatus;

import io.restassured.RestAssured;
import io.restassured.config.HttpClientConfig;
import io.restassured.config.RestAssuredConfig;
import io.restassured.response.Response;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static cz.melranor.pn5.integrations.XrayCloudHelper.getBasicAuthenticationHeader;
import static cz.melranor.pn5.integrations.XrayCloudHelper.graphqlToJson;
import static cz.melranor.pn5.integrations.XrayCloudHelper.parseResponseAsString;
import static cz.melranor.pn5.integrations.XrayCloudHelper.transformIssueIdTestCasesAsArray;
import static io.restassured.RestAssured.given;
import static io.restassured.filter.log.LogDetail.ALL;

public class XrayCloudClient {

    private final Logger LOG = LoggerFactory.getLogger(JiraClientExtension.class);
    private final String XRAY_BASE_URL;
    private final String XRAY_API_SUFFIX;
    private final String XRAY_CLIENT_ID;
    private final String XRAY_CLIENT_SECRET;
    private final String JIRA_BASE_URL;
    private final String JIRA_API_SUFFIX;
    private final String JIRA_USERNAME;
    private final String JIRA_TOKEN;
    private final String QUE_REPORTING_URL;
    private final String QUE_REPORTING_PATH;
    /**
     * Set only in the constructor, and only when que.reporting.url is absent or empty; otherwise
     * it stays null.
     */
    private String XRAY_AUTH_TOKEN = null;

    /**
     * Reads each setting by its key; only que.reporting.url has a default, the empty string, and
     * that empty value is what selects direct Xray access below. Creating a client therefore
     * performs an authentication request unless a Que URL is configured, and a failed
     * authentication throws out of the constructor.
     */
    public XrayCloudClient(Config config) {
        this.XRAY_BASE_URL = config.get("base.url");
        this.XRAY_API_SUFFIX = config.get("api.suffix");
        this.XRAY_CLIENT_ID = config.get("client.id");
        this.XRAY_CLIENT_SECRET = config.get("client.secret");
        this.JIRA_BASE_URL = config.get("jira.base.url");
        this.JIRA_API_SUFFIX = config.get("jira.api.suffix");
        this.JIRA_USERNAME = config.get("jira.username");
        this.JIRA_TOKEN = config.get("jira.token");
        this.QUE_REPORTING_URL = config.getOrDefault("que.reporting.url", "");
        this.QUE_REPORTING_PATH = config.get("que.reporting.path");
        // Direct Xray access needs a token only when no Que reporting URL is configured
        if (QUE_REPORTING_URL.isEmpty()) {
            this.XRAY_AUTH_TOKEN = getXrayCloudToken();
        }
    }

    /**
     * The wanted list holds numeric Jira issue ids, the same form getTestIdsFromTestExecution
     * returns, while testExecId is an issue key. Working on a copy leaves the caller's list
     * unchanged, and removeAll drops every id already in the execution. For example, with wanted
     * [101, 102, 103] and existing [102], only 101 and 103 are added, each by its own GraphQL
     * mutation.
     */
    public void addTestsToTestExecIfNotExist(ArrayList<String> annotatedTestCasesArray, String testExecId) {
        ArrayList<String> tempAnnotatedTestCasesArray = new ArrayList<>(annotatedTestCasesArray);
        ArrayList<String> testsInTestExecution = getTestIdsFromTestExecution(testExecId);
        tempAnnotatedTestCasesArray.removeAll(testsInTestExecution);
        if (!tempAnnotatedTestCasesArray.isEmpty()) {
            tempAnnotatedTestCasesArray.forEach(s -> {
                // The execution key is resolved to its id inside the loop, so each added test also
                // costs one Jira request.
                addTestExecutionsToTest(s, transformIssueKeyToIssueId(testExecId));
            });
            LOG.info("Tests {} was added to test execution {}...", tempAnnotatedTestCasesArray, testExecId);
        }
    }

    /**
     * Posts the client id and secret as a JSON body to the authenticate endpoint and returns the
     * x-access-token response header. A status line other than exactly HTTP/1.1 200 OK fails the
     * assertion and throws.
     */
    private String getXrayCloudToken() {
        RestAssured.baseURI = XRAY_BASE_URL + XRAY_API_SUFFIX + "/authenticate";
        final String body = String.format("{ \"client_id\": \"%s\",\"client_secret\": \"%s\" }",
                XRAY_CLIENT_ID, XRAY_CLIENT_SECRET);
        Response response = given()
                .contentType("application/json")
                .body(body)
                .when()
                .log().ifValidationFails(ALL)
                .post();
        response.then()
                .log().ifValidationFails(ALL)
                .assertThat()
                .statusLine("HTTP/1.1 200 OK");
        LOG.info("Xray Cloud token was generated...");
        return response.header("x-access-token");
    }

    /**
     * Fetches the issue from Jira's REST API with Basic authentication built from the Jira
     * username and token. It returns the top-level id field of the JSON body as text, so an issue
     * key goes in and the numeric id Jira reports comes out.
     */
    public String transformIssueKeyToIssueId(String issueKey) {
        RestAssured.baseURI = String.format(JIRA_BASE_URL + JIRA_API_SUFFIX + "/issue/%s", issueKey);
        Response response = given()
                .contentType("application/json")
                .when()
                .header("Authorization", getBasicAuthenticationHeader(JIRA_USERNAME, JIRA_TOKEN))
                .log().ifValidationFails(ALL)
                .get();
        response.then()
                .log().ifValidationFails(ALL)
                .assertThat()
                .statusLine("HTTP/1.1 200 OK");
        return parseResponseAsString(response, "id");
    }

    /**
     * The status reaches the mutation through string concatenation, which uses Enum.toString, i.e.
     * the constant name such as PASSED. testRunId is expected to be a run id such as
     * getTestRunIdForTest returns.
     */
    public void updateTestRunStatus(String testRunId, Enum<testStatus> testStatus) {
        RestAssured.baseURI = XRAY_BASE_URL + XRAY_API_SUFFIX + "/graphql";
        String query = "mutation {\n" +
                "    updateTestRunStatus(" +
                " id: \"" + testRunId + "\"," +
                " status: \"" + testStatus + "\"" + ")\n}";
        // Wraps the raw GraphQL text into a JSON body of the form {"query": ...}, which is the
        // shape the Xray GraphQL endpoint receives here.
        String jsonString = graphqlToJson(query);
        given()
                .header("Authorization", "Bearer " + XRAY_AUTH_TOKEN)
                .contentType("application/json")
                .body(jsonString)
                .when()
                .log().ifValidationFails(ALL)
                .post()
                .then()
                .log().ifValidationFails(ALL)
                .assertThat()
                .statusLine("HTTP/1.1 200 OK");
        LOG.info("Test run {} was updated to status {}...", testRunId, testStatus);
    }

    /**
     * Links one test to one execution, and both arguments must already be numeric issue ids, not
     * keys. The mutation selects addedTestExecutions and warning, but only the HTTP status is
     * checked; the body is not read.
     */
    public void addTestExecutionsToTest(String testId, String testExecId) {
        RestAssured.baseURI = XRAY_BASE_URL + XRAY_API_SUFFIX + "/graphql";
        String query = "mutation {\n" +
                "    addTestExecutionsToTest(\n" +
                "        issueId: \"" + testId + "\",\n" +
                "        testExecIssueIds: [\"" + testExecId + "\"]\n" +
                "    ) {\n" +
                "        addedTestExecutions\n" +
                "        warning\n" +
                "    }\n" +
                "}";
        String jsonString = graphqlToJson(query);
        given()
                .header("Authorization", "Bearer " + XRAY_AUTH_TOKEN)
                .contentType("application/json")
                .body(jsonString)
                .when()
                .log().ifValidationFails(ALL)
                .post()
                .then()
                .log().ifValidationFails(ALL)
                .assertThat()
                .statusLine("HTTP/1.1 200 OK");
    }

    /**
     * Takes an execution issue key, converts it to its id, and asks Xray for that execution's
     * tests. The query requests at most 100 tests, so larger executions return only their first
     * 100.
     */
    public ArrayList<String> getTestIdsFromTestExecution(String testExecId) {
        testExecId = transformIssueKeyToIssueId(testExecId);
        String responseJsonPath = "data.getTestExecution.tests.results";
        RestAssured.baseURI = XRAY_BASE_URL + XRAY_API_SUFFIX + "/graphql";
        String query = "{\n" +
                "    getTestExecution(issueId: \"" + testExecId + "\") {\n" +
                "        issueId\n" +
                "        tests(limit: 100) {\n" +
                "            total\n" +
                "            start\n" +
                "            limit\n" +
                "            results {\n" +
                "                issueId\n" +
                "                testType {\n" +
                "                    name\n" +
                "                }\n" +
                "            }\n" +
                "        }\n" +
                "    }\n" +
                "}";
        String jsonString = graphqlToJson(query);
        Response response = given()
                .header("Authorization", "Bearer " + XRAY_AUTH_TOKEN)
                .contentType("application/json")
                .body(jsonString)
                .when()
                .log().ifValidationFails(ALL)
                .post();
        response.then()
                .log().ifValidationFails(ALL)
                .assertThat()
                .statusLine("HTTP/1.1 200 OK");
        // The helper turns the results list into one numeric id string per test by keeping only
        // the digits of each entry.
        return transformIssueIdTestCasesAsArray(response, responseJsonPath);
    }

    /**
     * Both arguments are numeric issue ids. The method returns the run id found at
     * data.getTestRun.id, the value updateTestRunStatus takes. Status, gherkin and examples are
     * queried but not returned, and if Xray reports no run, the null value makes the helper throw
     * a NullPointerException.
     */
    public String getTestRunIdForTest(String testId, String testExecId) {
        String responseJsonPath = "data.getTestRun.id";
        RestAssured.baseURI = XRAY_BASE_URL + XRAY_API_SUFFIX + "/graphql";
        String query = "{\n" +
                "    getTestRun(" +
                " testIssueId: \"" + testId + "\"," +
                " testExecIssueId: \"" + testExecId + "\") {\n" +
                "        id\n" +
                "        status {\n" +
                "            name\n" +
                "            color\n" +
                "            description\n" +
                "        }\n" +
                "        gherkin\n" +
                "        examples {\n" +
                "            id\n" +
                "            status {\n" +
                "                name\n" +
                "                color\n" +
                "                description\n" +
                "            }\n" +
                "        }\n" +
                "    }\n" +
                "}";
        String jsonString = graphqlToJson(query);
        Response response = given()
                .header("Authorization", "Bearer " + XRAY_AUTH_TOKEN)
                .contentType("application/json")
                .body(jsonString)
                .when()
                .log().ifValidationFails(ALL)
                .post();
        response.then()
                .log().ifValidationFails(ALL)
                .assertThat()
                .statusLine("HTTP/1.1 200 OK");
        return parseResponseAsString(response, responseJsonPath);
    }

    /**
     * Reports one result to the Que service as a GET request with test_id, test_exec_id and
     * test_status query parameters. Unlike the other calls, it never propagates a failure: any
     * exception or failed status assertion is caught and only logged as a warning.
     */
    public void sendReportToQue(String testId, String testExecId, Enum<testStatus> testStatus) {
        try {
            // Connection, socket and connection-manager timeouts of 3000 ms each limit how long an
            // unreachable Que service can hold up the caller.
            final RestAssuredConfig config = RestAssuredConfig.config()
                    .httpClient(HttpClientConfig.httpClientConfig()
                            .setParam("http.connection.timeout", 3000)
                            .setParam("http.socket.timeout", 3000)
                            .setParam("http.connection-manager.timeout", 3000));
            given()
                    .config(config)
                    .queryParam("test_id", testId)
                    .queryParam("test_exec_id", testExecId)
                    .queryParam("test_status", testStatus)
                    .when()
                    .get(String.format(QUE_REPORTING_URL + QUE_REPORTING_PATH))
                    .then()
                    .assertThat()
                    .statusLine("HTTP/1.1 200 OK");
            LOG.info("Report sent to Que for testId: {}, testExecId: {}, testStatus: {}", testId, testExecId, testStatus);
        } catch (Exception | AssertionError ignored) {
            LOG.warn("Failed to send report to Que for testId: {}, testExecId: {}, testStatus: {}", testId, testExecId, testStatus);
        }
    }
}
