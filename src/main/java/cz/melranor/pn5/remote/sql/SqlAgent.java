/*
 * Contract for a remote driver agent that sends SQL text and returns a SELECT or update result.
 */
package cz.melranor.pn5.remote.sql;

import cz.melranor.pn5.core.webdriver.RemoteDriverAgent;

public interface SqlAgent extends RemoteDriverAgent {
    SelectResponse query(String query);

    UpdateResponse update(String query);
}
