/*
 * Sends SQL through a Selenium remote driver session as two custom commands that post to the same
 * execute endpoint. The commands differ only in the payload's queryType and text key. The driver's
 * response value is converted into the requested response class. That object then reads its own
 * figures from the full response and is given the owning application, so its andThen can continue
 * the chain.
 */
package cz.melranor.pn5.remote.sql;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import cz.melranor.pn5.core.webdriver.AbstractRemoteDriverAgent;

import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.remote.CommandInfo;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.http.HttpMethod;

public class SqlAgentSupport extends AbstractRemoteDriverAgent implements SqlAgent {

    private static final Map<String, CommandInfo> ADDITIONAL_COMMANDS = new HashMap<>();

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    static {
        // Both names map to one POST route, so the server can tell them apart only by the
        // queryType parameter.
        ADDITIONAL_COMMANDS
                .put("sql_query", new CommandInfo("/session/:sessionId/pn5-sql/execute", HttpMethod.POST));
        ADDITIONAL_COMMANDS
                .put("sql_update", new CommandInfo("/session/:sessionId/pn5-sql/execute", HttpMethod.POST));
    }

    private static final String QUERY = "sql_query";
    private static final String UPDATE = "sql_update";

    /**
     * Handed to every parsed response so that andThen can return to the application.
     */
    SqlApplication sqlApplication;

    public SqlAgentSupport(SqlApplication sqlApplication, Map<String, Object> capabilities, String farmUrl) {
        super(sqlApplication.getLogger(), capabilities, farmUrl);

        this.sqlApplication = sqlApplication;
    }

    protected Map<String, CommandInfo> getAdditionalCommands() {
        return ADDITIONAL_COMMANDS;
    }

    @Override
    public SelectResponse query(String query) {
        Map<String, String> params = new HashMap<>();
        params.put("queryType", "query");
        params.put("query", query);

        Response response = driver.execute(QUERY, params);
        return parseResponse(response, SelectResponse.class);
    }

    @Override
    public UpdateResponse update(String query) {
        Map<String, String> params = new HashMap<>();
        params.put("queryType", "update");
        // An update sends its text under the key 'update', where a query uses 'query'.
        params.put("update", query);

        Response response = driver.execute(UPDATE, params);
        return parseResponse(response, UpdateResponse.class);
    }

    /**
     * A null response is rejected before any mapping. Otherwise the value becomes clazz, the full
     * response is attached, and the application reference is set last.
     */
    private <T extends SqlResponse> T parseResponse(Response response, Class<T> clazz) {
        if (response == null) {
            throw new IllegalStateException("Failed to get a valid response from the remote driver");
        }
        else {
            try {
                // The value goes through a tree so that the plain maps and lists returned by the
                // driver can be bound to clazz with unknown fields skipped. A binding failure
                // surfaces as IllegalStateException.
                T parsedResponse = MAPPER.treeToValue(MAPPER.valueToTree(response.getValue()), clazz);
                // Subclasses derive their row count, rows or affected count here from the whole
                // response, not from the bound value.
                parsedResponse.setFullResponse(response);
                parsedResponse.sqlApplication = this.sqlApplication;
                return parsedResponse;
            } catch (JsonProcessingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
