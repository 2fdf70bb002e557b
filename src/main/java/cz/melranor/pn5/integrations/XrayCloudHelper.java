/*
 * Provides static helpers that the Xray client uses to build request bodies and headers and to
 * read values out of RestAssured JSON responses. It also defines the test status constants and a
 * factory that builds a new client from a Config.
 */
package cz.melranor.pn5.integrations;

import cz.melranor.pn5.config.Config;

import io.restassured.path.json.JsonPath;
import io.restassured.response.Response;

import java.util.ArrayList;
import java.util.Base64;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XrayCloudHelper {

    private static final Logger LOG = LoggerFactory.getLogger(JiraClientExtension.class);

    public enum testStatus {
        FAILED("FAILED"), PASSED("PASSED"), TODO("TO DO"), EXECUTING("EXECUTING");

        testStatus(String label) {
        }
    }

    public static XrayCloudClient getClient(Config config) {
        return new XrayCloudClient(config);
    }

    protected static ArrayList<String> transformIssueIdTestCasesAsArray(Response response, String jsonPath) {
        ArrayList<String> automationTests = new ArrayList<>();
        for (String issue : parseResponseAsArray(response, jsonPath)) {
            // Keeps only the digits of each chunk. For the text [{issueId=10021,
            // testType={name=Manual}}, {issueId=10022, testType={name=Manual}}], the two chunks
            // become 10021 and 10022.
            automationTests.add(issue.replaceAll("[^0-9]", ""));
        }
        return automationTests;
    }

    protected static String[] parseResponseAsArray(Response response, String jsonPath) {
        JsonPath jsonPathEvaluator = response.jsonPath();
        Object issueIdObj = jsonPathEvaluator.getJsonObject(jsonPath);
        // Splits the text form of the JSON value at each "}," so that a list of objects yields one
        // string per object. An empty list yields the single chunk [], which the caller reduces to
        // an empty string.
        return issueIdObj.toString().split("},");
    }

    protected static String parseResponseAsString(Response response, String jsonPath) {
        JsonPath jsonPathEvaluator = response.jsonPath();
        Object issueIdObj = jsonPathEvaluator.getJsonObject(jsonPath);
        // Returns the text form of the value at the path; a path that resolves to null makes
        // toString throw a NullPointerException.
        return issueIdObj.toString();
    }

    protected static String graphqlToJson(String payload) {
        JSONObject json = new JSONObject();
        json.put("query", payload);
        return json.toString();
    }

    protected static String getBasicAuthenticationHeader(String username, String token) {
        String valueToEncode = username + ":" + token;
        return "Basic " + Base64.getEncoder().encodeToString(valueToEncode.getBytes());
    }
}
