/*
 * Entry point for SQL tests: prepareQuery and prepareUpdate take raw SQL text and return builders
 * that bind parameters and then run the text in the application's session.
 */
package cz.melranor.pn5.remote.sql;

import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.EndpointDsl;
import cz.melranor.pn5.core.SessionManager;

public interface SqlApplication extends EndpointDsl, CoreAccessor, SessionManager<SqlApplication> {

    SelectQueryBuilder prepareQuery(String query);

    UpdateQueryBuilder prepareUpdate(String query);
}
