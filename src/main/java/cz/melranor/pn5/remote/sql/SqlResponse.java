/*
 * Base for SQL results: it keeps the raw driver response and the application set by the agent, so
 * that andThen leads back to the application for the next step.
 */
package cz.melranor.pn5.remote.sql;

import org.openqa.selenium.remote.Response;

public class SqlResponse {

    protected SqlApplication sqlApplication;
    public Response fullResponse;

    protected void setFullResponse(Response response) {
        this.fullResponse = response;
    }

    public SqlApplication andThen() {
        return sqlApplication;
    }
}
