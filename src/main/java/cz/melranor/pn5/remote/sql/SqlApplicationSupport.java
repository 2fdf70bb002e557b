/*
 * Owns one SQL agent per session: starting a session creates it, and closing the session closes
 * and drops it. Builders made here call back into query and update. These check that a session is
 * started, send the text through the agent, and pass both text and result to a reporter when one
 * is kept in the global store.
 */
package cz.melranor.pn5.remote.sql;

import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.SessionManager;
import cz.melranor.pn5.core.webdriver.ApplicationSupport;
import cz.melranor.pn5.core.webdriver.RemoteDriverAgent;

import java.util.Map;
import java.util.Optional;

public class SqlApplicationSupport
        extends ApplicationSupport<SqlApplication>
        implements SqlApplication, SessionManager<SqlApplication> {

    /**
     * Null until a session starts, and null again after the session closes.
     */
    protected SqlAgentSupport agent;

    public SqlApplicationSupport(CoreAccessor core, String driverUrl, Map<String, Object> capabilities) {
        super(core, driverUrl, capabilities);
    }

    protected void startSessionImplementation() {
        agent = newAgent();
    }

    // Return type is a reference to the concrete SqlAgent
    @Override
    public SqlAgentSupport newAgent() {
        return new SqlAgentSupport(
                this,
                capabilities,
                driverUrl
        );
    }

    public RemoteDriverAgent agent() {
        return agent;
    }

    protected void closeSessionImplementation() {
        if (agent != null) {
            attemptClosingSession(agent);
            // Cleared so that a second close skips the closing call.
            agent = null;
        }
    }

    @Override
    public SelectQueryBuilder prepareQuery(String query) {
        return new SelectQueryBuilder(this, query);
    }

    @Override
    public UpdateQueryBuilder prepareUpdate(String query) {
        return new UpdateQueryBuilder(this, query);
    }

    /**
     * Package-private so that SQL runs only through the builders. The reporter receives the
     * already parsed response, and with no reporter stored the response is simply returned.
     */
    SelectResponse query(String query) {
        checkSessionStarted();
        SelectResponse response = agent.query(query);
        findSqlReporter().ifPresent(reporter -> reporter.reportSelect(query, response));
        return response;
    }

    UpdateResponse update(String query) {
        checkSessionStarted();
        UpdateResponse response = agent.update(query);
        findSqlReporter().ifPresent(reporter -> reporter.reportUpdate(query, response));
        return response;
    }

    /**
     * The hook a reporter (Allure) keeps in the global store for the run.
     */
    private Optional<SqlReporter> findSqlReporter() {
        // Optional.ofNullable turns an absent store entry into empty, so reporting is skipped.
        return Optional.ofNullable(getGlobalStore().get(SqlReporter.STORE_KEY));
    }
}
