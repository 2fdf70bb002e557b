/*
 * Sends SQL text to a remote driver session through a custom WebDriver command and wraps the
 * reply. The command name maps to a POST endpoint under the session path, and query runs it with
 * the SQL as the single "query" parameter.
 */
package cz.melranor.pn5.remote.sql;

import cz.melranor.pn5.core.webdriver.AbstractRemoteDriverAgent;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.openqa.selenium.remote.CommandInfo;
import org.openqa.selenium.remote.http.HttpMethod;

public class RemoteSqlAgent extends AbstractRemoteDriverAgent implements SqlAgent {

    private static final String QUERY_COMMAND = "sql_query";
    /**
     * Single entry whose key must equal the name passed to driver.execute in query.
     */
    private static final Map<String, CommandInfo> ADDITIONAL_COMMANDS = Collections.singletonMap(
            QUERY_COMMAND,
            new CommandInfo("/session/:sessionId/pn5-sql/execute", HttpMethod.POST));

    public RemoteSqlAgent(Map<String, Object> capabilities, String url) {
        super(capabilities, url);
    }

    @Override
    protected Map<String, CommandInfo> getAdditionalCommands() {
        return ADDITIONAL_COMMANDS;
    }

    @Override
    public Response query(String query) {
        // A null driver response becomes an IllegalStateException carrying the query text, never
        // an empty Response.
        return Optional.ofNullable(driver.execute(QUERY_COMMAND, Collections.singletonMap("query", query)))
                .map(Response::new)
                .orElseThrow(() -> new IllegalStateException(String.format("Failed to execute query '%s'", query)));
    }
}
